package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.util.TimeoutException;

import java.net.URL;
import java.util.List;

/**
 * <p>
 * This interface describes the methods required of a object participating in
 * media transport services either as an importer or exporter in the context
 * of source and destination media resources.
 * </p>
 *
 */
public interface TransferPortal extends ResourceReference {


  /**
   * Transport kinds a portal lists in getSupportedProtocols and is asked about in accept and
   * retrieve. Renaming a constant changes its name() and valueOf() string, and reordering changes
   * ordinal(), which matters to any code that stores either.
   */
  public enum Protocol {
    SDI, STREAM, INTERNAL
  }

  /**
   * <p>
   * Obtain the list of supported protocols from this
   * transfer portal.
   * </p>
   * @return list of protocols
   */
  List<Protocol> getSupportedProtocols();


  /**
   * Some portals require additional input in order to
   * perform diligence during queries.  For this reason
   * they provide an interface that aids in discovery
   * of data types for resource names.
   * <p>
   * Return null if none are actually supported
   * </p>
   * @param source data granule
   * @return supported name or null if none can be supported (never thrown)
   */
  String determineType(ResourceName source) throws TransferPortalException;

  /**
   * <p>
   * Some end points are unable to accept connections to the entire set
   * of possible resources within a domain.  For example, the BXF service
   * no longer resolves metadata - it only handles Items.  Similarly, the
   * FTPRoot service will only ever resolve FTP Locations, not FTP Files.
   * If a client attempts to resolve 'ftp:/joe.doe' using the standard
   * resource pattern, 'ftp:/2/locations', joe.doe is assumed to be a file
   * and forbidden.  This method allows you the check beforehand.
   * </p>
   * @param protocol at hand
   * @param dest that must be checked
   * @return true if the portal can handle the resource
   */
  boolean accept(Protocol protocol, ResourceName dest);

  /**
   * He who hesitates is lost (and lost media cannot be played)...
   * Sometimes you need to force the interface to reflect updates.
   * @param context of the media movement operation to be committed
   * @return complete resource name
   * @throws TransferPortalException failed to commit
   */
  ResourceName commit(TransferContext context) throws TransferPortalException;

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
   * Retrieve a resource from the specified source and attempts to place it
   * in the destination supplied in the parameter.  The parameter is open
   * enough for the mezzanine to expose its tape libraries or other specific
   * resources irrespective of the manner in which other source repositories
   * expose their series of data or media and essence consistency.
   * </p>
   * <p>If the transfer was already queued, this method should return a dummy
   * or blank context without throwing an exception.</p>
   * <P>
   * This method should spawn its own subordinate thread(s)/transation(s) to
   * complete the job and never block the caller and by nature return quickly.
   * The caller should be able to query the completeness of the job using the
   * returned context object.
   * </p>
   * @param source location
   * @param dest location
   * @param ownerId opaque ID of the owner
   * @return transfer context (never null)
   *
   * @throws TransferPortalException on error
   * @throws TimeoutException if the system is unwilling or unable to accept the transfer request in the time allotted
   */
  TransferContext copyInternal(ResourceName source, ResourceName dest, MediaRequestInfo req, long ownerId)
      throws TransferPortalException, TimeoutException;

  /**
   * Reports the status of the given transfer operation.
   * @param ctx the transfer operation in question
   * @return current status of the operation
   */
  TransferPortalStatus getStatus(TransferContext ctx);

  /**
   * TODO: incorporate throttling/queuing here
   * A 'virtual' value that will attempt to govern the maximum number of
   * {@code TransferContext} instances that can be created to service import
   * requests before blocking or throwing a busy exception depending on the
   * import method invoked.  Not that though each method may be individually
   * rate-limited, this rate limit should be considered a sum of the throughput
   * of all methods and the service should refuse requests or denial would cause.
   * A call that increase this number should throw TransferPortalBusyException.
   * @return 0 or less if unlimited or a positive number
   */
  int getMaximumSimultaneousTransfers();

  /**
   * Some destination resources might not understand the URI pattern trying
   * to be applied.  e.g. mayflower items can't support 'type:/2/' if requiring
   * a genre attribute as the genre will have to point to an instance of a genre.
   * For this reason, each portal exposes the ability to resolve resources that
   * are incomplete.  The portal should return null if an authoritative answer
   * cannot be made (no such data, system failure).
   *
   * @param source connector key
   * @param requestMeta
   * @return valid resource name (fully resolved)
   */
  ResourceName exists(ResourceName source, MediaRequestInfo requestMeta) throws SecurityException, TransferPortalException;

  /**
   * <p>
   * Determines whether the specified resource exists in this portal.  This
   * may or may not mean its valid in certain situations (never checked or
   * its stale).  It just means a resource goes by that identifier and has
   * media or essence bits associated with it.
   * </p>
   * <p>
   * If the result is unknowable (unresponsive repository), return null and
   * the reason will be in the exception.
   * </p>
   * @param source resource in question
   * @throws SecurityException caller cannot view resource
   * @throws TransferPortalException system failure
   */
  ResourceName exists(URL source) throws SecurityException, TransferPortalException;

  /**
   * <p>Interprets the value of {@link TransferPortal#commit(TransferContext)}
   * and possibly {@link TransferContext#getDestination()} and creates a
   * ResourceName that can be used to designate that resource.</p>
   * @param key obtained from the connector
   * @return resource handle
   * @throws TransferPortalException technical failure (ie: repo being queried is offline)
   */
  ResourceName resolveConnectorResult(URL key) throws TransferPortalException;

  /**
   * <p>
   * Accepts a connector URL designating a valid resource name (eg, file path,
   * url path, object id, etc...) and produces a URL that can be used by a
   * standard protocol handler to read or write the object.
   * </p>
   * @param source
   * @return valid URL
   */
  URL getURL(ResourceName source) throws TransferPortalException;
}
