/*
 * Models one play-only audio/video device whose acquired state lives in the play device it hands
 * out. acquirePlayDevice builds a VideoServerPlayDevice, registers it with the MBean server under
 * a name derived from the resource name, and announces the acquisition through a sender read from
 * the notification service MBean. The server counts as acquired only while it holds a play device
 * whose own flag is still set, so releasing that device frees the server without any call back
 * into this class. Methods that read or replace playDevice synchronize on the server. close
 * removes the play device's MBean, and the record operations throw.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.devices.AudioVideoDeviceException;
import com.solrotix.marcus.devices.AudioVideoDeviceNotificationSender;
import com.solrotix.marcus.devices.DeviceUnavailableException;
import com.solrotix.marcus.devices.PlayDevice;
import com.solrotix.marcus.devices.RecordDevice;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.format.MediaFormat;

import java.util.Collection;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Example audio/video device: a plain stand-in for a video server that plays. Acquiring it
 * registers its play device as an MBean of its own, which keeps the Timeline it is given. The
 * device's events go through the Sender of the device notification service.
 */
public class VideoServer implements VideoServerMBean
{
    private final ResourceName name;

    private final VideoServerHost host;

    private final MBeanServer server;

    /**
     * The latest play device handed out; it stays set after release, which is why isAcquired also
     * asks the device itself.
     */
    private VideoServerPlayDevice playDevice;

    /** The notification service whose Sender the device's events go through. */
    static final String NOTIFICATION_SERVICE_NAME = "marcus:service=AudioVideoDeviceNotification";

    public VideoServer(ResourceName name, VideoServerHost host, MBeanServer server)
    {
        this.name = name;
        this.host = host;
        this.server = server;
    }

    public boolean isTunable()
    {
        return false;
    }

    public synchronized boolean isAcquired()
    {
        // A released device keeps its reference here but reports false, so the next
        // acquirePlayDevice can go ahead.
        return playDevice != null && playDevice.isAcquired();
    }

    public synchronized Mode getMode() throws DeviceUnavailableException
    {
        return isAcquired() ? Mode.PLAY : Mode.UNACQUIRED;
    }

    public synchronized PlayDevice<?> acquirePlayDevice(String caller, MediaFormat[] preferredFormats)
        throws DeviceUnavailableException, UnsupportedOperationException, AudioVideoDeviceException
    {
        if (isAcquired())
        {
            // Thrown before the try block, so the caller receives this DeviceUnavailableException
            // as is rather than wrapped in AudioVideoDeviceException.
            throw new DeviceUnavailableException(name + " is acquired by " + playDevice.getCaller() + ".");
        }
        try
        {
            // With provider name p and "name" key property n, the object name becomes
            // p:type=PlayDevice,name=n, so each server has one fixed play device name that every
            // acquisition reuses.
            ObjectName playName = new ObjectName(name.getProviderName() + ":type=PlayDevice,name=" + name.getKeyProperty("name"));
            AudioVideoDeviceNotificationSender sender = sender();
            playDevice = new VideoServerPlayDevice(playName, caller, host, name, sender);
            // If an earlier acquisition's MBean is still under this name (close was not called),
            // it is unregistered and the new device takes its place.
            if (!server.isRegistered(playName))
            {
                server.registerMBean(playDevice, playName);
            }
            else
            {
                server.unregisterMBean(playName);
                server.registerMBean(playDevice, playName);
            }
            // Without the notification service no event is sent, but the acquisition still
            // succeeds.
            if (sender != null)
            {
                sender.sendAcquired(name, caller);
            }
            return playDevice;
        }
        catch (Exception e)
        {
            // Any failure here, such as a malformed object name or a registration error, reaches
            // the caller as AudioVideoDeviceException carrying the cause's message.
            throw new AudioVideoDeviceException(e.getMessage(), e);
        }
    }

    /** The sender of the device notification service; null when it is not there. */
    private AudioVideoDeviceNotificationSender sender()
    {
        try
        {
            // The sender is read afresh on each acquisition as the "Sender" attribute of the
            // notification service MBean, so a service started later is used from the next
            // acquisition on.
            return (AudioVideoDeviceNotificationSender) server.getAttribute(new ObjectName(NOTIFICATION_SERVICE_NAME), "Sender");
        }
        catch (Exception e)
        {
            // A missing service or any other failure yields null, which callers treat as "send no
            // events".
            return null;
        }
    }

    /** Removes the play device's MBean. */
    synchronized void close() throws Exception
    {
        // Does nothing before the first acquisition; the playDevice field and its acquired flag
        // are left untouched.
        if (playDevice != null && server.isRegistered(playDevice.getObjectKey()))
        {
            server.unregisterMBean(playDevice.getObjectKey());
        }
    }

    public synchronized PlayDevice<?> getAcquirePlayDevice() throws DeviceUnavailableException
    {
        // Returns null both before the first acquisition and after the device has been released.
        return isAcquired() ? playDevice : null;
    }

    public RecordDevice<?> acquireRecordDevice(String caller, MediaFormat[] preferredFormats)
    {
        throw new UnsupportedOperationException("The video server only plays.");
    }

    public RecordDevice<?> getAcquiredRecordDevice()
    {
        throw new UnsupportedOperationException("The video server only plays.");
    }

    public boolean isPlaySupported()
    {
        return true;
    }

    public boolean isRecordSupported()
    {
        return false;
    }

    public Collection<MediaFormat> listSupportedFormats()
    {
        return Collections.emptyList();
    }

    public Collection<MediaFormat> listSupportedPlayFormats()
    {
        return Collections.emptyList();
    }

    public Collection<MediaFormat> listSupportedRecordFormats()
    {
        return Collections.emptyList();
    }

    public Timecode getReferenceTime()
    {
        // The reference time comes from the host, so the server and its play device share one
        // clock.
        return host.getReferenceTime();
    }

    public ResourceName getResourceName()
    {
        return name;
    }

    public ResourceName getObjectKey()
    {
        // The object key is the resource name itself, not an ObjectName as for the play device.
        return name;
    }

    public String getShortDisplayName()
    {
        return name.getDisplayName();
    }

    public String getDisplayName()
    {
        return "Video server " + name.getDisplayName();
    }

    public int getType()
    {
        return ResourceName.TYPE_AUDIO_VIDEO_DEVICE;
    }
}
