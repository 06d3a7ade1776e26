package com.solrotix.marcus.media;

import com.solrotix.marcus.apt.notification.processor.SendMethod;
import com.solrotix.marcus.apt.notification.processor.SendType;

/**
 * Contains dynamically generated send methods with the same names and signatures as methods in their listener.
 * Each send method loops through all valid listeners in its service and calls the method on each one
 *
 */
@SendType(exclusive = false, listenerName = "MediaDirectoryListener", serviceName = "MediaDirectoryNotificationService")
public interface MediaDirectoryNotificationSender {
	@SendMethod
	void sendMediaItemCreated(MediaItem object);

	@SendMethod
	void sendMediaAssetCreated(MediaAsset object);

	@SendMethod
	void sendMediaItemModified(MediaItem object);

	@SendMethod
	void sendMediaAssetModified(MediaAsset object);

	@SendMethod
	void sendMediaItemDeleted(MediaItem object);

	@SendMethod
	void sendMediaAssetDeleted(MediaAsset object);
}
