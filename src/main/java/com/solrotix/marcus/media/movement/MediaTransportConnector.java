package com.solrotix.marcus.media.movement;

import java.net.URL;

/**
 * This interface describes the behavior required of an object representing
 * a 3rd party media transport or asset movement system.
 *
 */
public interface MediaTransportConnector {

  /**
   * <p>
   * Instruct the connector to abort the specified transfer operation.
   * If the context is queued for execution, it should be cancelled.
   * If it is executing, it should be stopped immediately.  Either way,
   * <code>TransferContext.getCause()</code> MUST return {@link TransferCancelledException}
   * when this method concludes.
   * </p>
   * @param context that needs to be aborted
   * @throws TransferPortalException failed to abort operation
   */
  void abort(TransferContext context) throws TransferPortalException;

  /**
   * <p>
   * Allow a transfer portal to inquire as to the status of a media
   * connector transfer operation.
   * </p>
   * @param context representing the operation in question
   * @return devined state machine status (never null)
   * @throws TransferPortalException state cannot be interpreted
   */
  TransferPortalStatus getStatus(TransferContext context) throws TransferPortalException;

  /**
   * Execute a media transfer request
   * @param req describing the source and destination
   * @throws TransferPortalException potential error during execution
   */
  TransferContext execute(TransportInfo req) throws TransferPortalException;

  /**
   * <p>
   * Commit a representation of an accessible record from this portal
   * representation to call back to {@link TransferPortal#exists(java.net.URL)}.
   * </p>
   * @param context representing an EXECUTING operation
   * @throws TransferPortalException failed to commit
   */
  URL commit(TransferContext context) throws TransferPortalException;
}
