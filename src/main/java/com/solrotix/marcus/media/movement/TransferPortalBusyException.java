package com.solrotix.marcus.media.movement;

/**
 * Thrown when the source portal reports that it cannot handle
 * another transfer operation.
 *
 */
public class TransferPortalBusyException extends
      TransferPortalException {

  /**
   * Signals a request that would push past getMaximumSimultaneousTransfers; code catching
   * TransferPortalException also receives it.
   */
  public TransferPortalBusyException(String message) {
    super(message);
  }

  public TransferPortalBusyException(String message, Throwable cause) {
    super(message, cause);
  }
}
