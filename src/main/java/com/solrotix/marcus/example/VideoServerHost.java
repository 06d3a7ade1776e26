/*
 * Represents the machine behind the example video server as a device host known by its resource
 * name. Its one behaviour is the reference time, which VideoServer and its play device read for
 * status and events.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.TimecodeImpl;

import java.util.Date;

/**
 * Example device host: a plain stand-in for the machine of a video server; it knows the time.
 */
public class VideoServerHost implements VideoServerHostMBean
{
    private final ResourceName name;

    public VideoServerHost(ResourceName name)
    {
        this.name = name;
    }

    public Timecode getReferenceTime()
    {
        // A new timecode is built and set from the system clock on every call, so no two callers
        // share a returned object.
        TimecodeImpl now = new TimecodeImpl(25);
        now.setTime(new Date());
        return now;
    }

    public ResourceName getResourceName()
    {
        return name;
    }

    public ResourceName getObjectKey()
    {
        return name;
    }

    public String getShortDisplayName()
    {
        return name.getDisplayName();
    }

    public String getDisplayName()
    {
        return "Video server host " + name.getDisplayName();
    }

    public int getType()
    {
        return ResourceName.TYPE_DEVICE_HOST;
    }
}
