/*
 * Runs the provider of one folder. The superclass supplies the media portal and transfer portal of
 * the interfaces named below, and startService adds a device host and a video server as MBeans
 * under names built from the provider name. children and parent walk the same fixed tree: they
 * compare a name with the provider, the host, the video server, the portals and the task
 * factories, and only then ask the media portal whether it is one of its items. startService must
 * run first, since those comparisons read the host and the video server it creates.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceImpl;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.registry.AbstractBootstrappableProviderService;
import com.solrotix.marcus.locator.registry.RegistrationException;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.movement.DestinationTransferPortal;
import com.solrotix.marcus.media.movement.SourceTransferPortal;
import com.solrotix.marcus.media.streaming.MediaStreamPortal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Example provider over a folder of this machine: its one media portal lists the folder's files,
 * and it holds one device host with one video server. The tree is provider, media portal, items;
 * provider, device host, video server.
 */
public class FolderProvider extends AbstractBootstrappableProviderService<FolderMediaPortalMBean, FolderProvider.FileTransfer, MediaStreamPortal>
{
    /** The type of this provider's transfer portal, both source and destination. */
    public interface FileTransfer extends SourceTransferPortal, DestinationTransferPortal
    {
    }

    protected Class<FolderMediaPortalMBean> getMediaPortalInterface()
    {
        return FolderMediaPortalMBean.class;
    }

    protected Class<FileTransfer> getTransferPortalInterface()
    {
        return FileTransfer.class;
    }

    protected Class<MediaStreamPortal> getMediaStreamPortalInterface()
    {
        return null;
    }

    /**
     * Set by startService and read by stopService, children and parent; null until the service
     * starts.
     */
    private VideoServerHost host;

    private VideoServer videoServer;

    /** Registers the device host and the video server under their resource names. */
    protected void startService() throws Exception
    {
        // The superclass starts first. The device names below use getProviderName, and the devices
        // are registered on getServer.
        super.startService();
        host = new VideoServerHost(new ResourceName(getProviderName(), new String[] {"type", ResourceName.DEVICE_HOST_TYPE_VALUE, "name", "host"}));
        // The video server gets its host and the MBean server.
        videoServer = new VideoServer(new ResourceName(getProviderName(),
            new String[] {"type", ResourceName.AUDIO_VIDEO_DEVICE_TYPE_VALUE, "name", "vs1"}), host, getServer());
        // The host is registered before the video server that refers to it.
        getServer().registerMBean(host, host.getResourceName().toObjectName());
        getServer().registerMBean(videoServer, videoServer.getResourceName().toObjectName());
    }

    protected void stopService() throws Exception
    {
        // Teardown runs in reverse order: the video server is closed and unregistered before its
        // host, and the superclass stops last.
        videoServer.close();
        getServer().unregisterMBean(videoServer.getResourceName().toObjectName());
        getServer().unregisterMBean(host.getResourceName().toObjectName());
        super.stopService();
    }

    private static Resource resource(com.solrotix.marcus.locator.LocatorEntry entry)
    {
        // Wraps any locator entry, here the host, the video server or the transfer portal.
        return new ResourceImpl(entry);
    }

    private Resource portalResource()
    {
        MediaPortal portal = getMediaPortal();
        // The portal's short and full labels come from the portal itself.
        return new ResourceImpl(portal.getShortDisplayName(), portal.getDisplayName(), portal.getResourceName());
    }

    public Collection<Resource> children(ResourceName parent, ResourceName pattern)
        throws NameNotFoundException, RegistrationException
    {
        List<Resource> children = new ArrayList<Resource>();
        // A null parent stands for the root, the provider itself. Its children come in the order
        // media portal, transfer portal, device host, then the task factories.
        if (parent == null || parent.equals(getResourceName()))
        {
            children.add(portalResource());
            children.add(resource(getTransferPortal(null)));
            children.add(resource(host));
            try
            {
                children.addAll(listTaskFactories(null));
            }
            catch (Exception e)
            {
                // Any failure while listing task factories becomes a RegistrationException that
                // carries only the message.
                throw new RegistrationException(e.getMessage());
            }
        }
        else if (parent.equals(host.getResourceName()))
        {
            children.add(resource(videoServer));
        }
        else if (parent.equals(videoServer.getResourceName()) || parent.equals(getTransferPortal(null).getResourceName())
            || taskFactories.containsValue(parent))
        {
            // a device, the transfer portal and the task factory have no children
        }
        else if (parent.equals(getMediaPortal().getResourceName()))
        {
            try
            {
                // One resource per file, with the title as both short and display name. A listing
                // failure becomes NameNotFoundException, with the cause kept.
                for (MediaElement item : getMediaPortal().list())
                {
                    children.add(new ResourceImpl(item.getTitle(), item.getTitle(), item.getResourceName()));
                }
            }
            catch (Exception e)
            {
                throw new NameNotFoundException(e.getMessage(), e);
            }
        }
        else if (!getMediaPortal().exists(parent))
        {
            // Only names that the media portal does not know as items end up here. A known item
            // falls through with no children and gets an empty list.
            throw new NameNotFoundException("\"" + parent + "\" is not a resource of " + getProviderName() + ".");
        }
        // The pattern only filters the children already collected, so it never widens the result;
        // a null pattern keeps them all.
        if (pattern != null)
        {
            List<Resource> matching = new ArrayList<Resource>();
            for (Resource child : children)
            {
                try
                {
                    if (pattern.apply(child.getResourceName()))
                    {
                        matching.add(child);
                    }
                }
                catch (Exception e)
                {
                    // a malformed pattern matches nothing
                }
            }
            return matching;
        }
        return children;
    }

    public Resource parent(ResourceName name) throws NameNotFoundException, RegistrationException
    {
        // The provider is the root and has no parent.
        if (name.equals(getResourceName()))
        {
            return null;
        }
        if (name.equals(videoServer.getResourceName()))
        {
            return resource(host);
        }
        // The media portal, the device host, the transfer portal and every task factory sit
        // directly under the provider. The provider's resource is built from its own labels.
        if (name.equals(getMediaPortal().getResourceName()) || name.equals(host.getResourceName())
            || name.equals(getTransferPortal(null).getResourceName()) || taskFactories.containsValue(name))
        {
            return new ResourceImpl(getShortDisplayName(), getDisplayName(), getResourceName());
        }
        // Checked last because it reads the folder: any item of the media portal has the portal as
        // its parent.
        if (getMediaPortal().exists(name))
        {
            return portalResource();
        }
        throw new NameNotFoundException("\"" + name + "\" is not a resource of " + getProviderName() + ".");
    }
}
