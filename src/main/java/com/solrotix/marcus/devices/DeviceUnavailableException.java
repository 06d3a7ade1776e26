/*
 * Device exception thrown when a device is in use for another function or otherwise cannot be
 * used.
 */
package com.solrotix.marcus.devices;

public class DeviceUnavailableException
    extends DeviceException
{
    private static final long serialVersionUID = 200803101644L;

    public DeviceUnavailableException( String message, Throwable cause )
    {
        super( message );
        this.setStackTrace( cause.getStackTrace() );
    }


    public DeviceUnavailableException( String message )
    {
        super( message );
    }


    public DeviceUnavailableException( Throwable cause )
    {
        // A null cause throws NullPointerException; the cause is not chained.
        super( cause.getMessage() );
        this.setStackTrace( cause.getStackTrace() );
    }

}
