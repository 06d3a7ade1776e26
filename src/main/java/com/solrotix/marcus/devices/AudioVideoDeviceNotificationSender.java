package com.solrotix.marcus.devices;

import com.solrotix.marcus.apt.notification.processor.SendMethod;
import com.solrotix.marcus.apt.notification.processor.SendType;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.Timecode;

/**
 * AudioVideoDeviceNotificationSender
 */
@SendType(exclusive = false, listenerName = "AudioVideoDeviceListener", serviceName = "AudioVideoDeviceNotificationService")
public interface AudioVideoDeviceNotificationSender
{

    /**
     * Send audio video device reset command
     *
     * @param device resource name of device to reset
     */
    @SendMethod
    public void sendReset( ResourceName device );


    /**
     * Send audio video device release transaction
     *
     * @param device resource name of device to release
     */
    @SendMethod
    public void sendReleased( ResourceName device );


    /**
     * Send audio video device acquired
     *
     * @param device resource name of device to acquired
     * @param caller name of caller
     */
    @SendMethod
    public void sendAcquired( ResourceName device, String caller );


    /**
     * Send record status notification
     *
     * @param device resource name of device
     * @param status RecordStatus instance sent
     */
    @SendMethod
    public void sendRecordStatus( ResourceName device, RecordStatus status );


    /**
     * Send play status notification
     *
     * @param device resource name of device
     * @param status PlayStatus instance sent
     */
    @SendMethod
    public void sendPlayStatus( ResourceName device, PlayStatus status );


    /**
     * Send media loaded notification
     *
     * @param device resource name of device
     * @param timeline the timeline of loaded media
     */
    @SendMethod
    public void sendMediaLoaded( ResourceName device, Timeline timeline );


    /**
     * Send media playing notification.
     * Only notified on change in media being played or if media sent is different from last played media.
     * A null media pointer may be sent if no media is being played.
     *
     * @param device resource name of device
     * @param media pointer to media sent
     * @param referenceTime output device reference time
     */
    @SendMethod
    public void sendMediaPlaying( ResourceName device, MediaPointer<ResourceName> media, Timecode referenceTime );


    /**
     * Send media stopped notification.
     *
     * @param device resource name of device
     * @param media pointer to media sent
     * @param referenceTime output device reference time
     */
    @SendMethod
    public void sendMediaStopped( ResourceName device, MediaPointer<ResourceName> media, Timecode referenceTime );

}
