package com.solrotix.marcus.example;

import com.solrotix.marcus.devices.DeviceHost;

/** Management interface of the example's video server host. */
public interface VideoServerHostMBean extends DeviceHost
{
}
