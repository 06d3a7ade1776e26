package com.solrotix.marcus.agent;

/**
 * Raised when an agent or its factory is not valid.
 */
public class InvalidAgentException extends AgentException {

	private static final long serialVersionUID = 1L;

	public InvalidAgentException(String message) {
		super(message);
	}

	public InvalidAgentException(Throwable cause) {
		super(cause);
	}

	public InvalidAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
