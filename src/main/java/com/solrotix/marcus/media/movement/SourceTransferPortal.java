package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.util.TimeoutException;

/**
 * <p>
 * This interface defines the behavior of a source side encoder
 * server that can be accessed over HTTP.  Not sure yet if one
 * HTTP service should provide all input RT encoding and output
 * or we need to separate them.  Getting to the SDI inputs of the
 * host encoder may require different services (eg. HTTP then another
 * trigger to the encoder card).
 * </p>
 * <p>
 * Registered MBean services which implement this interface must also
 * have MBean attributes which provide the SDI Server IP address and
 * native port, otherwise it becomes impossible to use this interface
 * against any other SDI than the loopback!
 * </p>
 *
 */
public interface SourceTransferPortal extends TransferPortal {

  /**
   * <p>
   * Retrieve a media resource from a media portal supported
   * protocol.  This implies that this service knows how to
   * read the source protocol and handle the asset appropriately.
   * </p>
   * <p>
   * This method may block.
   * </p>
   * @param protocol being used
   * @param res describing the source
   * @param ownerId opaque ID of the owner requesting the transfer
   * @return transfer context (never null)
   *
   * @throws TransferPortalException on error
   * @throws TimeoutException if the job could not start immediately
   */
  ExportContext retrieve(Protocol protocol, ResourceName res, long ownerId)
      throws TransferPortalException, TimeoutException;
}
