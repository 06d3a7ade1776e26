/*
 * Thrown for operations on a device not yet acquired.
 */
package com.solrotix.marcus.devices;

/**
 * Device not acquired exception
 */
public class DeviceNotAcquiredException
    extends DeviceException
{
    private static final long serialVersionUID = 200803101644L;

    public DeviceNotAcquiredException( String message )
    {
        super( message );
    }


    public DeviceNotAcquiredException( Throwable cause )
    {
        super( cause.getMessage() );
        this.setStackTrace( cause.getStackTrace() );
    }


    public DeviceNotAcquiredException( String message, Throwable cause )
    {
        // The message argument is kept and only the cause's stack trace is copied, so the cause's
        // own message and getCause are lost.
        super( message );
        this.setStackTrace( cause.getStackTrace() );
    }

}
