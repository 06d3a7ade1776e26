/*
 * Moves files into and out of the folder of the provider's media portal, asking that portal for
 * the folder path on every call. retrieve opens an input stream, and store copies it whole into a
 * file named by the request's title. Both streams stay open until commit or abort calls close, and
 * abort also deletes the written file. copyInternal copies between two names of the folder at
 * once, while getStatus and both exists methods answer from the files present. File names map to
 * items through FolderMediaPortal's itemName and fileName, so both portals agree on names.
 */
package com.solrotix.marcus.example;

import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.movement.AbstractTransferPortalService;
import com.solrotix.marcus.media.movement.ExportContext;
import com.solrotix.marcus.media.movement.ImportContext;
import com.solrotix.marcus.media.movement.MediaRequestInfo;
import com.solrotix.marcus.media.movement.TransferContext;
import com.solrotix.marcus.media.movement.TransferPortalException;
import com.solrotix.marcus.media.movement.TransferPortalStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Example transfer portal over its provider's folder. The source side opens a file as a stream,
 * the destination side writes the stream to a file of the same name, and commit closes both.
 * Transfers run in this VM, between portals of this server.
 */
public class FolderTransferPortal extends AbstractTransferPortalService<FolderProvider, FolderMediaPortalMBean> implements FolderTransferPortalMBean
{
    /** The folder of its provider's media portal. */
    private String folder()
    {
        // Read from the media portal each time, so a change of its folder applies to later
        // transfers.
        return mediaPortal().getFolder();
    }

    public String getDisplayName()
    {
        return "Transfers of " + folder();
    }

    public String getShortDisplayName()
    {
        return new File(folder()).getName();
    }

    private File file(ResourceName name)
    {
        // A name without a path key maps to the folder itself.
        return new File(folder(), FolderMediaPortal.fileName(name));
    }

    private ResourceName item(String fileName) throws TransferPortalException
    {
        try
        {
            return FolderMediaPortal.itemName(getResourceName().getProviderName(), fileName);
        }
        catch (MalformedResourceNameException e)
        {
            throw new TransferPortalException(e.getMessage(), e);
        }
    }

    /** The URL of the item's file. */
    public URL getURL(ResourceName source) throws TransferPortalException
    {
        try
        {
            // File.toURI gives an absolute file URI. A MalformedURLException from toURL is an
            // IOException and is wrapped below.
            return file(source).toURI().toURL();
        }
        catch (IOException e)
        {
            throw new TransferPortalException(e.getMessage(), e);
        }
    }

    public String determineType(ResourceName source)
    {
        // Every source is reported as a media item, whatever its name.
        return ResourceName.MEDIA_ITEM_TYPE_VALUE;
    }

    public boolean accept(Protocol protocol, ResourceName dest)
    {
        // Accepted only for a supported protocol and a name of this portal's provider.
        return getSupportedProtocols().contains(protocol) && dest.isSameProvider(getResourceName());
    }

    public ExportContext retrieve(Protocol protocol, ResourceName res, long ownerId) throws TransferPortalException
    {
        ExportContext context = new ExportContext();
        try
        {
            // The stream belongs to the export context until commit or abort closes it. A missing
            // file already fails here with FileNotFoundException, which is wrapped.
            context.setStream(new FileInputStream(file(res)));
        }
        catch (IOException e)
        {
            throw new TransferPortalException(e.getMessage(), e);
        }
        return context;
    }

    /** Writes the export's stream to a file of the source's name; commit closes both streams. */
    public ImportContext store(Protocol protocol, ExportContext exportContext, ResourceName location, MediaRequestInfo infoStore, long timeout)
        throws TransferPortalException
    {
        // The location only decides whether the store is accepted; the file always lands directly
        // in this folder.
        if (!accept(protocol, location))
        {
            throw new TransferPortalException("\"" + location + "\" is not a place of " + getResourceName() + ".");
        }
        // The file name comes from the metadata title, not from the source: a title of clip.mxf
        // writes clip.mxf in the folder and names the destination item after it.
        String fileName = infoStore.getMetaData().getTitle();
        ImportContext context = new ImportContext();
        context.setDestination(item(fileName));
        try
        {
            // FileOutputStream creates or truncates the file, and transferTo copies every byte
            // before store returns, so the data is all written once the context comes back.
            context.setStream(new FileOutputStream(new File(folder(), fileName)));
            exportContext.getStream().transferTo(context.getStream());
        }
        catch (IOException e)
        {
            context.setCause(e);
            throw new TransferPortalException(e.getMessage(), e);
        }
        return context;
    }

    public ResourceName commit(TransferContext context) throws TransferPortalException
    {
        try
        {
            close(context);
        }
        catch (IOException e)
        {
            throw new TransferPortalException(e.getMessage(), e);
        }
        // The destination that store or copyInternal recorded.
        return context.getDestination();
    }

    /** Closes the streams and removes what was written. */
    public void abort(TransferContext context) throws TransferPortalException
    {
        try
        {
            // A failure to close is kept as the cause instead of being thrown, so the written file
            // is still deleted below.
            close(context);
        }
        catch (IOException e)
        {
            context.setCause(e);
        }
        // Only an import with a known destination has a file to remove. File.delete's boolean
        // result is ignored here.
        if (context instanceof ImportContext && context.getDestination() != null)
        {
            file(context.getDestination()).delete();
        }
    }

    private static void close(TransferContext context) throws IOException
    {
        // Each stream is closed only when set: the export stream first, then the import stream.
        if (context instanceof ExportContext && ((ExportContext) context).getStream() != null)
        {
            ((ExportContext) context).getStream().close();
        }
        if (context instanceof ImportContext && ((ImportContext) context).getStream() != null)
        {
            ((ImportContext) context).getStream().close();
        }
    }

    /** Copies a file of this folder to another name in it. */
    public TransferContext copyInternal(ResourceName source, ResourceName dest, MediaRequestInfo req, long ownerId)
        throws TransferPortalException
    {
        TransferContext context = new TransferContext();
        context.setDestination(dest);
        // try-with-resources closes both streams, even on failure; an existing destination file is
        // overwritten.
        try (InputStream in = new FileInputStream(file(source)); OutputStream out = new FileOutputStream(file(dest)))
        {
            in.transferTo(out);
        }
        catch (IOException e)
        {
            context.setCause(e);
            throw new TransferPortalException(e.getMessage(), e);
        }
        return context;
    }

    public TransferPortalStatus getStatus(TransferContext ctx)
    {
        // A recorded cause always gives FAILED. Otherwise the result depends on the destination
        // file. Since store and copyInternal copy before returning, a successful context reads
        // COMPLETE, and reads EXECUTING once its file has been removed.
        if (ctx.getCause() != null)
        {
            return TransferPortalStatus.FAILED;
        }
        return file(ctx.getDestination()).isFile() ? TransferPortalStatus.COMPLETE : TransferPortalStatus.EXECUTING;
    }

    public ResourceName exists(ResourceName source, MediaRequestInfo requestMeta) throws TransferPortalException
    {
        // The returned name is rebuilt from the file name, so it carries the name key as well as
        // the path.
        return file(source).isFile() ? item(file(source).getName()) : null;
    }

    public ResourceName exists(URL source) throws TransferPortalException
    {
        // Only the last segment of the URL path counts: a URL ending in /elsewhere/clip.mxf is
        // checked as clip.mxf in this folder.
        File file = new File(folder(), new File(source.getPath()).getName());
        return file.isFile() ? item(file.getName()) : null;
    }
}
