/*
 * Checked failure raised by MediaStreamPortal methods; it adds no state to BoundaryException and
 * only forwards a message and an optional cause.
 */
package com.solrotix.marcus.media.streaming;

import com.solrotix.marcus.util.BoundaryException;

/**
 * Exception created by a MediaStreamPortal.
 */
public class MediaStreamPortalException extends BoundaryException {

	private static final long serialVersionUID = 200912141050L;

	public MediaStreamPortalException(String message, Throwable cause) {
		super(message,cause);
	}

	public MediaStreamPortalException(String message) {
		super(message);
	}
	
}
