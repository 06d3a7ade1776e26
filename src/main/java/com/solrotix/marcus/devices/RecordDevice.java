package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.LocatorEntry;
import com.solrotix.marcus.locator.Referenceable;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;
import java.util.List;

/**
 * {@link RecordDevice} represents an addressable device capable of recording audio and video signals
 *
 * @param <K> opbject key type of owning container
 */
public interface RecordDevice<K>
    extends LocatorEntry, Referenceable<K>
{
    /**
     * Determines whether this device has fine grain tuning frame accurrracy.
     *
     * @return whether this device has true frame accurate tuning
     */
    boolean isTunable();


    /**
     * Gets the name of the device
     *
     * @return the name of this record device
     */
    String getName();


    /**
     * Starts the device recording.
     */
    void record()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Stops the devices from recording.
     */
    void stopRecording()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * If the device support immediately record start recording for an instruction
     *
     * @return true if device supports recording an instruction immediately
     */
    boolean isRestartSupported();


    /**
     * Jumps record device to new position in timeline and begins recording
     *
     * @param timecode Position in timeline to jump to
     */
    void jump( Timecode timecode )
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Determines whether device supports jump operations.
     *
     * @return true of jump supported, false otherwise
     */
    boolean isJumpSupported();


    /**
     * Starts device playing at speed described.
     *
     * @param speed recording speed of device to apply
     */
    void shuttle( float speed )
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Gets the minimum rate of speed in which to shuttle device.
     *
     * @return minimum rate of shuttle in which the device can be set
     */
    float getMinimumShuttleSpeed();


    /**
     * Gets the maximum rate of speed in which to shuttle device.
     *
     * @return max rate of shuttle in which the device can be set
     */
    float getMaximumShuttleSpeed();


    /**
     * Inqueries whether device supports shuttle operations.
     *
     * @return true if device supports shuttle operations
     */
    boolean isShuttleSupported();


    /**
     * Sets the format mode of the record device.  This will affect the collection of MaterialTypes that can be recorded
     * to
     *
     * @param format MediaFormat to set device to
     */
    void setFormat( MediaFormat format )
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Allocates device to allocate bytes for devices for recording.
     *
     * @param duration duration of available space for recording
     *
     * @return true if allocation was successful
     */
    boolean allocateSpace( Timecode duration )
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Gets the media files that were recording the record string of recorded media files from record device
     *
     * @return media stored
     */
    List<MediaPointer<ResourceName>> getRecordedMedia( Timecode startTime, Timecode endTime )
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Gets the current record status of device.
     *
     * @return device status of recording.
     */
    RecordStatus getRecordStatus()
        throws DeviceNotAcquiredException, DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Resets a record devices to it default state.
     */
    void reset()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Releases device for other to use.
     */
    void release()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Gets the media format used by volume container.  This will show the format of recorded media that volume can
     * hold.
     *
     * @return MediaFormat of recorded.
     */
    MediaFormat getFormat()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Obtains a list of possible media formats this page type can record.
     *
     * @return List of supported Material instances.
     */
    Collection<MediaFormat> listSupportedRecordFormats();


    /**
     * Inqueries whether record device supports playout operations.
     *
     * @return true if record device supports playback of recorded material.
     */
    boolean isPlaySupported();


    /**
     * Switches record device to a play device.
     * <p/>
     * Only valid when added to a play device container.
     */
    PlayDevice<K> switchToPlayMode()
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;

    /**
     * Instructions that a Record device can take to state changes.
     */
    public enum RECORD_INSTRUCTION
    {
        /**
         * Indicates instructions that allows play device to play at given time.
         */
        PLAY_AT,
        /**
         * Indicates instructions that stops record at given time
         */
        STOP_AT
    }

}
