package com.solrotix.marcus.devices;

import com.solrotix.marcus.media.Timecode;

import java.io.Serializable;

/**
 * A record status is the status at a point in time of any record operation.
 *
 */
public class RecordStatus implements Serializable
{

	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 200811201356L;

	/**
	 * Bit mask representing the record status is the
	 * device is currently recording
	 */
	public static final long FLAG_RECORDING = 0x1;

	/**
	 * Bit mask representing the device is waiting
	 * for input from a connected source.
	 */
	public static final long FLAG_READY_TO_RECORD = 0x2;

	/**
	 * Bit mask representing the input provided did not
	 * meet the required format by the device or no valid
	 * input was provided
	 */
	public static final long FLAG_INVALID_INPUT = 0x4;

	/**
	 * Reference time and device time are a pair: deviceTime is the device's clock reading at the
	 * moment referenceTime names.
	 */
	private Timecode referenceTime;
	private Timecode deviceTime;
	/**
	 * Any combination of the FLAG_* bits may be set, so test each bit with a mask, for example
	 * (flags & FLAG_RECORDING) != 0.
	 */
	private long flags;
	private long recordableFrames;
	private long currentFrame;

	/**
	 *
	 * @param referenceTime	Reference time at the point in time in which the status is valid.
	 * @param deviceTime		Device time that corresponds to the reference time
	 * @param flags				Describes the current status of the device (recording, ready
	 * 									to record, invalid input)
	 * @param recordableFrames	Specifies how many frames can be allocated to record the next item
	 * @param currentFrame		The frame that is next in line to be recorded.  If the record operation
	 * 									is in progress this represents the frame that is being recorded.
	 */
	public RecordStatus(Timecode referenceTime, Timecode deviceTime, long flags, long recordableFrames, long currentFrame)
	{
		// Values are stored as given, with no range or null checks, and the timecodes are kept by
		// reference.
		this.referenceTime = referenceTime;
		this.deviceTime = deviceTime;
		this.flags = flags;
		this.recordableFrames = recordableFrames;
		this.currentFrame = currentFrame;
	}

	/**
	 * Returns the reference time at the point in time in which the status is valid.
	 * @return	Reference time at which the status is valid.
	 */
	public Timecode getReferenceTime()
	{
		return referenceTime;
	}

	/**
	 * Returns the device time that corresponds to the reference time.
	 * @return	Device time that corresponds to the reference time.
	 */
	public Timecode getDeviceTime()
	{
		return deviceTime;
	}

	/**
	 * Returns a bit mask representing the current status of the device (recording, ready
	 * to record, invalid input)
	 * @return	Bit mask describing the status of the device.
	 */
	public long getFlags()
	{
		// The raw mask is returned, so several states can show at once: 0x1 | 0x4 = 0x5 means
		// FLAG_RECORDING and FLAG_INVALID_INPUT are both set.
		return flags;
	}

	/**
	 * Returns the number of frames the device is able to record for the next recording.
	 * @return Number of frames available for record
	 */
	public long getRecordableFrames()
	{
		// This is a frame count, read together with getCurrentFrame, which is a frame position.
		return recordableFrames;
	}

	/**
	 * Returns the current frame in which is the next in line to be recorded.  If
	 * a record operation is in progress this represents the frame that is being
	 * recorded.
	 * @return	The current frame number.
	 */
	public long getCurrentFrame()
	{
		return currentFrame;
	}
	
}
