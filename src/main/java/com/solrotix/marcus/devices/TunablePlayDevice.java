package com.solrotix.marcus.devices;

import java.util.Collection;

/**
 * A {@code PlayDevice} that supports operations to change available
 * RF frequencies that can be tuned.  This works in conjunction with the
 * {@code TunableAudioVideoDevice} device in which a device manages multiple
 * RF frequencies. 
 * 
 *
 */
public interface TunablePlayDevice<K>
		extends PlayDevice<K> {
	/**
	 * Returns a list of all available RF channels that are supported by this 
	 * tunable device
	 * @return	A collection of supported RF channels.
	 * @throws DeviceNotAcquiredException If the device has not been acquired or is in a state
	 * in which operations are not permitted for the client making the request.
	 * @throws AudioVideoDeviceException If an unexpected exception has occurred.
	 * @throws UnsupportedOperationException If the device does not support this operation.
	 */
	Collection<Float> listAvailableChannels()
			throws
				DeviceNotAcquiredException,
				AudioVideoDeviceException,
				UnsupportedOperationException;

	/**
	 * Tunes the device to the given RF channel.
	 * @param channel	RF channel to be tuned.
	 */
	void setCurrentChannel(float channel)
			throws
				DeviceNotAcquiredException,
				AudioVideoDeviceException,
				UnsupportedOperationException;
	/**
	 * Returns the RF channel the device is currently tuned to.
	 * @return	The current RF channel.
	 */
	float getCurrentChannel()
			throws
				DeviceNotAcquiredException,
				AudioVideoDeviceException,
				UnsupportedOperationException;
}
