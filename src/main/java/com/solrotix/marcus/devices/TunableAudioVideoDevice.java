package com.solrotix.marcus.devices;

import com.solrotix.marcus.media.format.MediaFormat;

import java.io.Serializable;
import java.util.Collection;

/**
 * An {@code AudioVideoDevice} could house multiple RF tuners that aggregate to 
 * tune multiple channels.  This interface defines a tunable device that allows
 * for multiple RF channels.
 *
 */
public interface TunableAudioVideoDevice extends AudioVideoDevice {
	/**
	 * Checks if the channel is acquired by a client.
	 * @param	channel	RF channel to be checked for acquisition.
	 * @return	{@code true} if the channel is currently acquired, {@code false} 
	 * if the channel has not yet been acquired.
	 */
	boolean isAcquired(float channel);
	/**
	 * Acquires a {@code PlayDevice} by initializing the {@code Device} on a
	 * specified RF channel and input source.  In case a device needs to transport data while it
	 * is playing or recording multiple {@code MediaFormat}s can be acquired for
	 * a {@code PlayDevice} and a {@code RecordDevice}. Acquiring playback 
	 * multiple {@code MediaFormat} formats during playback could cause unexpected errors.
	 * @param channel RF channel to be tuned.
	 * @param src RF signal pin the {@see RFTuner} will demodulate.
	 * @param formats	Array of supported {@code MediaFormat} objects that are specified as parameter constraints.
	 * If null is passed it is assumed that no specific format constraints exist.
	 * @return an acquired {@code PlayDevice}
	 * @throws DeviceUnavailableException if the device is currently unavailable for 
	 * acquisition. 
	 * @throws UnsupportedOperationException if the {@code format} is not supported by the device.
	 * @throws AudioVideoDeviceException if any other issue arises while attempting to acquire
	 * the device.
	 */
	TunablePlayDevice<?> acquirePlayDevice(float channel, String src, MediaFormat[] formats)
			throws
				DeviceUnavailableException,
				UnsupportedOperationException,
				AudioVideoDeviceException;
	/**
	 * Gets the acquired {@code PlayDevice} for a specified RF channel.  Used to obtain a previously
	 * acquired {@code PlayDevice}.  If there is no previously acquired {@code PlayDevice} for 
	 * associated with a {@code MediaFormat} then this method will try and acquire a {@code PlayDevice}.
	 * @param channel	Channel to get the {@code PlayDevice}
	 * @return	The acquired {@code PlayDevice}
	 * @throws DeviceUnavailableException if the device is currently unavailable for 
	 * acquisition. 
	 * @throws UnsupportedOperationException if the {@code format} is not supported by the device.
	 * @throws AudioVideoDeviceException if any other issue arises while attempting to acquire
	 * the device.
	 */
	TunablePlayDevice<?> getAcquirePlayDevice(float channel)
			throws
				DeviceUnavailableException,
				UnsupportedOperationException,
				AudioVideoDeviceException;
	/**
	 * Acquires a {@code RecordDevice} by initializing the {@code Device} on a
	 * specified RF channel and input source.  In case a device needs to transport data while it
	 * is recording or playing multiple {@code MediaFormat}s can be acquired for
	 * a {@code RecordDevice} and a {@code PlayDevice}. Acquiring multiple recording
	 * multiple {@code MediaFormat} formats during playback could cause unexpected errors.
	 * @param channel RF channel to be tuned.
	 * @param src RF signal pin the {@see RFTuner} will demodulate. In case there are multiple 
	 * signal pins, this value specifies which one will be used to key the {@see RFTuner}. If
	 * this is null a default signal pin will be used to key the {@see RFTuner}.
	 * @param formats	Array of supported {@code MediaFormat} objects that are specified as parameter constraints.
	 * If null is passed it is assumed that no specific format constraints exist.
	 * @return an acquired {@code RecordDevice}
	 * @throws DeviceUnavailableException if the device is currently unavailable for 
	 * acquisition. 
	 * @throws UnsupportedOperationException if the {@code format} is not supported by the device.
	 * @throws AudioVideoDeviceException if any other issue arises while attempting to acquire
	 * the device.
	 */
	TunableRecordDevice<?> acquireRecordDevice(float channel, String src, MediaFormat[] formats)
			throws
				DeviceUnavailableException,
				UnsupportedOperationException,
				AudioVideoDeviceException;
	/**
	 * Gets the acquired {@code RecordDevice} for a specified RF channel.  Used to obtain a previously
	 * acquired {@code RecordDevice}.  If there is no previously acquired {@code RecordDevice} for 
	 * associated with a {@code MediaFormat} then this method will try and acquire a {@code RecordDevice}.
	 * @param channel	Channel to get the {@code RecordDevice}
	 * @return	The acquired {@code RecordDevice}
	 * @throws DeviceUnavailableException if the device is currently unavailable for 
	 * acquisition. 
	 * @throws UnsupportedOperationException if the {@code format} is not supported by the device.
	 * @throws AudioVideoDeviceException if any other issue arises while attempting to acquire
	 * the device.
	 */
	TunableRecordDevice<?> getAcquiredRecordDevice(float channel)
			throws
				DeviceUnavailableException,
				UnsupportedOperationException,
				AudioVideoDeviceException;
	/**
	 * Returns a collection of acquired RF channels.
	 * @return	A collection of acquired channel and input pair
	 * @throws DeviceNotAcquiredException if the device has yet to be acquired.
	 * @throws AudioVideoDeviceException If any other exception occurs retrieving the
	 * acquired channels.
	 * @throws UnsupportedOperationException If the device does not support method.
	 */
	Collection<ChannelInformation> listAcquiredChannels()
			throws 
				DeviceNotAcquiredException,
				AudioVideoDeviceException,
				UnsupportedOperationException;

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
	 * Describes an RF channel and pin pair.
	 *
	 */
	public class ChannelInformation implements Serializable
	{
		/**
		 * Serialization id
		 */
		private static final long serialVersionUID = 200812051215L;

		/**
		 * As a member of an interface, this class is implicitly public and static, so it can be
		 * created without any device instance.
		 */
		private float channel;
		/**
		 * The pin name is stored as given; it is not checked, so it may be null.
		 */
		private String name;

		/**
		 *
		 * @param channel	The channel tuned.
		 * @param name	The pin name associated with the channel.
		 */
		public ChannelInformation(float channel, String name)
		{
			// No setters exist, so channel and name are fixed once the object is constructed.
			this.channel = channel;
			this.name = name;
		}

		/**
		 * Get the channel
		 * @return	The channel tuned
		 */
		public float getChannel()
		{
			// This is the same float channel value that isAcquired and the acquire methods take.
			return channel;
		}

		/**
		 * The pin name associated with the channel tuned.
		 * @return	The pin name.
		 */
		public String getName()
		{
			return name;
		}
	}
}
