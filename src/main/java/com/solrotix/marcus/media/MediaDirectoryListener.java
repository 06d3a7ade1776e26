/*
 * Callback contract for changes in the media directory, with one method each for an item or an
 * asset being created, modified or deleted.
 */
package com.solrotix.marcus.media;

public interface MediaDirectoryListener {
	public void receiveMediaItemCreated(MediaItem object);

	public void receiveMediaAssetCreated(MediaAsset object);

	public void receiveMediaItemModified(MediaItem object);

	public void receiveMediaAssetModified(MediaAsset object);

	public void receiveMediaItemDeleted(MediaItem object);

	public void receiveMediaAssetDeleted(MediaAsset object);
}
