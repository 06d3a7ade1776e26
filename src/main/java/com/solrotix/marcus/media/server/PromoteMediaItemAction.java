package com.solrotix.marcus.media.server;

import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaItem;

/**
 * Event for turning the created media item into an MediaAsset.
 */
public interface PromoteMediaItemAction
{
    /**
     * A media item is being promoted to MAM as an MediaAsset
     * @param mediaItem
     * @param mediaAsset
     */
    void onPromote(MediaItem mediaItem, MediaAsset mediaAsset);
}
