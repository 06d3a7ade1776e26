package com.solrotix.marcus.example;

import com.solrotix.marcus.media.movement.AbstractTransferPortalServiceMBean;

/**
 * Management interface of the example's transfer portal, which copies files into its provider's
 * folder and out of it.
 */
public interface FolderTransferPortalMBean extends AbstractTransferPortalServiceMBean, FolderProvider.FileTransfer
{
}
