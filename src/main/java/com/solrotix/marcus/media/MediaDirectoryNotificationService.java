/*
 * Notification service for media directory events; its two constructors pass the sender interface
 * to the framework base class, and one of them also passes a naming context.
 */
package com.solrotix.marcus.media;

import com.solrotix.marcus.notification.framework.NotificationServiceFramework;

import javax.naming.Context;

public class MediaDirectoryNotificationService
	extends NotificationServiceFramework<MediaDirectoryNotificationSender, MediaDirectoryListener> {
    public MediaDirectoryNotificationService() throws Exception {
        super(MediaDirectoryNotificationSender.class);
    }

    public MediaDirectoryNotificationService(Context context) throws Exception {
        super(MediaDirectoryNotificationSender.class, context);
    }
}
