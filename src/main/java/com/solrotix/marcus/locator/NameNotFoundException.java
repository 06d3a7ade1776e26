/*
 * Checked exception for a name that cannot be resolved, declared by most Locator queries.
 */
package com.solrotix.marcus.locator;

public class NameNotFoundException
	extends Exception
{
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 200802251417L;

	public NameNotFoundException()
	{
	}

	/**
	 * @param message
	 * @param cause
	 */
	public NameNotFoundException(String message, Throwable cause)
	{
		super(message);
		setStackTrace(cause.getStackTrace());
	}

	/**
	 * @param message
	 */
	public NameNotFoundException(String message)
	{
		super(message);
	}

	/**
	 * @param cause
	 */
	public NameNotFoundException(Throwable cause)
	{
		// Copies the cause's message and stack trace instead of chaining it, so getCause() is
		// null; a null cause throws NullPointerException.
		super(cause.getMessage());
		setStackTrace(cause.getStackTrace());
	}
}
