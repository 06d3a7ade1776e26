package com.solrotix.marcus.agentmanager;

import com.solrotix.marcus.agent.AgentException;

/**
 * Raised when an agent factory cannot be found or used.
 */
public class InvalidFactoryException extends AgentException {

	private static final long serialVersionUID = 1L;

	public InvalidFactoryException(String message) {
		super(message);
	}

	public InvalidFactoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
