package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;
import java.util.List;

/**
 * The interface through which Access Components and Resource Managers query, retrieve,
 * create, and update MediaElements.
 *
 */
public interface MediaPortal extends ResourceReference {

    /**
     * Get the root node. 
     * This is a required function in the event a user wishes to navigate from the root of the tree towards elements.
     * 
     * @return Root node.
     * 
     * @throws com.solrotix.marcus.media.MediaPortalException error condition during query.
     */
	public MediaCollection<MediaElement> list() throws MediaPortalException;
	
    /**
     * Get the root node. 
     * This is a required function in the event a user wishes to navigate from the root of the tree towards elements.
     * 
     * @param context Context by which the command will be executed.
     * @return Root node.
     * 
     * @throws com.solrotix.marcus.media.MediaPortalException error condition during query.
     * @throws SecurityException Security has blocked the operation
     */
	public MediaCollection<MediaElement> list(ResourceName context) throws MediaPortalException, SecurityException;
	
    /**
     * Get the root node. 
     * This is a required function in the event a user wishes to navigate from the root of the tree towards elements.
     * 
     * @param contexts Context by which the command will be executed.
     * @return Root node.
     * 
     * @throws com.solrotix.marcus.media.MediaPortalException error condition during query.
     * @throws SecurityException Security has blocked the operation
     */
	public MediaCollection<MediaElement> list(Collection<ResourceName> contexts) throws MediaPortalException, SecurityException;
	
	/**
	 * Context-only form. The other overloads narrow by resource name or UMID, or take several
	 * contexts. SecurityException is unchecked, so listing it here documents the behaviour without
	 * forcing callers to catch it.
	 */
	public MediaCollection<MediaItem> listInstancesOf(ResourceName context) throws MediaPortalException, SecurityException;
	
	/*
	 * Lists all the instances of the provided resource name and applies
	 * the filter. 
	 */
	public MediaCollection<MediaItem> listInstancesOf(ResourceName context, ResourceName resourceName) throws MediaPortalException, SecurityException;
	
	/*
	 * Lists all the instances of the specified list of resource names and applies
	 * the filter.  Acts as the convenience for multiple calls 
	 * to listInstances. 
	 */
	public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> contexts, ResourceName resourceName) throws MediaPortalException, SecurityException;

	
	/**
	 * Unlike the resource-name forms, the UMID overloads declare only MediaPortalException. An
	 * implementation can still throw the unchecked SecurityException, but callers are not told to
	 * expect it.
	 */
	public MediaCollection<MediaItem> listInstancesOf(UMID umid) throws MediaPortalException;

	/**
	 * Return a list of instances of the given UMID within the given context.
	 * @param context Context by which the command will be executed.
	 * @param umid UMID of the asset.
	 * @return the matching instances
	 * @throws MediaPortalException
	 */
	public MediaCollection<MediaItem> listInstancesOf(ResourceName context, UMID umid) throws MediaPortalException;

	/**
	 * Return a list of instances of the given UMID, perform instancesOf action for each requested context.
	 * @param contexts Context by which the command will be executed.
	 * @param umid UMID of the asset.
	 * @return the matching instances
	 * @throws MediaPortalException
	 */
	public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> contexts, UMID umid) throws MediaPortalException;
	
	/**
	 * Search for MediaItems given a search string.
	 * 
	 * @param query - search String used to query for MediaElements
	 * 
	 * @return MediaItems that matched the search criteria
	 * @throws com.solrotix.marcus.media.MediaPortalException error condition during query.
	 * @throws SecurityException Security has blocked the operation
	 */
	public MediaCollection<MediaItem> search(String query) throws MediaPortalException, SecurityException;
	
	/**
	 * Same query as search(String), narrowed to one context. It declares SecurityException because
	 * the context can block the operation.
	 */
	public MediaCollection<MediaItem> search(ResourceName context, String query) throws MediaPortalException, SecurityException;

	/**
	 * Several contexts in one call. It returns one MediaCollection of MediaItem values, as the
	 * single-context form does.
	 */
	public MediaCollection<MediaItem> search(Collection<ResourceName> contexts, String query) throws MediaPortalException, SecurityException;
	
	/**
	 * Retrieve a MediaElement given a ResourceName.
	 * 
	 * @param resourceName name by which to lookup a resource
	 * 
	 * @return MediaElement
	 * @throws com.solrotix.marcus.media.MediaPortalException error condition during query.
	 * @throws SecurityException Security has blocked the operation
	 */
	public MediaElement lookup(ResourceName resourceName) throws MediaPortalException, SecurityException;
	
	
	/**
	 * Sets up a notification sender that is used to notify of changes made (update, created) 
	 * or to notify the data store that this is a change (create or lazy create) to the ResourceName.
	 * @param sender Update sender to be used.
	 */
	public void setNotificationSender(MediaDirectoryNotificationSender sender) throws MediaPortalException;
	/**
	 * Checks for a specific Resource Name within the portal. Allows for a check without having to lookup and retrieve
	 * the actual {@link MediaElement}
	 * @param resourceName - Name of the resource to check for.
	 * @throws SecurityException Security has blocked the operation
	 * @return Boolean flag indicating the existence of the {@link MediaElement}
	 */
	public boolean exists(ResourceName resourceName) throws SecurityException;

	/*
	 * Deletes a media element on a node identified by the resource name. If the
	 * resource name is the top node a notification is sent to each of the MDSs.
	 * If this is a sub node a notification is sent to the sub node.
	 */
	public MediaElement delete(ResourceName node) throws MediaPortalException , UnsupportedOperationException, SecurityException;

	/*
	 * Deletes a media element and contained filters for a list of nodes,
	 * identified by a resource name. If resource name is within a root node, a
	 * notification is sent to both MDSs.
	 */
	public MediaCollection<MediaElement> delete(Collection<ResourceName> nodes) throws MediaPortalException , UnsupportedOperationException, SecurityException;
	
	/*
	 * Updates a media element and contained filters for a
	 * particular node.
	 */
	public boolean update(MediaElement element) throws MediaPortalException , UnsupportedOperationException, SecurityException;

	/*
	 * Creates a media item for a node and contained filters for the node.
	 */
	public MediaItem create(MediaItem item, List<MediaPointer<ResourceName>> filter) throws MediaPortalException , UnsupportedOperationException, SecurityException;

	/*
	 * Creates or attaches a media element and contained filters for a
	 * particular node.
	 */
	public MediaContainer create(MediaContainer container) throws MediaPortalException , UnsupportedOperationException, SecurityException;
	
	/**
	 * Get a filtered sub tree.
	 * @param node Start node.
	 * @param depth Depth of the result tree.
	 * @return the sub tree
	 * @throws MediaPortalException
	 */
	public MediaTree getMediaContainerHierarchy(ResourceName node, int depth) throws MediaPortalException;
	
	/*
	 * Retrieve the list of {@link MediaFragment}s related to a resource.
	 * The collection may be empty
	 * @param resourceName resource which the media fragments should be associated with
	 */
	public MediaCollection<MediaFragment<ResourceName>> getMediaFragments(ResourceName resourceName) throws MediaPortalException , UnsupportedOperationException;
	
	/**
	 * Retrieve the {@link MediaFormat} which is associated with the specified {@link ResourceName} if any.
	 * @param resourceName
	 * @return the associated media format
	 * @throws MediaPortalException
	 * @throws UnsupportedOperationException
	 */
	public MediaFormat getMediaFormatFor(ResourceName resourceName) throws MediaPortalException , UnsupportedOperationException;
}
