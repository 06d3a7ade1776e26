package com.solrotix.marcus.media;

import com.solrotix.marcus.dad.db.TrackedItem;
import com.solrotix.marcus.locator.ResourceName;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for the Media Asset Management subsystem.<br>
 * <br>
 * 
 */
public interface MediaAssetManagement {

	/**
	 * Retrieves the Media Asset metadata. For now, the operation is read-only
	 * because there is no generic way to update media properties in a resource.
	 * 
	 * @param umid
	 *            the UMID of resource being looked up.
	 * @return MediaAsset object for the asset.
	 * @throws MediaPortalException
	 *             if the id is null or empty.
	 */
	public MediaAsset lookupMediaAsset(UMID umid)
		throws MediaPortalException;

	/**
	 * Deletes the Media Asset metadata from the media portal after checking for
	 * dependencies (i.e.: registered instances). This action is only for
	 * administrative reasons and should be used with caution!
	 * 
	 * @param umid
	 *            the UMID of resource being looked up.
	 * @return the deleted {@code MediaAsset} or {@code null} if none found.
	 * @throws MediaPortalException
	 *             if the id is null or empty.
	 */
	public MediaAsset deleteMediaAsset(UMID umid)
		throws MediaPortalException;

	/**
	 * Submits a {@link MediaAsset} object to the media portal. If no UMID is
	 * found in the portal, a new record is registered and the New UMID returned
	 * with the {@code MediaAsset}. If a UMID is found in the portal, the
	 * existing data may be overwritten.
	 * 
	 * @param mediaAsset
	 *            A {@link MediaAsset} to be registered or updated in the portal.
	 * @return a {@link MediaAsset} containing the updated or generated UMID.
	 * @throws MediaPortalException
	 */
	public MediaAsset submitMediaAsset(MediaAsset mediaAsset)
		throws MediaPortalException;


	/**
	 * Submits a {@link MediaAsset} together with pointers, to enable fragment
	 * resolution.
	 * 
	 * @param mediaAsset
	 *            A {@link MediaAsset} to be registered or updated in the portal.
	 * @return a {@link MediaAsset} containing the updated or generated UMID.
	 * @throws MediaPortalException
	 */
	public MediaAsset submitMediaAsset(MediaAsset mediaAsset, Collection<MediaPointer<UMID>> pointers)
			throws MediaPortalException;


	/**
	 * Registers an instance or manifestation of an asset with the media portal.
	 * Registered instances require a registered {@link MediaAsset} with the
	 * same UMID. It is assumed the existence of the {@link MediaItem};
	 * therefore, an existence check of the item will not be performed.<br>
	 * <br>
	 * If the multiple {@link MediaItem} objects share the same UMID but differ
	 * in their URIs and are submitted, a leak between resources may occur.
	 * <br>
	 * Where multiple items are submitted whose {@link ResourceName} has been
	 * registered before, the older RN association is overwritten.
	 * 
	 * @param item
	 *            the {@link MediaItem} object to be registered. The UMID
	 *            property must be valid.
	 * @return the same UMID submitted.
	 * 
	 * @throws MediaPortalException
	 */
	public UMID registerInstance(MediaItem item)
		throws MediaPortalException;

	/**
	 * Deletes a resource object between a resource and an asset.
	 * 
	 * @param umid
	 *            the UMID of the parent asset.
	 * @param rn
	 *            the {@link ResourceName} of the instance to unregister.
	 * @return {@code true} if the instance is deemed unregistered, {@code false}
	 *         if the instance was not registered to begin with.
	 * @throws MediaPortalException
	 *             if the UMID or RN is invalid.
	 */
	public boolean unregisterInstance(UMID umid, ResourceName rn)
		throws MediaPortalException;

	/**
	 * Retrieves a list of resource names of all the registered instances
	 * associated with a single asset.
	 * 
	 * @param umid
	 *            the identifier of the asset record.
	 * @return an array of ResourceNames mapping to the resource URIs that were
	 *         registered with the provided UMID.
	 * @throws MediaPortalException
	 *             if the umid is null or blank.
	 */
	public Collection<ResourceName> listRegisteredInstances(UMID umid)
		throws MediaPortalException;

	/**
	 * Retrieves a resource name of the provider resource for each instance
	 * registered with an asset.
	 * 
	 * @param umid
	 *            the identifier of the asset record.
	 * @return an array of provider ResourceNames mapping to the provider
	 *         resources of the resource URIs that were registered with the
	 *         provided UMID.
	 * @throws MediaPortalException
	 *             if the umid is null or blank.
	 */
	public Collection<ResourceName> listProvidersForRegisteredInstances(UMID umid)
		throws MediaPortalException;

	/**
	 * Retrieves a list of resource names of all the registered instances
	 * associated with the original copy of resource. The method is a reverse
	 * lookup from
	 * {@link #listRegisteredInstances(UMID) listRegisteredInstances()}.
	 * 
	 * @param rn
	 *            the {@link ResourceName} of the asset instance.
	 * @return an array of ResourceNames mapping to the resource URIs that were
	 *         registered in the instance provided
	 * @throws MediaPortalException
	 *             if the ResourceName is null or blank.
	 */
	public Collection<ResourceName> listRegisteredInstancesByOriginal(ResourceName rn)
		throws MediaPortalException;

	/**
	 * Retrieves a resource name of the provider resource for each instance
	 * registered with the original provided.
	 * 
	 * @param rn
	 *            the {@link ResourceName} of the asset.
	 * @return an array of provider ResourceNames mapping to the providers of
	 *         resource URIs that were registered in the instance provided
	 * @throws MediaPortalException
	 *             if the RN is null or blank.
	 */
	public Collection<ResourceName> listProvidersForRegisteredInstancesByOriginal(ResourceName rn)
		throws MediaPortalException;

	/**
	 * Retrieves a list of all assets whose creation date is within the range
	 * specified.
	 * 
	 * @param start
	 *            the start date time of the range (inclusive).
	 * @param end
	 *            the end date time of the range (inclusive).
	 * @return a Collection of all MediaAssets found. An empty list implies no
	 *         assets found in the specified range.
	 * @throws MediaPortalException
	 *             if the date/time range is invalid or exceeds portal
	 *             parameters.
	 */
	public Collection<MediaAsset> listMediaAssetsCreatedBetween(Date start, Date end)
		throws MediaPortalException;

	/**
	 * Retrieves a list of all assets whose modified date is within the range
	 * specified.
	 * 
	 * @param start
	 *            the start date time of the range (inclusive).
	 * @param end
	 *            the end date time of the range (inclusive).
	 * @return a Collection of all MediaAssets found. An empty list implies no
	 *         assets found in the specified range.
	 * @throws MediaPortalException
	 *             if the date/time range is invalid or exceeds portal
	 *             parameters.
	 */
	public Collection<MediaAsset> listMediaAssetsModifiedBetween(Date start, Date end)
		throws MediaPortalException;

	/**
	 * Retrieves a list of all assets whose event id is matching.
	 * 
	 * @param eventId
	 *            the string representing the event id.
	 * @return a Collection of all MediaAssets found. An empty list implies no
	 *         assets found with the specified event id.
	 * @throws MediaPortalException
	 *             if the event id is null or empty.
	 */
	public Collection<MediaAsset> listMediaAssetsForEvent(String eventId)
		throws MediaPortalException;

	/**
	 * Retrieves a list of all assets whose feed id is matching.
	 * 
	 * @param feedId
	 *            the string representing the feed id.
	 * @return a Collection of all MediaAssets found. An empty list implies no
	 *         assets found with the specified feed id.
	 * @throws MediaPortalException
	 *             if the feed id is null or empty.
	 */
	public Collection<MediaAsset> listMediaAssetsForFeed(String feedId)
		throws MediaPortalException;

	/**
	 * Retrieves a list of all MediaAssets that match a set of terms. See
	 * {@link MediaAsset} for the list of fields to be searched.
	 * 
	 * @param resourceNames
	 *            A set of registered resourceNames, any of which might be the original, that restrict the materials
	 *            searched.
	 * @param terms
	 *            an array of search strings that will be similarity matched
	 *            against the fields of all MediaAssets.
	 * @return a Collection of all MediaAssets found that match the terms. An
	 *         empty list implies no assets found.
	 * @throws MediaPortalException
	 */
	public Collection<MediaAsset> searchAssets(Collection<ResourceName> resourceNames, Collection<String> terms)
		throws MediaPortalException;

	/**
	 * Provides a list of {@link MediaFragment}s related to an {@link UMID}.  Returns the empty list if none.
	 * @param umid The UMID identifying the material of interest.
	 * @return The list of MediaFragments associated with this UMID.
	 * @throws MediaPortalException
	 */
	public Collection<MediaFragment<UMID>> getMediaFragmentsFor(UMID umid)
		throws MediaPortalException;

	/**
	 * Replaces the external reference ids of the asset with this UMID. The map is keyed by
	 * external system, and per MediaAsset the ids cannot be duplicated and cannot be the UMID
	 * itself.
	 */
	public void setExternalReferenceIdsFor(UMID umid, Map<String, Set<String>> ids)
		throws MediaPortalException;

	/**
	 * Returns the external reference ids of the asset with this UMID, grouped by external system
	 * in the same form as MediaAsset.getExternalReferenceIds.
	 */
	public Map<String, Set<String>> getExternalReferenceIdsFor(UMID umid)
		throws MediaPortalException;


	/**
	 * Returns the TrackedItem records known to the portal, with no resource filter.
	 */
	public List<TrackedItem> getTrackedItems()
		throws MediaPortalException;

	/**
	 * Returns the TrackedItem records for the given resource names only.
	 */
	public List<TrackedItem> getTrackedItems(List<ResourceName> resourceNames)
		throws MediaPortalException;

}
