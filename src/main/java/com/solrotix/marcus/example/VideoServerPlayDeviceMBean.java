package com.solrotix.marcus.example;

import com.solrotix.marcus.devices.PlayDevice;

import javax.management.ObjectName;

/** Management interface of the play device of the example's video server. */
public interface VideoServerPlayDeviceMBean extends PlayDevice<ObjectName>
{
}
