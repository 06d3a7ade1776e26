package com.solrotix.marcus.agent;

/**
 * Raised when an agent or the agent manager fails.
 */
public class AgentException extends Exception {

	private static final long serialVersionUID = 1L;

	public AgentException() {
		super();
	}

	public AgentException(String message) {
		super(message);
	}

	public AgentException(Throwable cause) {
		super(cause);
	}

	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
