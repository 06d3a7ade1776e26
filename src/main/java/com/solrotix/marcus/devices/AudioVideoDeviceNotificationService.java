package com.solrotix.marcus.devices;

import com.solrotix.marcus.notification.framework.NotificationServiceFramework;

import javax.naming.Context;

/**
 * AudioVideoDeviceNotificationService
 */
public class AudioVideoDeviceNotificationService
    extends NotificationServiceFramework<AudioVideoDeviceNotificationSender,AudioVideoDeviceListener>
{
    /**
     * Constructor used to boot up service.  Use local context environment.
     * 
     * @throws Exception
     */
    public AudioVideoDeviceNotificationService()
        throws Exception
    {
        // Only the sender interface is passed; the listener type comes from the generic parameter.
        super(AudioVideoDeviceNotificationSender.class);
    }
    
    /**
     * Constructory used to boot up service. Use supplied JNDI naming context.
     * 
     * @param initialCtx
     * @throws Exception
     */
    public AudioVideoDeviceNotificationService(Context initialCtx)
        throws Exception
    {
        // Same as the default constructor, but uses the given JNDI context instead of the local
        // environment.
        super(AudioVideoDeviceNotificationSender.class,initialCtx);
    }

}
