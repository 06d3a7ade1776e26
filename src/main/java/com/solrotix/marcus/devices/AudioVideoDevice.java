package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;

/**
 * Play and record handles come from acquiring the device with a caller name and preferred formats.
 * The mode reported by getMode follows from the last acquisition.
 */
public interface AudioVideoDevice
    extends ResourceReference
{

    /**
     * Operation mode
     */
    public enum Mode
    {

        /**
         * Indicates that device is unacquired. Device acquisition must be reset before mode changed.
         */
        UNACQUIRED,

        /**
         * Indicates device mode set to play.
         */
        PLAY,

        /**
         * Indicates device mode set to record.
         */
        RECORD
    }


    /**
     * Inqueries whether this device is capable of frame accurate tuning.
     *
     * @return true of device is audio/video tunable
     */
    boolean isTunable();


    /**
     * Inqueries whether this device has been acquired.
     *
     * @return true if device is acquired
     */
    boolean isAcquired();


    /**
     * Current operation mode
     *
     * @return current operation mode
     *
     * @throws DeviceUnavailableException is issued if device has not yet been acquired
     */
    Mode getMode() throws DeviceUnavailableException;


    /**
     * Acquires and switches audio/video storage device into play mode.
     *
     * @return Acquired play device
     *
     * @throws DeviceUnavailableException       is issued if device is being used for another function
     * @throws UnsupportedOperationException    if this device does not support play operations
     * @throws AudioVideoDeviceException is issued if device operation is corrupted
     */
    PlayDevice<?> acquirePlayDevice( String caller, MediaFormat[] preferredFormats )
        throws DeviceUnavailableException, UnsupportedOperationException, AudioVideoDeviceException;


    /**
     * Counterpart of acquirePlayDevice that takes no caller or formats. It declares the same
     * exceptions, including UnsupportedOperationException for devices without play support.
     */
    PlayDevice<?> getAcquirePlayDevice()
        throws DeviceUnavailableException, UnsupportedOperationException, AudioVideoDeviceException;


    /**
     * Acquires and switches audio/video storage device into record mode.
     *
     * @return Acquired record device
     *
     * @throws DeviceUnavailableException       is issued if device is being used for another function
     * @throws UnsupportedOperationException    if this device does not support record operations
     * @throws AudioVideoDeviceException is issued if device operation is corrupted.
     */
    RecordDevice<?> acquireRecordDevice( String caller, MediaFormat[] preferredFormats )
        throws DeviceUnavailableException, UnsupportedOperationException, AudioVideoDeviceException;


    /**
     * Counterpart of acquireRecordDevice that takes no caller or formats. It declares the same
     * exceptions, including UnsupportedOperationException for devices without record support.
     */
    RecordDevice<?> getAcquiredRecordDevice()
        throws DeviceUnavailableException, UnsupportedOperationException, AudioVideoDeviceException;


    /**
     * Indicates whether this AudioVideoDevice supports playback operations living in PlayDevice instance when acquired.
     *
     * @return true if play operations supported.
     */
    boolean isPlaySupported();


    /**
     * Indicates whether this AudioVideoDevice supports record operations living in RecordDevice instance when acquired.
     *
     * @return true if record operations supported.
     */
    boolean isRecordSupported();


    /**
     * Gets a listing of all supported formats for either record or play.
     *
     * @return a list of all method supported formats
     */
    Collection<MediaFormat> listSupportedFormats()
        throws DeviceUnavailableException;


    /**
     * Gets a listing of all supported formats for play.
     *
     * @return a list of play supported formats
     */
    Collection<MediaFormat> listSupportedPlayFormats()
        throws DeviceUnavailableException;


    /**
     * Gets a listing of all supported formats for record.
     *
     * @return a list of record supported formats
     */
    Collection<MediaFormat> listSupportedRecordFormats()
        throws DeviceUnavailableException;


    /**
     * Gets the current timecode for the device reference time
     *
     * @return Daily reference timecode
     */
    Timecode getReferenceTime();
}
