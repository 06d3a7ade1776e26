package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.ResourceName;

import java.io.Serializable;

/**
 * The state of one transfer operation, handed back by a transfer portal to identify it.
 */
public class TransferContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private ResourceName destination;

	private Throwable cause;

	/** @return where the media is transferred to */
	public ResourceName getDestination()
	{
		return this.destination;
	}

	public void setDestination(ResourceName destination)
	{
		this.destination = destination;
	}

	/** @return why the transfer failed or was cancelled, null while it has not */
	public Throwable getCause()
	{
		return this.cause;
	}

	public void setCause(Throwable cause)
	{
		this.cause = cause;
	}
}
