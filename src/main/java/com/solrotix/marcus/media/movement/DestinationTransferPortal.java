/*
 * Declares the one operation a portal needs to receive media: storing exported content at a
 * location within a timeout.
 */
package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.util.TimeoutException;

public interface DestinationTransferPortal extends TransferPortal {

	public ImportContext store(Protocol protocol, ExportContext exportContext, ResourceName location, MediaRequestInfo infoStore, long timeout)
		throws TransferPortalException, TimeoutException;
	
}
