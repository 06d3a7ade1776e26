package com.solrotix.marcus.util;

/**
 * Raised when an operation could not be done in the time allotted.
 */
public class TimeoutException extends Exception {

	private static final long serialVersionUID = 200902131617L;

	public TimeoutException(String message) {
		super(message);
	}
}
