/*
 * Exception for failed audio/video device operations, built from a message, a cause, or both.
 */
package com.solrotix.marcus.devices;

/**
 * Audio/video device exception
 */
public class AudioVideoDeviceException
    extends DeviceException
{
    private static final long serialVersionUID = 200803101644L;

    public AudioVideoDeviceException( String message )
    {
        super( message );
    }


    public AudioVideoDeviceException( Throwable cause )
    {
        // Copies only the cause's message and stack trace, not the cause itself, so getCause stays
        // null; a null cause fails here.
        super( cause.getMessage() );
        this.setStackTrace( cause.getStackTrace() );
    }


    public AudioVideoDeviceException( String message, Throwable cause )
    {
        super( message );
        this.setStackTrace( cause.getStackTrace() );
    }

}
