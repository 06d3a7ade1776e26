/*
 * Error raised by media portal operations, passing a message and an optional cause on to
 * BoundaryException.
 */
package com.solrotix.marcus.media;

import com.solrotix.marcus.util.BoundaryException;

/**
 * Error condition raised by media portal operations.
 *
 * @see MediaPortal
 */

public class MediaPortalException extends BoundaryException {

	private static final long serialVersionUID = 200902131617L;
	
	public MediaPortalException(String message) {
		super(message);
	}
	
	/**
	 * Takes its message from the cause, so it reads the same as the wrapped error.
	 */
	public MediaPortalException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
	
	public MediaPortalException(String message, Throwable cause) {
		super(message, cause);
	}

}
