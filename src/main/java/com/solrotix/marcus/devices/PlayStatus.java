/*
 * Snapshot of a play device's state: several timecodes, bit flags, shuttle speed and a frame
 * offset, all fixed by the constructor and exposed only through getters, with no setters. It is
 * Serializable, so it can be passed with play status notifications. toString lists every field for
 * logs.
 */
package com.solrotix.marcus.devices;

import com.solrotix.marcus.media.Timecode;

import java.io.Serializable;

/**
 * PlayStatus
 */
public class PlayStatus
    implements Serializable
{
    private static final long serialVersionUID = 200811201356L;

    /**
     * Flag values are distinct powers of two so they combine with bitwise OR into the flags field;
     * for example playing and jump ready gives 1 | 4 = 5, and (flags & FLAG_PLAYING) != 0 tests
     * one bit.
     */
    public static int FLAG_PLAYING = 1;

    public static int FLAG_PLAY_READY = 2;

    public static int FLAG_JUMP_READY = 4;

    // ---------------------------------------------------------
    // Fields
    // ---------------------------------------------------------

    private Timecode outputTime;

    private Timecode remainingTime;

    private Timecode runningTime;

    private Timecode referenceTime;

    private Timecode deviceTime;

    /**
     * Holds a bitwise OR of the FLAG_ constants; declared long while the constants are int, so
     * they widen when combined.
     */
    private long flags;

    private float speed;

    private long frameOffset;

    // ---------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------

    public PlayStatus(
        Timecode referenceTime, Timecode deviceTime, long flags, float speed, long frameOffset, Timecode outputTime,
        Timecode remainingTime, Timecode runningTime )
    {
        // Parameters arrive in a different order from the field declarations: reference, device,
        // flags, speed, frameOffset, then output, remaining and running times; callers must follow
        // this order since most are Timecodes and a swap still compiles.
        this.referenceTime = referenceTime;
        this.deviceTime = deviceTime;
        this.flags = flags;

        this.speed = speed;
        this.frameOffset = frameOffset;
        this.outputTime = outputTime;
        this.remainingTime = remainingTime;
        this.runningTime = runningTime;
    }

    // ---------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------

    public Timecode getOutputTime()
    {
        return outputTime;
    }


    public Timecode getRemainingTime()
    {
        return remainingTime;
    }


    public Timecode getRunningTime()
    {
        return runningTime;
    }


    public Timecode getReferenceTime()
    {
        return referenceTime;
    }


    public Timecode getDeviceTime()
    {
        return deviceTime;
    }


    public long getFlags()
    {
        return flags;
    }


    public float getSpeed()
    {
        return speed;
    }


    public long getFrameOffset()
    {
        return frameOffset;
    }

    // ---------------------------------------------------------
    // Formating
    // ---------------------------------------------------------


    @Override
    public String toString()
    {

        // Fields are printed in constructor-parameter order with the simple class name as prefix,
        // e.g. PlayStatus[ReferenceTime = ..., RunningTime = ...].
        StringBuilder buffer = new StringBuilder();

        buffer.append( getClass().getSimpleName() ).append( "[" );
        buffer.append( "ReferenceTime = " ).append( getReferenceTime() ).append( ", " );
        buffer.append( "DeviceTime = " ).append( getDeviceTime() ).append( ", " );
        buffer.append( "Flags = " ).append( getFlags() ).append( ", " );
        buffer.append( "Speed = " ).append( getSpeed() ).append( ", " );
        buffer.append( "FrameOffset = " ).append( getFrameOffset() ).append( ", " );
        buffer.append( "OutputTime = " ).append( getOutputTime() ).append( ", " );
        buffer.append( "RemainingTime = " ).append( getRemainingTime() ).append( ", " );
        buffer.append( "RunningTime = " ).append( getRunningTime() ).append( "]" );

        return buffer.toString();
    }
}
