package com.solrotix.marcus.media.ejb;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaContainer;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService
public interface MediaManagementWS extends MediaDirectoryWS {
    /**
     * Creates a new asset together with the supplied pointers.
     * @param asset
     * @param pointers
     * @return
     * @throws MediaPortalException
     */
    @WebMethod(operationName = "createAsset")
    @WebResult(name="MediaAsset", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public MediaAsset createAsset( @WebParam(name="asset", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaAsset asset,
                                   @WebParam(name="pointers", targetNamespace = "http://ejb.media.marcus.solrotix.com/") List<MediaPointer<UMID>> pointers ) throws MediaPortalException;

    /**
     * Created a container reference in the directory service.
     * @param container The container to be created.
     * @return the same container as passed in.
     * @throws com.solrotix.marcus.media.MediaPortalException if the container already exists.
     */
    @WebMethod
    @WebResult(name="MediaContainer", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public MediaContainer createContainer(@WebParam(name="container", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaContainer container) throws MediaPortalException;

    /**
     * Creates a new item.
     * @param item
     * @param snippet
     * @return
     * @throws MediaPortalException
     */
    @WebMethod @WebResult(name="MediaItem", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public MediaItem createItem( @WebParam(name="item", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaItem item,
                                 @WebParam(name="snippet", targetNamespace = "http://ejb.media.marcus.solrotix.com/") List<MediaPointer<ResourceName>> snippet ) throws MediaPortalException;

    /**
     * Same as {@link #deleteAsset(UMID)} except deletes the supplied list of UMIDs.
     * @param umids
     * @return
     * @throws MediaPortalException
     */
    @WebMethod @WebResult(name="MediaAsset", targetNamespace = "http://ejb.media.marcus.solrotix.com/") public MediaCollection<MediaAsset> deleteAssets( @WebParam(name="umid", targetNamespace = "http://ejb.media.marcus.solrotix.com/") Collection<UMID> umids ) throws MediaPortalException;
    /**
     * Same as {@link #deleteElement(ResourceName)} except deletes the supplied list of names.
     * @param names
     * @return
     * @throws MediaPortalException
     */
    @WebMethod @WebResult(name="MediaElement", targetNamespace = "http://ejb.media.marcus.solrotix.com/") public MediaCollection<MediaElement> deleteElements( @WebParam(name="name", targetNamespace = "http://ejb.media.marcus.solrotix.com/") Collection<ResourceName> names ) throws MediaPortalException;

    /**
     * Deletes the specified asset from the meta store
     * @param umid the meta UMID of the asset to be deleted
     * @return MediaAsset which was deleted.
     * @throws MediaPortalException
     */
    @WebMethod @WebResult(name="MediaAsset", targetNamespace = "http://ejb.media.marcus.solrotix.com/") public MediaAsset deleteAsset( @WebParam(name="umid", targetNamespace = "http://ejb.media.marcus.solrotix.com/") UMID umid ) throws MediaPortalException;

    /**
     * Deletes the specified element (aka instance) from the meta store
     * @param name resource name of the media element to delete.
     * @return MediaElement which was deleted.
     * @throws MediaPortalException
     */
    @WebMethod @WebResult(name="MediaElement", targetNamespace = "http://ejb.media.marcus.solrotix.com/") public MediaElement deleteElement( @WebParam(name="name", targetNamespace = "http://ejb.media.marcus.solrotix.com/") ResourceName name ) throws MediaPortalException;

    /**
     * Update the field values for an existing asset
     * @param asset
     * @param pointers
     * @return
     * @throws MediaPortalException
     */
    @WebMethod
    @WebResult(name="boolean", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public boolean updateAsset(@WebParam(name="asset", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaAsset asset,
                               @WebParam(name="pointers", targetNamespace = "http://ejb.media.marcus.solrotix.com/") List<MediaPointer<UMID>> pointers ) throws MediaPortalException;

    /**
     * Update the field values for an existing element.  the element must have a name equal to an existing element.
     * @param element the element to be updated
     * @return true if successful, false otherwise.
     */
    @WebMethod
    @WebResult(name="boolean", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public boolean updateElement(@WebParam(name="element", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaElement element) throws MediaPortalException;

    /**
     * Generates a new UMID
     * @return The new UMID.
     */
    @WebMethod
    @WebResult(name="UMID", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public UMID generateUMID();

    /**
     * Return all items registered under the specified UMID.
     *
     * The purpose of the registration of all graph related items is to be able to clean-up any related items when
     * an item is deleted.
     * @param umid UMID to use to lookup all children.
     * @return list of children consisting of ResourceName items.  You cannot create new items from ResourceName.  You
     * can, however, use {@code getElement} to retrieve the full metadata for each item.
     */
    @WebMethod
    @WebResult(name="ResourceName", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public Collection<ResourceName> listRegisteredInstances(@WebParam(name="umid", targetNamespace = "http://ejb.media.marcus.solrotix.com/") UMID umid) throws MediaPortalException;

    /**
     * Returns a list of the locations of sub-assets or derivative copies for a specified UMID.
     * Basically, it looks up all (active & searchable) pointers for a given UMID and returns all the names.
     * @param umid UMID to use
     * @return list of locations for all searchable, active pointers which match the UMID
     * @throws MediaPortalException
     */
    @WebMethod @WebResult(name="ResourceName", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public Collection<ResourceName> listProvidersForRegisteredInstances(@WebParam(name="umid", targetNamespace = "http://ejb.media.marcus.solrotix.com/") UMID umid) throws MediaPortalException;

    /**
     * Same as {@link #listRegisteredInstances(UMID)}, except the items are registered under the original deep asset or
     * instance.
     * @param original
     * @return
     */
    @WebMethod
    @WebResult(name="ResourceName", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public Collection<ResourceName> listRegisteredInstancesByOriginal( @WebParam(name="original", targetNamespace = "http://ejb.media.marcus.solrotix.com/") ResourceName original ) throws MediaPortalException;

    /**
     * Same as {@link #listProvidersForRegisteredInstances(UMID)}, except the items are registered under the original deep asset or
     * instance.
     * @param original
     * @return
     * @throws MediaPortalException
     */
    @WebMethod @WebResult(name="ResourceName", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public Collection<ResourceName> listProvidersForRegisteredInstancesByOriginal( @WebParam(name="original", targetNamespace = "http://ejb.media.marcus.solrotix.com/") ResourceName original ) throws MediaPortalException;

    /**
     * Registers a new item under the specified common id.
     * The purpose of this mechanism is to enable the clean up of orphaned references when an object is deleted or moved.
     *
     * This information is saved in a separate table of management and audit entries.
     *
     * This method is not heavily used by clients but is available to allow additional control over the metadata.  It
     * is used by other remote and local method calls such as createAsset and createItem.
     *
     * @param instance MediaItem or Asset to register in the system.
     * @return UMID which was used for the registration.
     * @throws MediaPortalException if the snippet contains a null reference, has UMID which does not match the other
     * listed items, or the item already exists and is active, or the item was deleted, this system will attempt to
     * verify that all links representing the asset are not active and if they are, it will re-link it properly.
     */
    @WebMethod
    @WebResult(name="umid", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public UMID registerInstance(@WebParam(name="item", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaItem instance) throws MediaPortalException;

    /**
     * Removes all references to the specified asset.  This will remove the entire tree for the reference.  The purpose
     * of this method is to be able to cleanup orphaned references.  So now, if the caller has an UMID, but it is not
     * in the system anymore, they can clean up the related items in the system.
     * @param umid UMID to use on the databse to find entries to be removed.
     * @param name optional parameter to remove a single entry.  if this field is set, then only the single specified
     *             entry is removed.  This routine will not delete the last registration reference packet.
     *
     * @return true if everything went according to plan, false if something unexpected happened.
     * @throws MediaPortalException when an error occurs, the only reason for this is that there is no references to the
     * supplied UMID or if the name is supplied then there is no reference for the umid and name on the system.
     */
    @WebMethod
    @WebResult(name="Unregistered", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public boolean unregisterInstance(@WebParam(name="umid", targetNamespace = "http://ejb.media.marcus.solrotix.com/") UMID umid,
                                      @WebParam(name="name", targetNamespace = "http://ejb.media.marcus.solrotix.com/") ResourceName name ) throws MediaPortalException;

    /**
     * Creates a new media format in the system.
     * @param format Format to be added - has the valid fields set.
     * @return a copy of this entry from the database.
     * @throws MediaPortalException if not all required fields are set appropriately.
     */
    @WebMethod
    @WebResult(name="MediaFormat", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public MediaFormat createMediaFormat(@WebParam(name="format", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaFormat format) throws MediaPortalException;

    /**
     * Update a media format in the system.  The format object must have the name of the object to be updated set.
     * Only the fields that are set in format are updated including the name of the entry.
     * @param format Format to be updated (or added) - has the valid fields set.
     * @return a copy of this entry from the database.
     * @throws MediaPortalException if various MediaFormatServiceException occur.
     * @see MediaFormatServiceException
     */
    @WebMethod
    @WebResult(name="MediaFormat", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public MediaFormat updateMediaFormat(@WebParam(name="format", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaFormat format) throws MediaPortalException;

    /**
     * Deletes a media format from the system.
     * @param name name of the format to be removed.
     * @return a copy of this entry from the database.
     * @throws MediaPortalException if the format is does exist in the database.
     */
    @WebMethod
    @WebResult(name="MediaFormat", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public MediaFormat deleteMediaFormat(@WebParam(name="name", targetNamespace = "http://ejb.media.marcus.solrotix.com/") String name) throws MediaPortalException;

    /**
     * Special register instance method, which performs the normal registration of an instance.
     * @param item item to be registered.
     * @return MediaAsset for the reference.
     * @throws MediaPortalException if an error occurs getting the data from the database or if
     * the resource name is set on entry.  If the umid is set on entry, all entries with matching umid
     * are returned.
     */
    @WebMethod
    @WebResult(name="MediaAsset", targetNamespace = "http://ejb.media.marcus.solrotix.com/")
    public MediaAsset promoteItem(@WebParam(name="item", targetNamespace = "http://ejb.media.marcus.solrotix.com/") MediaItem item) throws MediaPortalException;
}
