/*
 * Base checked exception for device errors; constructors given a cause copy its stack trace, and
 * its message when none is passed, without chaining it.
 */
package com.solrotix.marcus.devices;

public class DeviceException
    extends Exception
{
    private static final long serialVersionUID = 200803101644L;


    public DeviceException( String message, Throwable cause )
    {
        super( message );
        this.setStackTrace( cause.getStackTrace() );
    }


    public DeviceException( String message )
    {
        super( message );
    }


    public DeviceException( Throwable cause )
    {
        super( cause.getMessage() );
        this.setStackTrace( cause.getStackTrace() );
    }

}
