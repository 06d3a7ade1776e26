package com.solrotix.marcus.util;

/**
 * Base of the checked exceptions that a service raises across its boundary to its callers.
 */
public class BoundaryException extends Exception {

	private static final long serialVersionUID = 200902131617L;

	public BoundaryException(String message) {
		super(message);
	}

	public BoundaryException(String message, Throwable cause) {
		super(message, cause);
	}
}
