/*
 * Serves the regular files directly inside one folder as the media items of a portal. files()
 * lists and sorts them, item() turns each into a MediaItemImpl named by itemName(), and lookup()
 * goes back from a name to a file through fileName(). The folder path set through the MBean is the
 * only state, and every file operation reads it at call time, so it must be set before
 * startService creates the folder. Listing, search, lookup, existence, deletion, creation of an
 * empty file and format guessing all share these helpers. Updates, containers and fragments throw
 * UnsupportedOperationException.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.Referenceable;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.remoting.ExecuteOnClient;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaContainer;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatImpl;
import com.solrotix.marcus.media.movement.TransportInfo;
import com.solrotix.marcus.media.server.AbstractMediaPortalService;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Example media portal: the files of a folder, each a MediaItem whose path key is the file's name
 * (and whose name key is that name too, for display; resource names leave the name key out of
 * equality). The folder is made when the portal starts if it is not there. An item
 * is created as an empty file and deleted with its file; nothing else is written.
 */
public class FolderMediaPortal extends AbstractMediaPortalService implements FolderMediaPortalMBean
{
    /**
     * Path of the folder, relative or absolute. startService and getShortDisplayName pass it to
     * new File(folder), which throws a NullPointerException while it is unset.
     */
    private String folder;

    public void setFolder(String folder)
    {
        this.folder = folder;
    }

    public String getFolder()
    {
        return folder;
    }

    protected void startService() throws Exception
    {
        // mkdirs also creates missing parents and only returns false when the folder already
        // exists, so a restart does no harm. It runs before super.startService, so the folder is
        // there by the time the service is started.
        new File(folder).mkdirs();
        super.startService();
    }

    public String getDisplayName()
    {
        return "Files of " + folder;
    }

    public String getShortDisplayName()
    {
        // Last path element only: a folder of /media/clips gives clips, while the display name
        // keeps the whole path.
        return new File(folder).getName();
    }

    /** The portal's names, which its client stub answers on the client. */
    public static class Labels implements Referenceable<ResourceName>, Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * The fields are final and filled by getClientStub, so a stub keeps the labels it was
         * built with even if the folder changes later.
         */
        private final ResourceName resourceName;

        private final String displayName;

        private final String shortDisplayName;

        Labels(ResourceName resourceName, String displayName, String shortDisplayName)
        {
            this.resourceName = resourceName;
            this.displayName = displayName;
            this.shortDisplayName = shortDisplayName;
        }

        @ExecuteOnClient
        public String getDisplayName()
        {
            return displayName;
        }

        @ExecuteOnClient
        public String getShortDisplayName()
        {
            return shortDisplayName;
        }

        public ResourceName getObjectKey()
        {
            return resourceName;
        }
    }

    public Labels getClientStub()
    {
        // A fresh snapshot on each call, taken from the current resource name and labels.
        return new Labels(getResourceName(), getDisplayName(), getShortDisplayName());
    }

    private MediaItemImpl item(File file) throws MediaPortalException
    {
        // The title is the file's name, which delete and getMediaFormatFor read back as the file
        // name; the location is the portal itself.
        MediaItemImpl item = new MediaItemImpl();
        try
        {
            item.setResourceName(itemName(getResourceName().getProviderName(), file.getName()));
        }
        catch (MalformedResourceNameException e)
        {
            // A malformed name surfaces as the portal's own exception type.
            throw toMediaPortalException(e);
        }
        item.setTitle(file.getName());
        item.setLocation(getResourceName());
        // java.io.File offers no creation time, so both dates take lastModified. For a file that
        // has vanished meanwhile it returns 0, which is the epoch.
        item.setCreated(new Date(file.lastModified()));
        item.setModified(new Date(file.lastModified()));
        return item;
    }

    /** The name of the item of a file of a provider's folder. */
    static ResourceName itemName(String providerName, String fileName) throws MalformedResourceNameException
    {
        // Alternating keys and values: the type key, then the path key and the name key, both set
        // to the file name, so interview.mxf appears twice.
        return new ResourceName(providerName,
            new String[] {"type", ResourceName.MEDIA_ITEM_TYPE_VALUE, TransportInfo.PATH_KEY, fileName, "name", fileName});
    }

    /** The name of the file of an item; empty for a name without a path. */
    static String fileName(ResourceName item)
    {
        // A name without a path key gives null here, which becomes the empty string. lookup then
        // resolves that against the folder, which is not a regular file, and refuses it.
        String fileName = ResourceName.decodeValue(item.getKeyProperty(TransportInfo.PATH_KEY));
        return fileName == null ? "" : fileName;
    }

    private File[] files()
    {
        // Subfolders are filtered out. listFiles returns null when the folder is missing or cannot
        // be read, and that case becomes an empty array.
        File[] files = new File(folder).listFiles(File::isFile);
        if (files == null)
        {
            return new File[0];
        }
        // File compares pathnames lexicographically, so listings and search results come in name
        // order.
        Arrays.sort(files);
        return files;
    }

    /** Every file, whatever the contexts: the folder has no containers. */
    public MediaCollection<MediaElement> list(Collection<ResourceName> contexts) throws MediaPortalException, SecurityException
    {
        // The contexts are not consulted. Each call scans the folder again, so files added outside
        // the portal show up on the next call.
        MediaCollection<MediaElement> items = new MediaCollection<MediaElement>();
        for (File file : files())
        {
            items.add(item(file));
        }
        return items;
    }

    public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> contexts, ResourceName resourceName)
        throws MediaPortalException, SecurityException
    {
        MediaCollection<MediaItem> items = new MediaCollection<MediaItem>();
        // Zero or one item, the file that the name points to; exists and lookup each check the
        // folder.
        if (exists(resourceName))
        {
            // lookup returns only what item() builds or throws, so the cast holds.
            items.add((MediaItem) lookup(resourceName));
        }
        return items;
    }

    /** The files carry no UMIDs. */
    public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> contexts, UMID umid) throws MediaPortalException
    {
        return new MediaCollection<MediaItem>();
    }

    /** @return the files whose names hold every word */
    protected MediaCollection<MediaItem> searchImpl(Collection<ResourceName> roots, List<String> words)
        throws MediaPortalException, SecurityException
    {
        MediaCollection<MediaItem> items = new MediaCollection<MediaItem>();
        for (File file : files())
        {
            boolean all = true;
            for (String word : words)
            {
                // Case-insensitive substring test. With the words goal and FIN, Goal_final.mxf
                // matches and goal.mxf does not. With no words at all, all stays true and every
                // file matches. The roots are not consulted.
                all &= file.getName().toLowerCase().contains(word.toLowerCase());
            }
            if (all)
            {
                items.add(item(file));
            }
        }
        return items;
    }

    public MediaElement lookup(ResourceName resourceName) throws MediaPortalException, SecurityException
    {
        File file = new File(folder, fileName(resourceName));
        // The provider check comes first, so a name of another provider is refused without
        // touching the file system.
        if (!resourceName.isSameProvider(getResourceName()) || !file.isFile())
        {
            throw new MediaPortalException("No file for \"" + resourceName + "\".");
        }
        return item(file);
    }

    public boolean exists(ResourceName resourceName) throws SecurityException
    {
        try
        {
            // true exactly when lookup succeeds; its MediaPortalException for an unknown or
            // foreign name turns into false.
            return lookup(resourceName) != null;
        }
        catch (MediaPortalException e)
        {
            return false;
        }
    }

    /** Deletes the item's file. */
    public MediaElement delete(ResourceName node) throws MediaPortalException, UnsupportedOperationException, SecurityException
    {
        // Looking up first makes an unknown name fail before anything is deleted.
        MediaElement item = lookup(node);
        // File.delete reports failure by returning false rather than throwing, so the failure is
        // turned into an exception here.
        if (!new File(folder, item.getTitle()).delete())
        {
            throw new MediaPortalException("Could not delete the file of \"" + node + "\".");
        }
        return item;
    }

    public boolean update(MediaElement element) throws MediaPortalException, UnsupportedOperationException, SecurityException
    {
        throw new UnsupportedOperationException("The folder portal has no containers and keeps no properties.");
    }

    /** Creates an empty file named by the item's title. */
    public MediaItem create(MediaItem item, List<MediaPointer<ResourceName>> filter)
        throws MediaPortalException, UnsupportedOperationException, SecurityException
    {
        File file = new File(folder, item.getTitle());
        try
        {
            // The parent check refuses titles that reach into another directory. For sub/a.mxf the
            // parent is folder/sub, and for ../a.mxf it is folder/.., neither equal to folder.
            // createNewFile returns false for a file that already exists, so an existing file is
            // never overwritten.
            if (!file.getParentFile().equals(new File(folder)) || !file.createNewFile())
            {
                throw new MediaPortalException("Could not create the file \"" + item.getTitle() + "\".");
            }
        }
        catch (IOException e)
        {
            throw toMediaPortalException(e);
        }
        // The returned item is built from the new file, so only the caller's title is used.
        return item(file);
    }

    public MediaContainer create(MediaContainer container) throws MediaPortalException, UnsupportedOperationException, SecurityException
    {
        throw new UnsupportedOperationException("The folder portal has no containers and keeps no properties.");
    }

    public MediaCollection<MediaFragment<ResourceName>> getMediaFragments(ResourceName resourceName)
        throws MediaPortalException, UnsupportedOperationException
    {
        throw new UnsupportedOperationException("Files have no fragments.");
    }

    /** @return the container format of the file's extension; null for an extension of none */
    public MediaFormat getMediaFormatFor(ResourceName resourceName) throws MediaPortalException, UnsupportedOperationException
    {
        // Unknown names fail in lookup. The extension is what follows the last dot, lower-cased,
        // so Clip.MXF gives mxf. With no dot, lastIndexOf is -1 and the whole name is compared.
        String name = lookup(resourceName).getTitle();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        for (MediaFormat.ContainerFormat container : MediaFormat.ContainerFormat.values())
        {
            // The first container format, in declaration order, that lists the extension is used.
            // The format's name is the upper-cased extension, here MXF, and its type is the
            // container's mime.
            if (Arrays.asList(container.extensions()).contains(extension))
            {
                MediaFormatImpl format = new MediaFormatImpl(extension.toUpperCase(), container.mime);
                format.setContainerFormat(container);
                return format;
            }
        }
        return null;
    }
}
