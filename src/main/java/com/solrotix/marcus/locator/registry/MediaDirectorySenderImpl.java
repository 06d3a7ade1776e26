/*
 * Receives creation, deletion and modification notices for media assets and items. All of them are
 * ignored except asset creation, which writes one line to standard output.
 */
package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaDirectoryNotificationSender;
import com.solrotix.marcus.media.MediaItem;

public class MediaDirectorySenderImpl
    implements MediaDirectoryNotificationSender
{
    public void sendMediaAssetCreated(MediaAsset asset) {
System.out.println("DANA");
    }

    public void sendMediaAssetDeleted(MediaAsset asset) {
    }

    public void sendMediaAssetModified(MediaAsset asset) {
    }

    public void sendMediaItemCreated(MediaItem item) {
    }

    public void sendMediaItemDeleted(MediaItem item) {
    }

    public void sendMediaItemModified(MediaItem item) {
    }
}
