/*
 * Holds the play-side state of one acquisition of the example video server: a loaded timeline, a
 * format, and flags for acquired and playing. It is created already acquired; release clears that
 * flag for good, after which every state method fails in check with DeviceNotAcquiredException and
 * VideoServer sees the server as free again. Loading, playing, stopping and releasing each send an
 * event through the sender given at construction, tagged with the server's resource name; the play
 * and stop events also carry the timeline's first medium and the host's reference time. Methods
 * that touch state are synchronized on the device.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender;
import com.solrotix.marcus.devices.DeviceNotAcquiredException;
import com.solrotix.marcus.devices.PlayStatus;
import com.solrotix.marcus.devices.RecordDevice;
import com.solrotix.marcus.devices.Timeline;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.TimecodeImpl;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;
import java.util.Collections;

import javax.management.ObjectName;

/**
 * The play device of the example's video server: keeps the Timeline it is given and reports
 * whether it plays. A plain stand-in for the device: nothing is played out. Loading, playing,
 * stopping and releasing are sent, as the video server's events, through its notification sender.
 */
public class VideoServerPlayDevice implements VideoServerPlayDeviceMBean
{
    private final ObjectName name;

    private final String caller;

    private final VideoServerHost host;

    /**
     * Starts true because a device exists only as the result of an acquisition; only release sets
     * it false.
     */
    private boolean acquired = true;

    private boolean playing;

    /**
     * Null means nothing is loaded; it drives the play-ready flag and the medium sent with events.
     */
    private Timeline timeline;

    private MediaFormat format;

    /**
     * The server's resource name, used in events, whereas name is this device's own MBean name.
     */
    private final ResourceName device;

    private final AudioVideoDeviceNotificationSender sender;

    /** @param sender the sender of the device's events; null sends none */
    public VideoServerPlayDevice(ObjectName name, String caller, VideoServerHost host, ResourceName device,
        AudioVideoDeviceNotificationSender sender)
    {
        this.name = name;
        this.caller = caller;
        this.host = host;
        this.device = device;
        this.sender = sender;
    }

    /** The first media of the timeline; null when none is loaded. */
    private MediaPointer<ResourceName> media()
    {
        // A null timeline and a timeline with no media both give null, so play and stop events may
        // carry no medium.
        return timeline == null || timeline.listMedia().isEmpty() ? null : timeline.listMedia().get(0);
    }

    String getCaller()
    {
        return caller;
    }

    synchronized boolean isAcquired()
    {
        return acquired;
    }

    private void check() throws DeviceNotAcquiredException
    {
        if (!acquired)
        {
            throw new DeviceNotAcquiredException(name + " has been released.");
        }
    }

    public boolean isTunable()
    {
        return false;
    }

    public String getName()
    {
        // For an object name ending in name=vs1 this returns vs1; the short and full display names
        // are built from it.
        return name.getKeyProperty("name");
    }

    public synchronized void play() throws DeviceNotAcquiredException
    {
        check();
        // Playing with nothing loaded leaves playing false, yet the playing event is still sent.
        playing = timeline != null;
        if (sender != null)
        {
            sender.sendMediaPlaying(device, media(), host.getReferenceTime());
        }
    }

    public synchronized void stopPlaying() throws DeviceNotAcquiredException
    {
        check();
        // The stopped event is sent even when the device was not playing.
        playing = false;
        if (sender != null)
        {
            sender.sendMediaStopped(device, media(), host.getReferenceTime());
        }
    }

    public void jump(Timecode timecode)
    {
        throw new UnsupportedOperationException("The video server does not jump.");
    }

    public boolean isJumpSupported()
    {
        return false;
    }

    public void shuttle(float speed)
    {
        throw new UnsupportedOperationException("The video server does not shuttle.");
    }

    public float getMinimumShuttleSpeed()
    {
        // Both shuttle limits are 1 while shuttle itself is unsupported.
        return 1;
    }

    public float getMaximumShuttleSpeed()
    {
        return 1;
    }

    public boolean isShuttleSupported()
    {
        return false;
    }

    public synchronized void loadTimeline(Timeline timeline) throws DeviceNotAcquiredException
    {
        check();
        // Replaces any earlier timeline; the playing flag is left as it was.
        this.timeline = timeline;
        if (sender != null)
        {
            sender.sendMediaLoaded(device, timeline);
        }
    }

    public synchronized Timeline getLoadedTimeline() throws DeviceNotAcquiredException
    {
        check();
        return timeline;
    }

    public synchronized void clearTimeline() throws DeviceNotAcquiredException
    {
        check();
        // Unlike loading, clearing sends no event.
        timeline = null;
        playing = false;
    }

    public synchronized void setFormat(MediaFormat format) throws DeviceNotAcquiredException
    {
        check();
        this.format = format;
    }

    public boolean isMediaLoadSupported()
    {
        return true;
    }

    public boolean isMediaFragmentLoadSupported()
    {
        return false;
    }

    public boolean isMultipleMediaLoadSupported()
    {
        return true;
    }

    public boolean isStartOutputTimecodeSupported()
    {
        return false;
    }

    public boolean areInstructionsSupported()
    {
        return true;
    }

    /** The flags tell whether it plays and whether a timeline is ready; the times are the host's. */
    public synchronized PlayStatus getPlayStatus() throws DeviceNotAcquiredException
    {
        check();
        // Playing with a timeline gives FLAG_PLAYING | FLAG_PLAY_READY, loaded but stopped gives
        // FLAG_PLAY_READY alone, and with nothing loaded the flags are 0.
        long flags = (playing ? PlayStatus.FLAG_PLAYING : 0) | (timeline != null ? PlayStatus.FLAG_PLAY_READY : 0);
        Timecode now = host.getReferenceTime();
        // One host time fills all three time arguments, the integer argument is 1 while playing
        // and 0 otherwise, and the two trailing timecodes are built fresh on each call.
        return new PlayStatus(now, now, flags, playing ? 1 : 0, 0, now, new TimecodeImpl(25, false, 0L), new TimecodeImpl(25, false, 0L));
    }

    public synchronized void reset() throws DeviceNotAcquiredException
    {
        // Reset is exactly clearTimeline, so the format set earlier is kept.
        clearTimeline();
    }

    public synchronized void release() throws DeviceNotAcquiredException
    {
        // Checking first makes a second release throw DeviceNotAcquiredException and send no
        // second released event.
        check();
        // From here on, VideoServer.isAcquired returns false and a new play device can be
        // acquired.
        acquired = false;
        playing = false;
        if (sender != null)
        {
            sender.sendReleased(device);
        }
    }

    public synchronized MediaFormat getFormat() throws DeviceNotAcquiredException
    {
        check();
        return format;
    }

    public Collection<MediaFormat> listSupportedPlayFormats()
    {
        return Collections.emptyList();
    }

    public boolean isRecordSupported()
    {
        return false;
    }

    public RecordDevice<ObjectName> switchToRecordMode()
    {
        throw new UnsupportedOperationException("The video server only plays.");
    }

    public ResourceName getResourceName()
    {
        // This device has no resource name; getObjectKey, the MBean name, identifies it instead.
        return null;
    }

    public String getShortDisplayName()
    {
        return getName();
    }

    public String getDisplayName()
    {
        return "Play device " + getName();
    }

    public int getType()
    {
        return ResourceName.TYPE_AUDIO_VIDEO_DEVICE;
    }

    public ObjectName getObjectKey()
    {
        return name;
    }
}
