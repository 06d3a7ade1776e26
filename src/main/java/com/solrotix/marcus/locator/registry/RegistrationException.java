package com.solrotix.marcus.locator.registry;

import java.io.Serializable;

/**
 * Raised when a provider or resource cannot be registered.
 */
public class RegistrationException extends Exception implements Serializable {

	private static final long serialVersionUID = 1L;

	public RegistrationException(String message) {
		super(message);
	}
}
