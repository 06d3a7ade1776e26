package com.solrotix.marcus.example;

import com.solrotix.marcus.locator.DownloadableReference;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.server.AbstractMediaPortalServiceMBean;

/**
 * Management interface of the example's media portal over a folder.
 */
public interface FolderMediaPortalMBean extends AbstractMediaPortalServiceMBean,
    DownloadableReference<ResourceName, FolderMediaPortal.Labels>
{
    public void setFolder(String folder);

    public String getFolder();
}
