package com.solrotix.marcus.media.ejb;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.MediaTree;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.ViewingData;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatCollection;

import java.util.Collection;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Media directory web service interface
 */
@WebService
public interface MediaDirectoryWS
{
	/** The namespace to use for the WSDL and XSD */
	public static final String NAMESPACE = "http://ejb.media.marcus.solrotix.com/";
	
	//-- Convenience Operations
	
	/**
	 * Check to see if the media exists for the given
	 * name
	 * 
	 * @param name The name (ResourceURI) to look for
	 * 
	 * @return	True if the item exists in the data store/system
	 * 			or not
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "boolean" )
	public boolean elementExists
		(
			@WebParam( targetNamespace = NAMESPACE, name = "name" )
			final ResourceName name
		);
	
	/**
	 * Check to see if an asset exists for the given umid
	 * 
	 * @param umid
	 * 
	 * @return true if the asset exists
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "boolean" )
	public boolean assetExists( 
			@WebParam( targetNamespace = NAMESPACE, name = "umid" )
			final UMID umid 
			);
	
	/**
	 * Check to see if the asset has any items/instances or not
	 * 
	 * @param umid
	 * 
	 * @return true if there are items/instances for the 
	 * 			given umid
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "boolean" )
	boolean assetHasInstances
	( 
		@WebParam( targetNamespace = NAMESPACE, name = "umid" )
		final UMID umid 
	);
	
	/**
	 * Check to see if the element has any instances at all
	 * 
	 * @param name The name of the element to use
	 * 
	 * @return TRUE if one or more items exist
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "boolean" )
	boolean elementHasInstances
	( 
		@WebParam( targetNamespace = NAMESPACE, name = "name" )
		final ResourceName name
	);
	
	
	//-- List operations
	/**
	 * List all MediaElements for the given containers
	 * 
	 * @param container
	 * @return List of MediaElement's
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Media" )
	public MediaCollection<MediaElement> listElements( 
			@WebParam( targetNamespace = NAMESPACE, name = "container" )
			final Collection<ResourceName> container 
		)
	throws MediaPortalException;
	
	/**
	 * List all MediaItems for a given MediaContainer
	 * and umid
	 * 
	 * @param container
	 * @param umid
	 * @return List of MediaItem's instances of of a given UMID in the
	 * 			given MediaContainer
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Media" )
	public MediaCollection<MediaItem> listInstancesOf( 
		@WebParam( targetNamespace = NAMESPACE, name = "container" )
		final Collection<ResourceName> container,
		
		@WebParam( targetNamespace = NAMESPACE, name = "umid" )
		final UMID umid
	)
	throws MediaPortalException;
	
	/**
	 *	List all MediaItems that are instances of the given item from the given 
	 *	Media containers
	 *	 
	 * @param container The Media containers to look in
	 * @param name The MediaItem instance (resource name) to look for
	 * 
	 * @return a collection of instances of the same Media
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Media" )
	public MediaCollection<MediaItem> listInstancesOfItem( 
			@WebParam( targetNamespace = NAMESPACE, name = "container" )
			final Collection<ResourceName> container,

			@WebParam( targetNamespace = NAMESPACE, name = "item" )
			final ResourceName name 
	)
	throws MediaPortalException;
	
	//-- Get methods
	
	/**
	 * Get MediaAsset object for a given UMID
	 * 
	 * @param umid The umid to look for
	 * 
	 * @return the MediaAsset for the given umid
	 * @throws MediaPortalException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaAsset" )
	public MediaAsset lookupAsset( 
			@WebParam( targetNamespace = NAMESPACE, name = "umid" )
			final UMID umid 
		)
	throws MediaPortalException;
	
	/**
	 * Get the MediaAsset for a given ResourceName.
	 * 
	 * @param resourceName The resource to work with
	 * 
	 * @return The Asset for the given MediaItem
	 * @throws MediaPortalException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaAsset" )
	public MediaAsset lookupAssetFor( 
			@WebParam( targetNamespace = NAMESPACE, name = "item" )
			final ResourceName resourceName 
		)
	throws MediaPortalException;
	
	/**
	 * Get a MediaElement for a given ResourceName
	 * 
	 * @param resourceName The resourceName to lookup the MediaElement for
	 * 
	 * @return the MediaElement for the given resourceName
	 * 
	 * @throws MediaPortalException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaElement" )
	public MediaElement lookupElement( 
			@WebParam( targetNamespace = NAMESPACE, name = "name" )
			final ResourceName resourceName 
		)
	throws MediaPortalException;
	
	/**
	 * Get the MediaItem instance for a given resource name
	 * 
	 * @param resourceName The resourceName to look for
	 * 
	 * @return the MediaItem for the given resourceName
	 * 
	 * @throws MediaPortalException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaItem" )
	public MediaItem lookupItem( 
			@WebParam( targetNamespace = NAMESPACE, name = "name" )
			final ResourceName resourceName 
		)
	throws MediaPortalException;
	
	//-- Search operations
	
	/**
	 * Search a set of containers for assets/titles
	 * 
	 * @param containers The containers to look in
	 * @param search The search string to use
	 * 
	 * @return a list of assets that match the search criteria
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Media" )
	public MediaCollection<MediaAsset> searchAssets( 
			@WebParam( targetNamespace = NAMESPACE, name = "container" )
			final Collection<ResourceName> containers, 
		
			@WebParam( targetNamespace = NAMESPACE, name = "search" )
			final String search
		)
	throws MediaPortalException;
	
	/**
	 * Search a set of containers for media items/instances
	 * 
	 * @param containers The containers to look in
	 * @param search The search string to use
	 * 
	 * @return a list of items that match the search criteria
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Media" )
	public MediaCollection<MediaItem> searchItems( 
			@WebParam( targetNamespace = NAMESPACE, name = "container" )
			final Collection<ResourceName> containers, 
			
			@WebParam( targetNamespace = NAMESPACE, name = "search" )
			final String search  
		)
	throws MediaPortalException;
	
	//-- Container operations
	/**
	 * Generate the containers below the given root container
	 * 
	 * @param parent The container to start from
	 * @param maxLevels The maximum number of levels to return
	 * 
	 * @return a tree of media containers
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaTree" )
	public MediaTree getMediaContainerHierarchy 
		( 
			@WebParam( targetNamespace = NAMESPACE, name = "parent" )
			final ResourceName parent, 
			
			@WebParam( targetNamespace = NAMESPACE, name = "maxLevels" )
			final int maxLevels
		)
	throws MediaPortalException;
	
	//-- Fragments and frame offsets
	/**
	 * Get the media fragments for an item
	 * 
	 * @param item The identifier for the given item
	 * 
	 * @return A collection of fragments
	 * 
	 * @throws MediaPortalException
	 * @throws UnsupportedOperationException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Media" )
	public MediaCollection<MediaFragment<ResourceName>> getMediaFragments( 
			@WebParam( targetNamespace = NAMESPACE, name = "item" )
			final ResourceName item
		) 
	throws MediaPortalException,
			UnsupportedOperationException;

	/**
	 * Get the media fragments for an asset
	 * 
	 * @param umid The umid of the asset
	 * 
	 * @return A collection of fragments
	 * 
	 * @throws MediaPortalException
	 * @throws UnsupportedOperationException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Media" )
	public MediaCollection<MediaFragment<UMID>> getMediaFragmentsForAsset( 
			@WebParam( targetNamespace = NAMESPACE, name = "umid" )
			final UMID umid
		)
	throws MediaPortalException,
			UnsupportedOperationException;
	
	/**
	 * Method to get the offsets from the media that correspond to the time point provided.
	 * 
	 * @param item The item to use
	 * @param point The point in time to get frames for
	 * 
	 * @return The frame offsets
	 * 
	 * @throws MediaPortalException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Offset" )
	public long[] getFrameOffsets( 
			@WebParam( targetNamespace = NAMESPACE, name = "item" )
			final ResourceName item, 
			
			@WebParam( targetNamespace = NAMESPACE, name = "point" )
			final Timecode point 
		)
	throws MediaPortalException,
			UnsupportedOperationException;
	
	
	/**
	 * Method to get the offsets from the asset that correspond to the time point provided.
	 * 
	 * @param umid The umid of the asset
	 * @param point The point in time to get frames for
	 * 
	 * @return The frame offsets
	 * 
	 * @throws MediaPortalException
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "Offset" )
	public long[] getFrameOffsetsForAsset( 
			@WebParam( targetNamespace = NAMESPACE, name = "umid" )
			final UMID umid, 
			
			@WebParam( targetNamespace = NAMESPACE, name = "point" )
			final Timecode point 
		)
	throws MediaPortalException,
			UnsupportedOperationException;
	
	
	//-- Media Format "getters"
	
	/**
	 * Get a list of all media formats from the portal
	 * 
	 * @return The formats
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaFormat" )
	public MediaFormatCollection<? extends MediaFormat> listMediaFormats( )
	throws MediaPortalException;
	

	/**
	 * Method to get the media format (or format tree) for a 
	 * given name
	 * 
	 * @param name the name of the format
	 * 
	 * @return The tree
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaFormat" )
	public MediaFormatCollection<? extends MediaFormat> getMediaFormatWS( 
			@WebParam( targetNamespace = NAMESPACE, name = "name" )
			final String name
	)
	throws MediaPortalException;
	
	/**
	 * Get the media format (or format tree) for an item
	 * 
	 * @param item the item to get the formats for
	 * 
	 * @return The tree
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "MediaFormat" )
	public MediaFormatCollection<? extends MediaFormat> getMediaFormatForItem( 
			@WebParam( targetNamespace = NAMESPACE, name = "item" )
			final ResourceName  item
	)
	throws MediaPortalException;
	
	/**
	 * Get the viewing data for a given item
	 * 
	 * @param item the item to get the URLs for
	 * 
	 * @return a list of viewing data URLs
	 */
	@WebMethod
	@WebResult( targetNamespace = NAMESPACE, name = "ViewingData" )
	public List<ViewingData> getViewingDataFor( 
			@WebParam( targetNamespace = NAMESPACE, name = "item" )
			final ResourceName  item
	);
}
