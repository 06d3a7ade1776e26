package com.solrotix.marcus.agent;

/**
 * Raised when an agent cannot be found.
 */
public class AgentNotFoundException extends AgentException {

	private static final long serialVersionUID = 1L;

	public AgentNotFoundException(String message) {
		super(message);
	}

	public AgentNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
