package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

/**
 * EJB local business interface, so it is called in-process. It adds the write operations on top of
 * MediaDirectory.
 */
@Local
public interface MediaManagement extends MediaDirectory {
	/*
	 * Deletes a media element on a node identified by the resource name. If the
	 * resource name is the top node a notification is sent to each of the MDSs.
	 * If this is a sub node a notification is sent to the sub node.
	 */
	public MediaElement delete(ResourceName node) throws MediaPortalException;

	/*
	 * Deletes a media element and contained filters for a list of nodes,
	 * identified by a resource name. If resource name is within a root node, a
	 * notification is sent to both MDSs.
	 */
	public MediaCollection<MediaElement> deleteElements(Collection<ResourceName> nodes) throws MediaPortalException;

	/*
	 * Deletes an Asset and its registered instances identified by the UMID. A
	 * notification is sent to the MDS for Assets.
	 */
	public MediaAsset delete(UMID umid) throws MediaPortalException;

	/*
	 * Deletes a set of Assets and their registered instances identified by the
	 * UMIDs. A notification is sent to the MDS for Assets.
	 */
	public MediaCollection<MediaAsset> deleteAssets(Collection<UMID> umids) throws MediaPortalException;
	
	/*
	 * Updates a media element and contained filters for a
	 * particular node.
	 */
	public boolean update(MediaElement mediaElement) throws MediaPortalException;

	/*
	 * Updates an Asset.
	 */
	public boolean update(MediaAsset asset) throws MediaPortalException;

	/*
	 * Updates an Asset and manages the Filter index.
	 */
	public boolean update(MediaAsset asset, List<MediaPointer<UMID>> snippets) throws MediaPortalException;
	
	/*
	 * Creates an Asset and returns it with the UMID.
	 */
	public MediaAsset create(MediaAsset asset) throws MediaPortalException;

	/*
	 * Creates an Asset and manages the associated snippets.
	 */
	public MediaAsset create(MediaAsset asset, List<MediaPointer<UMID>> snippets) throws MediaPortalException;

	/*
	 * Creates or attaches a media element and contained filters for a
	 * particular node.
	 */
	public MediaContainer create(MediaContainer mediaContainer) throws MediaPortalException;

	/*
	 * Creates a media item for a node and contained filters for the node.
	 */
	public MediaItem create(MediaItem item, List<MediaPointer<ResourceName>> snippets) throws MediaPortalException;
	
	/*
	 * Create an Original UMID.
	 */
	public UMID generateUMID();

    /**
     * Promotes a specific Instance of an Asset to an Original Instance. A Notification is sent to MDS for Assets.
     * 
     * @param item local MediaItem associated with Resource-Name
     * @exception com.solrotix.marcus.media.MediaPortalException error condition during operation
     * @return The MediaAsset that was updated
     */
	public MediaAsset promoteItem(MediaItem item) throws MediaPortalException;
    
    /**
     * Registers a specific Instance of an Asset.
     * 
     * @param item local MediaItem associated with Resource-Name
     * @exception com.solrotix.marcus.media.MediaPortalException error condition during operation
     * @return the UMID of the registered instance
     */
    public UMID registerInstance(MediaItem item) throws MediaPortalException;
	
    /**
     * Unregisters a Specific Instance of an Asset.
     * 
     * @param umid UMID of asset
     * @param resourceName ResourceName of Instance
     * @exception com.solrotix.marcus.media.MediaPortalException error condition during operation
     * @return true if instance found and unregistered successfully
     */
    public boolean unregisterInstance(UMID umid, ResourceName resourceName) throws MediaPortalException;

    /**
     * Unregister a specific Instance given the {@link MediaItem} for that instance
     * 
     * @param item MediaItem of the instance
     * @return true if instance found and unregistered successfully
     * @throws MediaPortalException
     */
    public boolean unregisterInstance(MediaItem item) throws MediaPortalException;
    
	/**
	 * Provide an implementation to list all of the registered instance
	 * related to the specified UMID
	 * @param umid
	 * @return A collection of the resource names of the registered instances.
	 * @throws MediaPortalException
	 */
	public Collection<ResourceName> listRegisteredInstances(UMID umid) throws MediaPortalException;
	
	/**
	 * Same UMID key as listRegisteredInstances, but the result is the resource names of providers
	 * rather than of the instances.
	 */
	public Collection<ResourceName> listProvidersForRegisteredInstances(UMID umid) throws MediaPortalException;

	/**
	 * Keyed by the resource name of the original rather than by its UMID.
	 */
	public Collection<ResourceName> listRegisteredInstancesByOriginal(ResourceName resourceName) throws MediaPortalException;
	
	/**
	 * Provider counterpart of listRegisteredInstancesByOriginal, keyed the same way.
	 */
	public Collection<ResourceName> listProvidersForRegisteredInstancesByOriginal(ResourceName resourceName) throws MediaPortalException;
	
	/**
	 * Create and update take the whole format and return a MediaFormat.
	 */
	public MediaFormat createMediaFormat(final MediaFormat mf) throws MediaPortalException;
	public MediaFormat updateMediaFormat(final MediaFormat mf) throws MediaPortalException;
	/**
	 * Delete is keyed by format name only.
	 */
	public MediaFormat deleteMediaFormat(final String name) throws MediaPortalException;
}
