package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.Timecode;

/**
 * AudioVideoDeviceListener
 */
public interface AudioVideoDeviceListener
{
    /**
     * Receive audio video device reset command
     *
     * @param device resource name of device to reset
     */
    public void receiveReset( ResourceName device );


    /**
     * Receive audio video device release transaction
     *
     * @param device resource name of device to release
     */
    public void receiveReleased( ResourceName device );


    /**
     * Received audio video device acquired
     *
     * @param device resource name of device to acquired
     * @param caller name of caller
     */
    public void receiveAcquired( ResourceName device, String caller );


    /**
     * Received record status notification
     *
     * @param device resource name of device
     * @param status RecordStatus instance receied
     */
    public void receiveRecordStatus( ResourceName device, RecordStatus status );


    /**
     * Received play status notification
     *
     * @param device resource name of device
     * @param status PlayStatus instance received
     */
    public void receivePlayStatus( ResourceName device, PlayStatus status );


    /**
     * Received media loaded notification
     *
     * @param device resource name of device
     * @param timeline the timeline of loaded media
     */
    public void receiveMediaLoaded( ResourceName device, Timeline timeline );


    /**
     * Received media playing notification.
     * Only notified on change in media being played or if media received is different from last played media.
     * A null media pointer maybe received if no media is being played.
     *
     * @param device resource name of device
     * @param media pointer to media received
     * @param referenceTime output device reference time
     */
    public void receiveMediaPlaying( ResourceName device, MediaPointer<ResourceName> media, Timecode referenceTime );


    /**
     * Received media stopped notification.
     *
     * @param device resource name of device
     * @param media pointer to media received
     * @param referenceTime output device reference time
     */
    public void receiveMediaStopped( ResourceName device, MediaPointer<ResourceName> media, Timecode referenceTime );
}
