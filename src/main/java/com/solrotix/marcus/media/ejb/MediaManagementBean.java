/*
 * Stateless session bean that adds the media directory's writes to the read bean it extends:
 * deletes, updates, creates, UMID generation, instance registration and media format changes. It
 * reaches the service through the inherited directory() proxy, so both beans connect the same way
 * and fail the same way when the service can't be reached. Each method forwards one call. The
 * methods with their own names for the web service call the matching overload in this class.
 * Notifications and auto-promotion happen in the service behind the proxy, not in this bean.
 */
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

import javax.ejb.Stateless;
import javax.jws.WebService;

/**
 * The media management session bean: the media directory's bean with the writes, which its remote
 * and web service views hand to the media directory service.
 */
@Stateless
@WebService(endpointInterface = "com.solrotix.marcus.media.ejb.MediaManagementWS", targetNamespace = MediaDirectoryWS.NAMESPACE,
	serviceName = "MediaManagementBeanService")
public class MediaManagementBean extends MediaDirectoryBean implements MediaManagementRemote, MediaManagementWS
{
	public MediaElement delete(ResourceName node) throws MediaPortalException
	{
		// delete(ResourceName) and delete(UMID) differ only in their parameter type, which is why
		// the web service view reaches them as deleteElement and deleteAsset.
		return directory().delete(node);
	}

	public MediaElement deleteElement(ResourceName name) throws MediaPortalException
	{
		return delete(name);
	}

	public MediaCollection<MediaElement> deleteElements(Collection<ResourceName> nodes) throws MediaPortalException
	{
		// The whole collection goes to the service in one call. The service hands it to the portal
		// in a single delete and then announces each deleted item.
		return directory().deleteElements(nodes);
	}

	public MediaAsset delete(UMID umid) throws MediaPortalException
	{
		return directory().delete(umid);
	}

	public MediaAsset deleteAsset(UMID umid) throws MediaPortalException
	{
		return delete(umid);
	}

	public MediaCollection<MediaAsset> deleteAssets(Collection<UMID> umids) throws MediaPortalException
	{
		// The service deletes the UMIDs one at a time and leaves out those it finds no asset for,
		// so the result can hold fewer assets than umids.
		return directory().deleteAssets(umids);
	}

	public boolean update(MediaElement mediaElement) throws MediaPortalException
	{
		return directory().update(mediaElement);
	}

	public boolean updateElement(MediaElement element) throws MediaPortalException
	{
		return update(element);
	}

	public boolean update(MediaAsset asset) throws MediaPortalException
	{
		return directory().update(asset);
	}

	public boolean update(MediaAsset asset, List<MediaPointer<UMID>> snippets) throws MediaPortalException
	{
		// In the service this returns false, and writes nothing, when the asset has no UMID or the
		// MAM holds none under it.
		return directory().update(asset, snippets);
	}

	public boolean updateAsset(MediaAsset asset, List<MediaPointer<UMID>> pointers) throws MediaPortalException
	{
		// The web service name of the two-argument asset update.
		return update(asset, pointers);
	}

	public MediaAsset create(MediaAsset asset) throws MediaPortalException
	{
		// The service gives an asset without a UMID a freshly generated one, and returns the asset
		// as the MAM stored it.
		return directory().create(asset);
	}

	public MediaAsset create(MediaAsset asset, List<MediaPointer<UMID>> snippets) throws MediaPortalException
	{
		return directory().create(asset, snippets);
	}

	public MediaAsset createAsset(MediaAsset asset, List<MediaPointer<UMID>> pointers) throws MediaPortalException
	{
		// The web service name of the asset create that takes pointers; the one-argument create
		// has no alias here.
		return create(asset, pointers);
	}

	public MediaContainer create(MediaContainer mediaContainer) throws MediaPortalException
	{
		return directory().create(mediaContainer);
	}

	public MediaContainer createContainer(MediaContainer container) throws MediaPortalException
	{
		return create(container);
	}

	public MediaItem create(MediaItem item, List<MediaPointer<ResourceName>> snippets) throws MediaPortalException
	{
		// When the created item lies within an auto-promote location, the service also promotes it
		// before returning.
		return directory().create(item, snippets);
	}

	public MediaItem createItem(MediaItem item, List<MediaPointer<ResourceName>> snippet) throws MediaPortalException
	{
		return create(item, snippet);
	}

	public UMID generateUMID()
	{
		// Each call yields a new UMID whose material number comes from a random UUID.
		return directory().generateUMID();
	}

	public MediaAsset promoteItem(MediaItem item) throws MediaPortalException
	{
		return directory().promoteItem(item);
	}

	public UMID registerInstance(MediaItem item) throws MediaPortalException
	{
		// For an item in an auto-promote location, the service promotes the item, and the UMID
		// returned is that of the promoted asset.
		return directory().registerInstance(item);
	}

	public boolean unregisterInstance(UMID umid, ResourceName resourceName) throws MediaPortalException
	{
		return directory().unregisterInstance(umid, resourceName);
	}

	/**
	 * The service unregisters the item by its own UMID and resource name.
	 */
	public boolean unregisterInstance(MediaItem item) throws MediaPortalException
	{
		return directory().unregisterInstance(item);
	}

	public Collection<ResourceName> listRegisteredInstances(UMID umid) throws MediaPortalException
	{
		return directory().listRegisteredInstances(umid);
	}

	public Collection<ResourceName> listProvidersForRegisteredInstances(UMID umid) throws MediaPortalException
	{
		return directory().listProvidersForRegisteredInstances(umid);
	}

	public Collection<ResourceName> listRegisteredInstancesByOriginal(ResourceName resourceName) throws MediaPortalException
	{
		return directory().listRegisteredInstancesByOriginal(resourceName);
	}

	public Collection<ResourceName> listProvidersForRegisteredInstancesByOriginal(ResourceName resourceName) throws MediaPortalException
	{
		return directory().listProvidersForRegisteredInstancesByOriginal(resourceName);
	}

	public MediaFormat createMediaFormat(MediaFormat mf) throws MediaPortalException
	{
		return directory().createMediaFormat(mf);
	}

	/**
	 * The service replaces a format by deleting it and creating it again, which moves it to the
	 * end of the stored list. It throws when no format has the name.
	 */
	public MediaFormat updateMediaFormat(MediaFormat mf) throws MediaPortalException
	{
		return directory().updateMediaFormat(mf);
	}

	/**
	 * Returns null when no format has the name, and leaves the stored formats untouched in that
	 * case.
	 */
	public MediaFormat deleteMediaFormat(String name) throws MediaPortalException
	{
		return directory().deleteMediaFormat(name);
	}
}
