package com.solrotix.marcus.example;

import com.solrotix.marcus.devices.AudioVideoDevice;

/** Management interface of the example's video server. */
public interface VideoServerMBean extends AudioVideoDevice
{
}
