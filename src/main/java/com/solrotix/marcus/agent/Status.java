package com.solrotix.marcus.agent;

/**
 * The status of an agent. Ordinals are stored, so the order is fixed.
 */
public enum Status {
	OK,
	WARNING,
	ERROR
}
