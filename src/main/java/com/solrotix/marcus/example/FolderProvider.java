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
 * Example provider over a folder of this machine: its one media portal lists the folder's files.
 * The tree is provider, media portal, items.
 */
public class FolderProvider extends AbstractBootstrappableProviderService<MediaPortal, FolderProvider.FileTransfer, MediaStreamPortal>
{
    /** The type of this provider's transfer portals; it has none. */
    public interface FileTransfer extends SourceTransferPortal, DestinationTransferPortal
    {
    }

    protected Class<MediaPortal> getMediaPortalInterface()
    {
        return MediaPortal.class;
    }

    protected Class<FileTransfer> getTransferPortalInterface()
    {
        return null;
    }

    protected Class<MediaStreamPortal> getMediaStreamPortalInterface()
    {
        return null;
    }

    private Resource portalResource()
    {
        MediaPortal portal = getMediaPortal();
        return new ResourceImpl(portal.getShortDisplayName(), portal.getDisplayName(), portal.getResourceName());
    }

    public Collection<Resource> children(ResourceName parent, ResourceName pattern)
        throws NameNotFoundException, RegistrationException
    {
        List<Resource> children = new ArrayList<Resource>();
        if (parent == null || parent.equals(getResourceName()))
        {
            children.add(portalResource());
        }
        else if (parent.equals(getMediaPortal().getResourceName()))
        {
            try
            {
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
            throw new NameNotFoundException("\"" + parent + "\" is not a resource of " + getProviderName() + ".");
        }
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
        if (name.equals(getResourceName()))
        {
            return null;
        }
        if (name.equals(getMediaPortal().getResourceName()))
        {
            return new ResourceImpl(getShortDisplayName(), getDisplayName(), getResourceName());
        }
        if (getMediaPortal().exists(name))
        {
            return portalResource();
        }
        throw new NameNotFoundException("\"" + name + "\" is not a resource of " + getProviderName() + ".");
    }
}
