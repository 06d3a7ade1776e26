/*
 * Checked exception for a malformed query expression; constructors that take a cause copy parts of
 * it instead of chaining it.
 */
package com.solrotix.marcus.locator;

public class MalformedQueryExpressionException
	extends Exception
{
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 200802251417L;

	public MalformedQueryExpressionException()
	{
	}

	/**
	 * @param message
	 */
	public MalformedQueryExpressionException(String message)
	{
		super(message);
	}

	public MalformedQueryExpressionException(Throwable cause)
	{
		// Only the cause's message and stack trace are copied, so getCause() stays null; a null
		// cause throws NullPointerException here.
		super(cause.getMessage());
		setStackTrace(cause.getStackTrace());
	}

	/**
	 * @param message
	 * @param cause
	 */
	public MalformedQueryExpressionException(String message, Throwable cause)
	{
		// The given message replaces the cause's, but the stack trace is the cause's.
		super(message);
		setStackTrace(cause.getStackTrace());
	}
}
