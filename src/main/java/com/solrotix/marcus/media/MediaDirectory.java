package com.solrotix.marcus.media;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatCollection;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

/**
 * The collection of metadata about media files.
 */
@Local
public interface MediaDirectory {
	/**
	 * Listing overloads take either one container or a collection of containers, and return a
	 * MediaCollection typed to the kind of element listed.
	 */
	public MediaCollection<MediaElement> listElements(ResourceName container) throws MediaPortalException;

	public MediaCollection<MediaElement> listElements(Collection<ResourceName> containers) throws MediaPortalException;

	/**
	 * Asset lookups by ResourceName also declare SecurityException. The UMID overloads below
	 * declare only MediaPortalException.
	 */
	public MediaCollection<MediaItem> listInstancesOf(ResourceName asset) throws SecurityException, MediaPortalException;

	public MediaCollection<MediaItem> listInstancesOf(ResourceName container, ResourceName asset) throws SecurityException, MediaPortalException;

	public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> containers, ResourceName asset) throws SecurityException, MediaPortalException;

	public MediaCollection<MediaItem> listInstancesOf(UMID umid) throws MediaPortalException;

	public MediaCollection<MediaItem> listInstancesOf(ResourceName container, UMID assetUMID) throws MediaPortalException;

	public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> containers, UMID assetUMID) throws MediaPortalException;

	/**
	 * Search overloads take no container, one container or a collection of containers, together
	 * with a search string.
	 */
	public MediaCollection<MediaAsset> searchAssets(String search) throws MediaPortalException;

	public MediaCollection<MediaAsset> searchAssets(ResourceName container, String search) throws MediaPortalException;

	public MediaCollection<MediaAsset> searchAssets(Collection<ResourceName> containers, String search) throws MediaPortalException;

	public MediaCollection<MediaItem> searchItems(String search) throws MediaPortalException;

	public MediaCollection<MediaItem> searchItems(ResourceName container, String search) throws MediaPortalException;

	public MediaCollection<MediaItem> searchItems(Collection<ResourceName> containers, String search) throws MediaPortalException;

	public MediaAsset lookupAsset(UMID umid) throws MediaPortalException;

	public MediaAsset lookupAssetFor(ResourceName resourceName) throws MediaPortalException;

	public MediaElement lookupElement(ResourceName resourceName) throws MediaPortalException;

	public MediaItem lookupItem(ResourceName resourceName) throws MediaPortalException;

	/**
	 * exists and hasInstances declare no checked exception, so a caller gets a plain boolean and
	 * no failure channel.
	 */
	public boolean exists(ResourceName resourceName);

	public boolean exists(UMID umid);

	public boolean hasInstances(UMID assetUMID);

	public boolean hasInstances(ResourceName assetName);

	public MediaTree getMediaContainerHierarchy(ResourceName container, int maxLevels) throws MediaPortalException;

	/**
	 * Fragment and frame-offset queries may also throw UnsupportedOperationException, so callers
	 * must handle both exception types.
	 */
	public MediaCollection<MediaFragment<ResourceName>> getMediaFragments(ResourceName item) throws MediaPortalException, UnsupportedOperationException;

	public MediaCollection<MediaFragment<UMID>> getMediaFragments(UMID asset) throws MediaPortalException, UnsupportedOperationException;

	public long[] getFrameOffsets(ResourceName item, Timecode itemTimecode) throws MediaPortalException, UnsupportedOperationException;

	public long[] getFrameOffsets(UMID asset, Timecode itemTimecode) throws MediaPortalException, UnsupportedOperationException;

	/**
	 * The wildcard type lets callers read entries as MediaFormat but add nothing except null.
	 */
	public MediaFormatCollection<? extends MediaFormat> listMediaFormats() throws MediaPortalException;

    /**
     * Get a specific MediaFormat
     * @param mediaFormatName the name of a media format
     * @return the MediaFormat instance, null if not found
     */
	public MediaFormat getMediaFormat(String mediaFormatName) throws MediaPortalException;

    /**
     * Get a MediaFormat object for a media item
     * @param videoItem item to be used as a media format validation reference point
     * @return MediaFormat instance describing a subset of the bewildering parameters usually defining an item's format
     * @throws MediaPortalException - MPE base Exception
     * @throws UnsupportedOperationException - indicates the item is of an unknown media format
     */
	public MediaFormat getMediaFormatFor(ResourceName videoItem) throws MediaPortalException, UnsupportedOperationException;

    /**
     * Get a List of ViewingData for both an Item and its associated Asset
     * @param item either a Asset or Item resource name
     * @return List of ViewingData
     */
    public List<ViewingData> getViewingDataFor(ResourceName item);
    
}
