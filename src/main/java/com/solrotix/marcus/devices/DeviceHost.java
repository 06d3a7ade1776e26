package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.media.Timecode;

/**
 * Host of devices, providing a reference time.
 */
public interface DeviceHost
    extends ResourceReference

{
    /**
     * Gets the most current host reference time.
     *
     * @return current host reference time
     */
    Timecode getReferenceTime();

}
