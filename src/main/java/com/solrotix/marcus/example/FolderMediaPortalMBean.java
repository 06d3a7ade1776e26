package com.solrotix.marcus.example;

import com.solrotix.marcus.media.server.AbstractMediaPortalServiceMBean;

/**
 * Management interface of the example's media portal over a folder.
 */
public interface FolderMediaPortalMBean extends AbstractMediaPortalServiceMBean
{
    public void setFolder(String folder);

    public String getFolder();
}
