/*
 * Malformed-name error that can be caught wherever JMX's MalformedObjectNameException is expected.
 */
package com.solrotix.marcus.locator;

import javax.management.MalformedObjectNameException;

public class MalformedResourceNameException
	extends MalformedObjectNameException
{
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 200802251417L;

	public MalformedResourceNameException()
	{
	}

	/**
	 * @param message
	 */
	public MalformedResourceNameException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public MalformedResourceNameException(String message, Throwable cause)
	{
		// The superclass offers only no-argument and message constructors, so the cause survives
		// only as its copied stack trace and getCause() returns null.
		super(message);

		setStackTrace(cause.getStackTrace());
	}
}
