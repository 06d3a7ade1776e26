/*
 * Implements the notification sender by only writing each call and its arguments to the debug log;
 * no listener is called and nothing is passed on. Every method builds its message from its
 * arguments' toString values, so null arguments show as "null". Output appears only when debug
 * logging is enabled for the logger's category.
 */
package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.Timecode;

import org.jboss.logging.Logger;

/**
 * AudioVideoDeviceNotificationSenderImpl
 */
public class AudioVideoDeviceNotificationSenderImpl
    implements AudioVideoDeviceNotificationSender
{
    /**
     * The logger is keyed on the interface class, not this implementation, so debug output appears
     * under the sender interface's category and is switched on through it.
     */
    private static Logger log = Logger.getLogger( AudioVideoDeviceNotificationSender.class );


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendAcquired(com.solrotix.marcus.locator.ResourceName,
     *      java.lang.String) */
    @Override
    public void sendAcquired( ResourceName device, String caller )
    {
        // The message string is built before log.debug checks the level, so each call pays for the
        // concatenation even with debug logging off.
        log.debug("sendAcquired("+ device +", \"" + caller + ")");
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendMediaLoaded(com.solrotix.marcus.locator.ResourceName,
     *      com.solrotix.marcus.devices.Timeline) */
    @Override
    public void sendMediaLoaded( ResourceName device, Timeline timeline )
    {
        log.debug("sendMediaLoaded("+ device +", " + timeline  + ")");
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendMediaPlaying(com.solrotix.marcus.locator.ResourceName,
     *      com.solrotix.marcus.media.MediaPointer, com.solrotix.marcus.media.Timecode) */
    @Override
    public void sendMediaPlaying( ResourceName device, MediaPointer<ResourceName> media, Timecode referenceTime )
    {
        // A null media pointer, which the interface allows when nothing is playing, is logged as
        // "null" by string concatenation.
        log.debug("sendMediaPlaying("+ device +", " + media  + ", " + referenceTime + ")");
        
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendMediaStopped(com.solrotix.marcus.locator.ResourceName,
     *      com.solrotix.marcus.media.MediaPointer, com.solrotix.marcus.media.Timecode) */
    @Override
    public void sendMediaStopped( ResourceName device, MediaPointer<ResourceName> media, Timecode referenceTime )
    {
        log.debug("sendMediaStopped("+ device +", " + media  + ", " + referenceTime + ")");
        
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendPlayStatus(com.solrotix.marcus.locator.ResourceName,
     *      com.solrotix.marcus.devices.PlayStatus) */
    @Override
    public void sendPlayStatus( ResourceName device, PlayStatus status )
    {
        // Relies on PlayStatus.toString, which lists every field of the status.
        log.debug("sendPlayStatus("+ device +", " + status  + ")");
        
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendRecordStatus(com.solrotix.marcus.locator.ResourceName,
     *      com.solrotix.marcus.devices.RecordStatus) */
    @Override
    public void sendRecordStatus( ResourceName device, RecordStatus status )
    {
        // RecordStatus is appended through its own toString.
        log.debug("sendRecordStatus("+ device +", " + status  + ")");
        
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendReleased(com.solrotix.marcus.locator.ResourceName) */
    @Override
    public void sendReleased( ResourceName device )
    {
        log.debug("sendReleased("+ device + ")");
        
    }


    /* (non-Javadoc)
     * @see com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender#sendReset(com.solrotix.marcus.locator.ResourceName) */
    @Override
    public void sendReset( ResourceName device )
    {
        // Logs only the device name; no reset is carried out here.
        log.debug("sendReset("+ device + ")");
        
    }

}
