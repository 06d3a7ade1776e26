package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.LocatorEntry;
import com.solrotix.marcus.locator.Referenceable;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;

/**
 * The {@linkplain PlayDevice} interface represents an addressable device capable of
 * playing an audio and video signals.
 * <p/>
 * A play device can be operated in one of two general ways:
 * <ol>
 * <li><b>
 * Online mode
 * </b>
 * In this mode, signals from the device will be sent to some external entity for
 * further consumption and control.  For example, the user wants the AVDevice to play its signals
 * to a VideoServer device and optionally control could be done via 9-pin, RS232, etc.
 * </li>
 * <p/>
 * <li><b>
 * Offline mode
 * </b>
 * For this mode, the user does not plan to use the AVDevices' audio and video signals, and it has
 * strictly an AVDevices' internal composition playback.  An example of this would be using the
 * AVDevice's playback mode to support Live recording.
 * </li>
 * </ol>
 *
 * @param <K> opbject key type of owning container
 */
public interface PlayDevice<K>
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
     * @return the name of this play device
     */
    String getName();


    /**
     * Start or continue playing for device.
     */
    void play()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Stops playing devices.
     */
    void stopPlaying()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Jumps play device to new position in timeline and begins playing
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
     * @param speed playing speed of device to apply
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
     * Loads a timeline into device.
     * Adds a timeline and playlabel into playout device.
     * Timeline is decomposed into it individual components and individual timeline entries.
     * The entries are then queued into the device.
     *
     * @param timeline The timeline to be queued
     */
    void loadTimeline( Timeline timeline )
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Gets current timeline loaded into device.
     * Timeline is built from individual device components and individual timeline entries queued.
     *
     * @return timeline loaded into device.
     */
    Timeline getLoadedTimeline()
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Clears all previously loaded timelines from device
     * If play element is telecine timecode source, timecode must also be reset to zero.
     */
    void clearTimeline()
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Sets the format mode of the play device.  This will affect the collection of MaterialTypes that be loaded to the
     * PlayDevice
     *
     * @param format MediaFormat of play device
     */
    void setFormat( MediaFormat format )
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;


    /**
     * Determines whether this device supports messaging to load a media file.
     *
     * @return true if device supports loading of media to device
     */
    boolean isMediaLoadSupported();


    /**
     * Determines whether this device supports the loading of secondary media to be loaded in one frame.
     *
     * @return true if supported.  Media must be loaded to loadMedia
     */
    boolean isMediaFragmentLoadSupported();


    /**
     * Determines whether device allow loading more than one primary media to be loaded.
     *
     * @return true if device allow loading more than one primary media to be loaded
     */
    boolean isMultipleMediaLoadSupported();


    /**
     * Determines whether device supports supplying a start output source timecode.
     *
     * @return true if output of start timecode supported
     */
    boolean isStartOutputTimecodeSupported();


    /**
     * Determines whether devices supports instructions.
     * Instructions are communication command to devices that tell the device to start/stop during playback.
     *
     * @return true if device supports instructions
     */
    boolean areInstructionsSupported();


    /**
     * Gets the current play status of device.
     *
     * @return device status of playing.
     */
    PlayStatus getPlayStatus()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Resets a loading devices to it default state.
     */
    void reset()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Releases device for other to use.
     */
    void release()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Gets the current media format of the play device.
     *
     * @return MediaFormat of media loaded.
     */
    MediaFormat getFormat()
        throws DeviceNotAcquiredException, AudioVideoDeviceException;


    /**
     * Obtains a list of possible media formats this page type can play.
     *
     * @return List of supported MediaFormat instances.
     */
    Collection<MediaFormat> listSupportedPlayFormats();


    /**
     * Inqueries whether this play device is capable of switching to a record device
     *
     * @return true if play device can switch to a record device.
     */
    boolean isRecordSupported();


    /**
     * Switches play device to a record device.
     * <p/>
     * Only valid when added to a record device container.
     */
    RecordDevice<K> switchToRecordMode()
        throws DeviceNotAcquiredException, AudioVideoDeviceException, UnsupportedOperationException;
}
