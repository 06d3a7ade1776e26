/*
 * Checked failure raised by transfer portals and media connectors, built from a message with or
 * without an underlying cause.
 */
package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.util.BoundaryException;

/**
 * <p>
 * Failure in media transport service.
 * </p>
 *
 */
public class TransferPortalException extends BoundaryException {

  public TransferPortalException(String message, Throwable cause) {
    super(message, cause);
  }

  public TransferPortalException(String message) {
    super(message);
  }
}
