package com.solrotix.marcus.media.movement;

/**
 * The state of a transfer operation.
 */
public enum TransferPortalStatus {
	QUEUED,
	EXECUTING,
	COMPLETE,
	FAILED,
	CANCELLED
}
