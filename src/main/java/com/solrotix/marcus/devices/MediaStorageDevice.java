package com.solrotix.marcus.devices;

import com.solrotix.marcus.locator.ResourceReference;

/**
 * Information describing storage volume device.
 */
public interface MediaStorageDevice
    extends ResourceReference
{
    /**
     * Gets the size of the storage volume device in bytes.
     *
     * @return storage device capacity in bytes
     */
    long getCapacity();


    /**
     * Gets the current size of free space in storage volume device in bytes.
     *
     * @return free space in storage volume device in bytes
     */
    long getFreeSpace();
}
