/*
 * Stand-in for the media asset management server (MAM), an outside server that is not served. It
 * keeps the assets, their registered instances and pointers in memory, and serves the
 * MediaAssetManagement interface over JBoss Remoting at ConnectString, where the media directory
 * and the reconciliation reach it. Every registered instance is a tracked item.
 */
package com.solrotix.marcus.stubs;

import com.solrotix.marcus.dad.db.TrackedItem;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaAssetImpl;
import com.solrotix.marcus.media.MediaAssetManagement;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaFragmentImpl;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.UMID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.remoting.transporter.TransporterServer;
import org.jboss.system.ServiceMBeanSupport;

public class MediaAssetManagementService extends ServiceMBeanSupport
	implements MediaAssetManagementServiceMBean, MediaAssetManagement {

	private String connectString;

	private TransporterServer server;

	private final Map<UMID, MediaAssetImpl> assets = new LinkedHashMap<UMID, MediaAssetImpl>();

	private final Map<UMID, List<MediaPointer<UMID>>> pointers = new HashMap<UMID, List<MediaPointer<UMID>>>();

	/** The registered instances of each asset, each with the original it was registered with. */
	private final Map<UMID, Map<ResourceName, ResourceName>> instances = new HashMap<UMID, Map<ResourceName, ResourceName>>();

	public String getConnectString() {
		return connectString;
	}

	public void setConnectString(String connectString) {
		this.connectString = connectString;
	}

	protected void startService() throws Exception {
		server = TransporterServer.createTransporterServer(connectString, this, MediaAssetManagement.class.getName());
	}

	protected void stopService() throws Exception {
		server.stop();
	}

	private static void check(Object key, String what) throws MediaPortalException {
		if (key == null || key.toString().trim().length() == 0) {
			throw new MediaPortalException("No " + what + " given");
		}
	}

	public synchronized MediaAsset lookupMediaAsset(UMID umid) throws MediaPortalException {
		check(umid, "UMID");
		return assets.get(umid);
	}

	public synchronized MediaAsset deleteMediaAsset(UMID umid) throws MediaPortalException {
		check(umid, "UMID");
		if (instances.containsKey(umid) && !instances.get(umid).isEmpty()) {
			throw new MediaPortalException("The asset " + umid + " has registered instances " + instances.get(umid).keySet());
		}
		pointers.remove(umid);
		return assets.remove(umid);
	}

	public MediaAsset submitMediaAsset(MediaAsset mediaAsset) throws MediaPortalException {
		return submitMediaAsset(mediaAsset, null);
	}

	public synchronized MediaAsset submitMediaAsset(MediaAsset mediaAsset, Collection<MediaPointer<UMID>> pointers)
		throws MediaPortalException {
		check(mediaAsset.getUMID(), "UMID");
		MediaAssetImpl asset = new MediaAssetImpl(mediaAsset);
		MediaAssetImpl old = assets.get(asset.getUMID());
		asset.setCreated(old != null ? old.getCreated() : new Date());
		asset.setModified(new Date());
		assets.put(asset.getUMID(), asset);
		if (pointers != null) {
			this.pointers.put(asset.getUMID(), new ArrayList<MediaPointer<UMID>>(pointers));
		}
		return new MediaAssetImpl(asset);
	}

	public synchronized UMID registerInstance(MediaItem item) throws MediaPortalException {
		check(item.getUMID(), "UMID");
		check(item.getResourceName(), "resource name");
		if (!assets.containsKey(item.getUMID())) {
			throw new MediaPortalException("No asset " + item.getUMID() + " to register " + item.getResourceName() + " with");
		}
		if (!instances.containsKey(item.getUMID())) {
			instances.put(item.getUMID(), new LinkedHashMap<ResourceName, ResourceName>());
		}
		instances.get(item.getUMID()).put(item.getResourceName(), item.getOriginal());
		return item.getUMID();
	}

	public synchronized boolean unregisterInstance(UMID umid, ResourceName rn) throws MediaPortalException {
		check(umid, "UMID");
		check(rn, "resource name");
		if (!instances.containsKey(umid) || !instances.get(umid).containsKey(rn)) {
			return false;
		}
		instances.get(umid).remove(rn);
		return true;
	}

	public synchronized Collection<ResourceName> listRegisteredInstances(UMID umid) throws MediaPortalException {
		check(umid, "UMID");
		return instances.containsKey(umid) ? new ArrayList<ResourceName>(instances.get(umid).keySet()) : new ArrayList<ResourceName>();
	}

	public Collection<ResourceName> listProvidersForRegisteredInstances(UMID umid) throws MediaPortalException {
		return providers(listRegisteredInstances(umid));
	}

	public synchronized Collection<ResourceName> listRegisteredInstancesByOriginal(ResourceName rn) throws MediaPortalException {
		check(rn, "resource name");
		List<ResourceName> names = new ArrayList<ResourceName>();
		for (Map<ResourceName, ResourceName> registered : instances.values()) {
			for (Map.Entry<ResourceName, ResourceName> instance : registered.entrySet()) {
				if (rn.equals(instance.getValue())) {
					names.add(instance.getKey());
				}
			}
		}
		return names;
	}

	public Collection<ResourceName> listProvidersForRegisteredInstancesByOriginal(ResourceName rn) throws MediaPortalException {
		return providers(listRegisteredInstancesByOriginal(rn));
	}

	/** @return the resource name of the provider of each name, once each */
	private static Collection<ResourceName> providers(Collection<ResourceName> names) throws MediaPortalException {
		Set<ResourceName> providers = new LinkedHashSet<ResourceName>();
		for (ResourceName name : names) {
			try {
				providers.add(new ResourceName(name.getProviderName(), "type", ResourceName.PROVIDER_TYPE_VALUE));
			} catch (Exception e) {
				throw new MediaPortalException("No provider name in " + name, e);
			}
		}
		return new ArrayList<ResourceName>(providers);
	}

	public Collection<MediaAsset> listMediaAssetsCreatedBetween(Date start, Date end) throws MediaPortalException {
		return select(start, end, true);
	}

	public Collection<MediaAsset> listMediaAssetsModifiedBetween(Date start, Date end) throws MediaPortalException {
		return select(start, end, false);
	}

	private synchronized Collection<MediaAsset> select(Date start, Date end, boolean created) throws MediaPortalException {
		if (start == null || end == null || start.after(end)) {
			throw new MediaPortalException("Not a date range: " + start + " to " + end);
		}
		List<MediaAsset> found = new ArrayList<MediaAsset>();
		for (MediaAssetImpl asset : assets.values()) {
			Date date = created ? asset.getCreated() : asset.getModified();
			if (!date.before(start) && !date.after(end)) {
				found.add(new MediaAssetImpl(asset));
			}
		}
		return found;
	}

	public Collection<MediaAsset> listMediaAssetsForEvent(String eventId) throws MediaPortalException {
		return select(eventId, true);
	}

	public Collection<MediaAsset> listMediaAssetsForFeed(String feedId) throws MediaPortalException {
		return select(feedId, false);
	}

	private synchronized Collection<MediaAsset> select(String id, boolean event) throws MediaPortalException {
		check(id, event ? "event id" : "feed id");
		List<MediaAsset> found = new ArrayList<MediaAsset>();
		for (MediaAssetImpl asset : assets.values()) {
			if (id.equals(event ? asset.getEventID() : asset.getFeedID())) {
				found.add(new MediaAssetImpl(asset));
			}
		}
		return found;
	}

	/**
	 * The assets whose title, description, category, owner, event or feed id hold every term, and,
	 * when resource names are given, that have an instance registered in one of their providers.
	 */
	public synchronized Collection<MediaAsset> searchAssets(Collection<ResourceName> resourceNames, Collection<String> terms)
		throws MediaPortalException {
		List<MediaAsset> found = new ArrayList<MediaAsset>();
		for (MediaAssetImpl asset : assets.values()) {
			String text = (asset.getTitle() + " " + asset.getDescription() + " " + asset.getCategory() + " " + asset.getOwner()
				+ " " + asset.getEventID() + " " + asset.getFeedID()).toLowerCase();
			boolean all = true;
			for (String term : terms) {
				all &= text.contains(term.toLowerCase());
			}
			if (all && (resourceNames == null || resourceNames.isEmpty() || registeredIn(asset.getUMID(), resourceNames))) {
				found.add(new MediaAssetImpl(asset));
			}
		}
		return found;
	}

	private boolean registeredIn(UMID umid, Collection<ResourceName> resourceNames) {
		if (instances.containsKey(umid)) {
			for (ResourceName instance : instances.get(umid).keySet()) {
				for (ResourceName name : resourceNames) {
					if (name.isSameProvider(instance)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The pointers submitted with the asset, as fragments whose offsets are their frames. */
	public synchronized Collection<MediaFragment<UMID>> getMediaFragmentsFor(UMID umid) throws MediaPortalException {
		check(umid, "UMID");
		List<MediaFragment<UMID>> fragments = new ArrayList<MediaFragment<UMID>>();
		if (pointers.containsKey(umid)) {
			for (MediaPointer<UMID> pointer : pointers.get(umid)) {
				MediaFragmentImpl<UMID> fragment = new MediaFragmentImpl<UMID>();
				fragment.setSource(pointer.getSource());
				fragment.setStartingFrame(pointer.getStartingFrame());
				fragment.setEndingFrame(pointer.getEndingFrame());
				fragment.setStartingFrameOffset(pointer.getStartingFrame().getFrame());
				fragment.setEndingFrameOffset(pointer.getEndingFrame().getFrame());
				fragments.add(fragment);
			}
		}
		return fragments;
	}

	public synchronized void setExternalReferenceIdsFor(UMID umid, Map<String, Set<String>> ids) throws MediaPortalException {
		MediaAssetImpl asset = assets.get(umid);
		if (asset == null) {
			throw new MediaPortalException("No asset " + umid);
		}
		for (Set<String> set : ids.values()) {
			if (set.contains(umid.toString())) {
				throw new MediaPortalException("The UMID cannot be an external reference id of its own asset");
			}
		}
		asset.setExternalReferenceIds(new HashMap<String, Set<String>>(ids));
	}

	public synchronized Map<String, Set<String>> getExternalReferenceIdsFor(UMID umid) throws MediaPortalException {
		MediaAssetImpl asset = assets.get(umid);
		if (asset == null) {
			throw new MediaPortalException("No asset " + umid);
		}
		return asset.getExternalReferenceIds();
	}

	public List<TrackedItem> getTrackedItems() throws MediaPortalException {
		return getTrackedItems(null);
	}

	/** The registered instances in the providers of the resource names (all when null). */
	public synchronized List<TrackedItem> getTrackedItems(List<ResourceName> resourceNames) throws MediaPortalException {
		List<TrackedItem> items = new ArrayList<TrackedItem>();
		for (Map.Entry<UMID, Map<ResourceName, ResourceName>> registered : instances.entrySet()) {
			for (ResourceName instance : registered.getValue().keySet()) {
				boolean in = resourceNames == null;
				for (int i = 0; !in && i < resourceNames.size(); i++) {
					in = resourceNames.get(i).isSameProvider(instance);
				}
				if (in) {
					items.add(new TrackedItem(instance, registered.getKey()));
				}
			}
		}
		return items;
	}
}
