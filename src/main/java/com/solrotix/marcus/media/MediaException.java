/*
 * Checked exception for media errors, with the four standard constructors that pass the message
 * and the cause to Exception.
 */
package com.solrotix.marcus.media;

public class MediaException
    extends Exception
{
    private static final long serialVersionUID = 200803141318L;

    public MediaException() {
        super();
    }

    public MediaException(String message) {
        super(message);
    }

    public MediaException(Throwable cause) {
        super(cause);
    }

    public MediaException(String message, Throwable cause) {
        super(message, cause);
    }
}
