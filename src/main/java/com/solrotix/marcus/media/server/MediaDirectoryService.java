/*
 * MBean service behind the media directory. It joins two stores: a media portal reached through
 * the provider registry, which holds containers and items, and a media asset management server
 * (MAM) reached over a transporter client, which holds assets, instance registrations and external
 * reference ids. portal(), registry() and mam() connect lazily and are reset by their setters, so
 * a changed setting applies on the next call. Writes announce their results through a sender that
 * is fetched from the notification service on each use, and are skipped when there is none. The
 * parsed configuration drives auto-promotion, archiving, property mapping and promote actions, and
 * the format file is read and rewritten whole on each change.
 */
package com.solrotix.marcus.media.server;

import com.solrotix.marcus.client.TransporterClient;
import com.solrotix.marcus.dad.db.TrackedItem;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.registry.ProviderRegistryServiceMBean;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaAssetImpl;
import com.solrotix.marcus.media.MediaAssetManagement;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaContainer;
import com.solrotix.marcus.media.MediaDirectoryNotificationSender;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaItemImpl;
import com.solrotix.marcus.media.MediaPointer;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.MediaTree;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.ViewingData;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatCollection;
import com.solrotix.marcus.media.movement.TransferPortal;
import com.solrotix.marcus.media.util.MediaFragmentUtil;
import com.solrotix.marcus.util.xml.XmlElementUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.management.ObjectName;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.ha.jmx.HAServiceMBeanSupport;
import org.jboss.metadata.MetaData;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.util.StringPropertyReplacer;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The media directory: element operations go to the media portal of the provider registry, asset
 * operations to the media asset management server (MAM), and each change is sent through the
 * media directory notification service. Its configuration reads:
 *
 * <pre>
 * &lt;MediaDirectory&gt;
 *   &lt;AutoPromote&gt;&lt;ResourceName&gt;<i>place whose registered items are promoted</i>&lt;/ResourceName&gt;&lt;/AutoPromote&gt;
 *   &lt;Archive&gt;&lt;ResourceName&gt;<i>place whose promoted items archive their asset</i>&lt;/ResourceName&gt;&lt;/Archive&gt;
 *   &lt;ItemPropertyToExternalReferenceID&gt;
 *     &lt;Mapping property="<i>item property</i>" externalSystem="<i>external reference key</i>"/&gt;
 *   &lt;/ItemPropertyToExternalReferenceID&gt;
 *   &lt;PromoteAction class="<i>PromoteMediaItemAction class</i>"&gt;<i>its configuration</i>&lt;/PromoteAction&gt;
 *   &lt;AssetInstanceReconciliation&gt;<i>read by AssetInstanceReconciliation</i>&lt;/AssetInstanceReconciliation&gt;
 * &lt;/MediaDirectory&gt;
 * </pre>
 *
 * The media formats are kept in the MediaFormats document that the media format handler connection
 * string names (a file, first filled from the media-formats.xml shipped with the service).
 */
public class MediaDirectoryService extends HAServiceMBeanSupport implements MediaDirectoryServiceMBean
{
    /**
     * Appended after every entry of the text attributes below.
     */
    private static final String LINEFEED = System.getProperty("line.separator");

    private ObjectName providerRegistryName;
    /**
     * This proxy and the two below are null until first use. The setters reset them, so the next
     * call reconnects with the new setting.
     */
    private ProviderRegistryServiceMBean providerRegistry;
    private MediaPortal mediaPortal;
    private String mediaAssetManagementConnectString;
    private MediaAssetManagement mediaAssetManagement;
    private String mediaFormatHandlerConnectionString;
    private ObjectName notificationServiceName;
    private boolean useItemTrackingDatabase;
    private String configurationFile;
    private Element configuration;
    /**
     * These four are replaced by new objects in setConfiguration, never changed in place.
     */
    private List<ResourceName> autoPromoteLocations = new ArrayList<ResourceName>();
    private List<ResourceName> archiveLocations = new ArrayList<ResourceName>();
    private Map<String, String> itemPropertyToExternalReferenceID = new LinkedHashMap<String, String>();
    private List<PromoteMediaItemAction> promoteActions = new ArrayList<PromoteMediaItemAction>();
    /**
     * Built by formatsContext() on first use and then kept.
     */
    private JAXBContext formatsContext;

    // MBEAN SUPPORT

    public void setProviderRegistry(ObjectName registry)
    {
        this.providerRegistryName = registry;
        // The portal has to be dropped too, because portal() gets the portal's MBean name from the
        // registry, and the old name belongs to the old registry.
        this.providerRegistry = null;
        this.mediaPortal = null;
    }

    public ObjectName getProviderRegistry()
    {
        return providerRegistryName;
    }

    public void setMediaAssetManagementConnectString(String connectStr)
    {
        this.mediaAssetManagementConnectString = connectStr;
        this.mediaAssetManagement = null;
    }

    public String getMediaAssetManagementConnectString()
    {
        return mediaAssetManagementConnectString;
    }

    public void setMediaFormatHandlerConnectionString(String connectionString)
    {
        this.mediaFormatHandlerConnectionString = connectionString;
    }

    public String getMediaFormatHandlerConnectionString()
    {
        return mediaFormatHandlerConnectionString;
    }

    public void setMediaDirectoryNotificationServiceName(ObjectName serviceName)
    {
        this.notificationServiceName = serviceName;
    }

    public ObjectName getMediaDirectoryNotificationServiceName()
    {
        return notificationServiceName;
    }

    public boolean getUseItemTrackingDatabase()
    {
        return useItemTrackingDatabase;
    }

    public void setUseItemTrackingDatabase(boolean useItemTrackingDatabase)
    {
        this.useItemTrackingDatabase = useItemTrackingDatabase;
    }

    /** Reads the file, or the class path resource of that name, with ${property} values replaced. */
    public void setConfigurationFile(String configurationFile) throws Exception
    {
        this.configurationFile = configurationFile;
        // A path that names an existing file wins; otherwise the name is looked up as a resource
        // on the context class loader, and a null stream means neither was found.
        InputStream in = new File(configurationFile).isFile() ? new FileInputStream(configurationFile)
            : Thread.currentThread().getContextClassLoader().getResourceAsStream(configurationFile);
        if (in == null)
        {
            throw new IllegalArgumentException("No configuration file " + configurationFile);
        }
        String text;
        try
        {
            // The whole file is read as UTF-8, and ${...} placeholders are replaced with system
            // property values before parsing, so the XML parser only ever sees the replaced text.
            text = StringPropertyReplacer.replaceProperties(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        finally
        {
            in.close();
        }
        // configurationFile is already stored by now, so a parse failure leaves the new name
        // recorded while the old parsed settings stay in effect.
        setConfiguration(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(text))).getDocumentElement());
    }

    public String getConfigurationFile()
    {
        return configurationFile;
    }

    public void setConfiguration(Element configuration) throws Exception
    {
        // Everything is built in local collections and assigned only at the end. An exception,
        // such as an unknown action class or one without the needed constructor, therefore leaves
        // all earlier settings in place. A null element clears all four.
        List<ResourceName> autoPromote = new ArrayList<ResourceName>();
        List<ResourceName> archive = new ArrayList<ResourceName>();
        Map<String, String> mapping = new LinkedHashMap<String, String>();
        List<PromoteMediaItemAction> actions = new ArrayList<PromoteMediaItemAction>();
        if (configuration != null)
        {
            Element element = MetaData.getOptionalChild(configuration, "AutoPromote");
            if (element != null)
            {
                // AutoPromote and Archive are optional; when either is absent, its list stays
                // empty.
                autoPromote.addAll(XmlElementUtils.getConfigChildren(element, ResourceName.class, "ResourceName"));
            }
            element = MetaData.getOptionalChild(configuration, "Archive");
            if (element != null)
            {
                archive.addAll(XmlElementUtils.getConfigChildren(element, ResourceName.class, "ResourceName"));
            }
            element = MetaData.getOptionalChild(configuration, "ItemPropertyToExternalReferenceID");
            if (element != null)
            {
                for (Iterator<?> it = MetaData.getChildrenByTagName(element, "Mapping"); it.hasNext();)
                {
                    Element mappingElement = (Element) it.next();
                    // A later Mapping for the same property overwrites the earlier one, and the
                    // LinkedHashMap keeps the order of first appearance for the text attribute.
                    mapping.put(mappingElement.getAttribute("property"), mappingElement.getAttribute("externalSystem"));
                }
            }
            for (Iterator<?> it = MetaData.getChildrenByTagName(configuration, "PromoteAction"); it.hasNext();)
            {
                Element actionElement = (Element) it.next();
                // Each PromoteAction element names a class that must have a public constructor
                // taking the action's own Element. It is loaded through the context class loader,
                // and a new instance is made on every configuration load.
                Class<?> actionClass = Thread.currentThread().getContextClassLoader().loadClass(actionElement.getAttribute("class"));
                actions.add((PromoteMediaItemAction) actionClass.getConstructor(Element.class).newInstance(actionElement));
            }
        }
        this.configuration = configuration;
        this.autoPromoteLocations = autoPromote;
        this.archiveLocations = archive;
        this.itemPropertyToExternalReferenceID = mapping;
        this.promoteActions = actions;
    }

    public Element getConfiguration()
    {
        return configuration;
    }

    /**
     * With a file set, the file is read again, so edits on disk apply. Otherwise the held element
     * is parsed again, which rebuilds the promote actions. A failure is only logged, and the
     * previous settings stay.
     */
    public void reloadConfiguration()
    {
        try
        {
            if (configurationFile != null)
            {
                setConfigurationFile(configurationFile);
            }
            else
            {
                setConfiguration(configuration);
            }
        }
        catch (Exception e)
        {
            log.warn("Could not reload the configuration", e);
        }
    }

    public String getAutoPromoteLocations()
    {
        return join(autoPromoteLocations);
    }

    public String getArchiveLocations()
    {
        return join(archiveLocations);
    }

    public String getItemPropertyToExternalReferenceIDMapping()
    {
        // Example: a mapping from property "clip" to key "ext" gives the line "clip -> ext"
        // followed by the line separator; an empty mapping gives an empty string.
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : itemPropertyToExternalReferenceID.entrySet())
        {
            buffer.append(entry.getKey()).append(" -> ").append(entry.getValue()).append(LINEFEED);
        }
        return buffer.toString();
    }

    private static String join(Collection<?> values)
    {
        StringBuilder buffer = new StringBuilder();
        for (Object value : values)
        {
            buffer.append(value).append(LINEFEED);
        }
        return buffer.toString();
    }

    // MEDIA DIRECTORY: ELEMENTS

    public MediaCollection<MediaElement> listElements(ResourceName container) throws MediaPortalException
    {
        return portal().list(container);
    }

    public MediaCollection<MediaElement> listElements(Collection<ResourceName> containers) throws MediaPortalException
    {
        return portal().list(containers);
    }

    public MediaCollection<MediaItem> listInstancesOf(ResourceName asset) throws SecurityException, MediaPortalException
    {
        return portal().listInstancesOf(asset);
    }

    public MediaCollection<MediaItem> listInstancesOf(ResourceName container, ResourceName asset) throws SecurityException, MediaPortalException
    {
        return portal().listInstancesOf(container, asset);
    }

    public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> containers, ResourceName asset) throws SecurityException, MediaPortalException
    {
        return portal().listInstancesOf(containers, asset);
    }

    public MediaCollection<MediaItem> listInstancesOf(UMID umid) throws MediaPortalException
    {
        // A null container list means every provider; the cast selects the collection overload.
        return listInstancesOf((Collection<ResourceName>) null, umid);
    }

    public MediaCollection<MediaItem> listInstancesOf(ResourceName container, UMID assetUMID) throws MediaPortalException
    {
        // A single container becomes a one-element list, while a null container stays null and so
        // means every provider.
        return listInstancesOf(container == null ? null : Collections.singletonList(container), assetUMID);
    }

    /**
     * The items that the portals know by the UMID, and the instances registered with the MAM that
     * the portals still hold, within the containers' providers (all when containers is null).
     */
    public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> containers, UMID assetUMID) throws MediaPortalException
    {
        // Keyed by resource name in insertion order, with the portal's results first. A portal
        // item therefore wins over a MAM registration of the same name, and the result lists the
        // portal's items before the registered ones.
        Map<ResourceName, MediaItem> items = new LinkedHashMap<ResourceName, MediaItem>();
        for (MediaItem item : portal().listInstancesOf(containers, assetUMID))
        {
            items.put(item.getResourceName(), item);
        }
        for (ResourceName name : mam().listRegisteredInstances(assetUMID))
        {
            // A registration adds an item only when the portal did not return it, its provider is
            // among the containers' providers, and the portal still has it. A registration whose
            // item is gone from the portal is left out.
            if (!items.containsKey(name) && within(name, containers) && portal().exists(name))
            {
                // The portal's element is copied and given the asset's UMID, so every item in the
                // result carries the UMID that was asked for. The cast expects the registered name
                // to resolve to an item.
                MediaItemImpl item = new MediaItemImpl((MediaItem) portal().lookup(name));
                item.setUMID(assetUMID);
                items.put(name, item);
            }
        }
        return new MediaCollection<MediaItem>(new ArrayList<MediaItem>(items.values()));
    }

    private static boolean within(ResourceName name, Collection<ResourceName> places)
    {
        // null places means no restriction, whereas an empty collection matches nothing and yields
        // false.
        if (places == null)
        {
            return true;
        }
        for (ResourceName place : places)
        {
            // Each place is tested with isSameProvider against the name, and the first place that
            // passes ends the search.
            if (place.isSameProvider(name))
            {
                return true;
            }
        }
        return false;
    }

    public MediaCollection<MediaAsset> searchAssets(String search) throws MediaPortalException
    {
        return searchAssets((Collection<ResourceName>) null, search);
    }

    public MediaCollection<MediaAsset> searchAssets(ResourceName container, String search) throws MediaPortalException
    {
        return searchAssets(container == null ? null : Collections.singletonList(container), search);
    }

    public MediaCollection<MediaAsset> searchAssets(Collection<ResourceName> containers, String search) throws MediaPortalException
    {
        // The search string is parsed with the parser of the media portal service, and the MAM's
        // result is copied into a new list for the collection.
        return new MediaCollection<MediaAsset>(new ArrayList<MediaAsset>(
            mam().searchAssets(containers, AbstractMediaPortalService.parseSearchString(search))));
    }

    public MediaCollection<MediaItem> searchItems(String search) throws MediaPortalException
    {
        return portal().search(search);
    }

    public MediaCollection<MediaItem> searchItems(ResourceName container, String search) throws MediaPortalException
    {
        return portal().search(container, search);
    }

    public MediaCollection<MediaItem> searchItems(Collection<ResourceName> containers, String search) throws MediaPortalException
    {
        return portal().search(containers, search);
    }

    public MediaAsset lookupAsset(UMID umid) throws MediaPortalException
    {
        return mam().lookupMediaAsset(umid);
    }

    /** The asset of the item's UMID, or, with the item tracking database, of the UMID it is tracked by. */
    public MediaAsset lookupAssetFor(ResourceName resourceName) throws MediaPortalException
    {
        // lookupItem throws when the name is not an item, so no asset is ever returned for a
        // container.
        UMID umid = lookupItem(resourceName).getUMID();
        // The tracking database is asked only when the item carries no UMID and tracking is
        // switched on.
        if (umid == null && useItemTrackingDatabase)
        {
            for (TrackedItem tracked : mam().getTrackedItems(Collections.singletonList(resourceName)))
            {
                // Only entries for exactly this name count; when several match, the last one wins.
                if (resourceName.equals(tracked.getResourceName()))
                {
                    umid = tracked.getUMID();
                }
            }
        }
        return umid == null ? null : lookupAsset(umid);
    }

    public MediaElement lookupElement(ResourceName resourceName) throws MediaPortalException
    {
        return portal().lookup(resourceName);
    }

    public MediaItem lookupItem(ResourceName resourceName) throws MediaPortalException
    {
        MediaElement element = lookupElement(resourceName);
        // A null lookup result fails this test as well and gets the same exception.
        if (!(element instanceof MediaItem))
        {
            throw new MediaPortalException(resourceName + " is not a media item");
        }
        return (MediaItem) element;
    }

    public boolean exists(ResourceName resourceName)
    {
        try
        {
            // Any exception, including a portal that cannot be reached, makes the answer false
            // instead of being thrown.
            return portal().exists(resourceName);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean exists(UMID umid)
    {
        try
        {
            // Any failure of the MAM lookup also counts as no asset.
            return lookupAsset(umid) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean hasInstances(UMID assetUMID)
    {
        try
        {
            // This builds on listInstancesOf(UMID), so it also counts MAM registrations whose
            // items are still in the portal.
            return !listInstancesOf(assetUMID).isEmpty();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean hasInstances(ResourceName assetName)
    {
        try
        {
            // Asks the portal for instances of the named asset, and any failure counts as none.
            return !listInstancesOf(assetName).isEmpty();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public MediaTree getMediaContainerHierarchy(ResourceName container, int maxLevels) throws MediaPortalException
    {
        return portal().getMediaContainerHierarchy(container, maxLevels);
    }

    public MediaCollection<MediaFragment<ResourceName>> getMediaFragments(ResourceName item) throws MediaPortalException, UnsupportedOperationException
    {
        return portal().getMediaFragments(item);
    }

    public MediaCollection<MediaFragment<UMID>> getMediaFragments(UMID asset) throws MediaPortalException, UnsupportedOperationException
    {
        // Fragments of an asset come from the MAM, whereas the ResourceName overload asks the
        // portal.
        return new MediaCollection<MediaFragment<UMID>>(new ArrayList<MediaFragment<UMID>>(mam().getMediaFragmentsFor(asset)));
    }

    public long[] getFrameOffsets(ResourceName item, Timecode itemTimecode) throws MediaPortalException, UnsupportedOperationException
    {
        // The timecode is converted against the item's fragments from the portal; the UMID
        // overload below uses the MAM's fragments.
        return MediaFragmentUtil.frameOffsetForTimecode(getMediaFragments(item), itemTimecode);
    }

    public long[] getFrameOffsets(UMID asset, Timecode itemTimecode) throws MediaPortalException, UnsupportedOperationException
    {
        return MediaFragmentUtil.frameOffsetForTimecode(getMediaFragments(asset), itemTimecode);
    }

    public MediaFormatCollection<? extends MediaFormat> listMediaFormats() throws MediaPortalException
    {
        return loadFormats();
    }

    public MediaFormat getMediaFormat(String mediaFormatName) throws MediaPortalException
    {
        // Reads the format file again on every call; nothing is cached between calls.
        return find(loadFormats(), mediaFormatName);
    }

    private static MediaFormat find(MediaFormatCollection<MediaFormat> formats, String name)
    {
        for (MediaFormat format : formats)
        {
            // The first format whose name matches exactly is returned; null when none does.
            if (format.getName().equals(name))
            {
                return format;
            }
        }
        return null;
    }

    public MediaFormat getMediaFormatFor(ResourceName videoItem) throws MediaPortalException, UnsupportedOperationException
    {
        // The portal's answer comes first. Only when it gives none is the item's own format name
        // looked up in the format file. Example: the portal returns null and the item names "HD",
        // so getMediaFormat("HD") runs, and the result is null if the file holds no "HD".
        MediaFormat format = portal().getMediaFormatFor(videoItem);
        if (format == null)
        {
            String name = lookupItem(videoItem).getMediaFormatName();
            format = name == null ? null : getMediaFormat(name);
        }
        return format;
    }

    /**
     * The URL of the item from each transfer portal of its provider that gives one, with the name of
     * the item's media format; none when the item or its portals cannot be reached, which is logged.
     */
    public List<ViewingData> getViewingDataFor(ResourceName item)
    {
        List<ViewingData> viewingData = new ArrayList<ViewingData>();
        try
        {
            MediaFormat format = getMediaFormatFor(item);
            // The registry lists the transfer portals for the item, and each portal that returns a
            // URL adds one entry.
            for (TransferPortal transferPortal : registry().listTransferPortals(item))
            {
                URL url = transferPortal.getURL(item);
                if (url != null)
                {
                    // All entries share one format name, which is null when no format was found.
                    viewingData.add(new ViewingData(url, format == null ? null : format.getName()));
                }
            }
        }
        catch (Exception e)
        {
            // A failure anywhere ends the loop, and the entries collected before it are still
            // returned.
            log.warn("No viewing data for " + item + ": " + e);
        }
        return viewingData;
    }

    // MEDIA MANAGEMENT

    public MediaElement delete(ResourceName node) throws MediaPortalException
    {
        // The notification follows a successful portal delete; a delete that throws announces
        // nothing.
        MediaElement element = portal().delete(node);
        sendDeleted(element);
        return element;
    }

    public MediaCollection<MediaElement> deleteElements(Collection<ResourceName> nodes) throws MediaPortalException
    {
        MediaCollection<MediaElement> elements = portal().delete(nodes);
        for (MediaElement element : elements)
        {
            sendDeleted(element);
        }
        return elements;
    }

    private void sendDeleted(MediaElement element)
    {
        MediaDirectoryNotificationSender sender = sender();
        // Only deleted items are announced; other elements, such as containers, are not.
        if (element instanceof MediaItem && sender != null)
        {
            sender.sendMediaItemDeleted((MediaItem) element);
        }
    }

    public MediaAsset delete(UMID umid) throws MediaPortalException
    {
        MediaAsset asset = mam().deleteMediaAsset(umid);
        MediaDirectoryNotificationSender sender = sender();
        // A null asset means the MAM had none under the UMID, so nothing is announced.
        if (asset != null && sender != null)
        {
            sender.sendMediaAssetDeleted(asset);
        }
        return asset;
    }

    public MediaCollection<MediaAsset> deleteAssets(Collection<UMID> umids) throws MediaPortalException
    {
        MediaCollection<MediaAsset> assets = new MediaCollection<MediaAsset>();
        for (UMID umid : umids)
        {
            // Each UMID is deleted and announced on its own. An exception stops the loop after the
            // earlier deletions have already happened.
            MediaAsset asset = delete(umid);
            if (asset != null)
            {
                assets.add(asset);
            }
        }
        return assets;
    }

    public boolean update(MediaElement mediaElement) throws MediaPortalException
    {
        boolean updated = portal().update(mediaElement);
        MediaDirectoryNotificationSender sender = sender();
        // Only an update the portal reports as done, and only of an item, is announced.
        if (updated && mediaElement instanceof MediaItem && sender != null)
        {
            sender.sendMediaItemModified((MediaItem) mediaElement);
        }
        return updated;
    }

    public boolean update(MediaAsset asset) throws MediaPortalException
    {
        return update(asset, null);
    }

    /** @return false when the MAM holds no asset of the UMID */
    public boolean update(MediaAsset asset, List<MediaPointer<UMID>> snippets) throws MediaPortalException
    {
        // With no UMID, or with a UMID the MAM doesn't know, nothing is written, so update never
        // creates an asset.
        if (asset.getUMID() == null || lookupAsset(asset.getUMID()) == null)
        {
            return false;
        }
        MediaAsset updated = submit(asset, snippets);
        MediaDirectoryNotificationSender sender = sender();
        if (sender != null)
        {
            // The notification carries the asset the MAM returned, not the caller's argument.
            sender.sendMediaAssetModified(updated);
        }
        return true;
    }

    public MediaAsset create(MediaAsset asset) throws MediaPortalException
    {
        return create(asset, null);
    }

    /** An asset without a UMID is given a new one. */
    public MediaAsset create(MediaAsset asset, List<MediaPointer<UMID>> snippets) throws MediaPortalException
    {
        // The copy gets the generated UMID, so the caller's asset is left unchanged.
        MediaAssetImpl copy = new MediaAssetImpl(asset);
        if (copy.getUMID() == null)
        {
            copy.setUMID(generateUMID());
        }
        MediaAsset created = submit(copy, snippets);
        MediaDirectoryNotificationSender sender = sender();
        if (sender != null)
        {
            sender.sendMediaAssetCreated(created);
        }
        return created;
    }

    private MediaAsset submit(MediaAsset asset, List<MediaPointer<UMID>> snippets) throws MediaPortalException
    {
        // null snippets selects the one-argument submit, and an empty list still goes to the
        // two-argument one.
        return snippets == null ? mam().submitMediaAsset(asset) : mam().submitMediaAsset(asset, snippets);
    }

    public MediaContainer create(MediaContainer mediaContainer) throws MediaPortalException
    {
        // Containers are created without a notification or promotion.
        return portal().create(mediaContainer);
    }

    /** An item created in an auto-promote location is promoted. */
    public MediaItem create(MediaItem item, List<MediaPointer<ResourceName>> snippets) throws MediaPortalException
    {
        MediaItem created = portal().create(item, snippets);
        MediaDirectoryNotificationSender sender = sender();
        if (sender != null)
        {
            sender.sendMediaItemCreated(created);
        }
        // The item is created and announced before any promotion, so a failing promotion throws
        // after the item already exists.
        if (within(created.getResourceName(), autoPromoteLocations))
        {
            // the created copy over the caller's item, so that the caller's properties are promoted too
            promoteItem((MediaItem) new MediaItemImpl(item).clone(created));
        }
        return created;
    }

    /** A UMID of the UUID material method, its material number a random UUID. */
    public UMID generateUMID()
    {
        UUID uuid = UUID.randomUUID();
        // The 16 bytes are the UUID's high half followed by its low half. The signum of 1 makes
        // the number non-negative even when the top bit is set.
        byte[] number = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        return new UMID(UMID.DEFAULT_METADATA_DICTIONARY_VERSION, UMID.TYPE_NOT_IDENTIFIED, UMID.MATERIAL_METHOD_UUID,
            UMID.INSTANCE_METHOD_LOCALREGISTRATION, new BigInteger(1, number));
    }

    /**
     * Makes the item the original of its asset: the asset of the item's UMID, or a new one made from
     * the item. The item's mapped properties become external reference ids of the asset, an item in an
     * archive location archives it, and then each promote action runs; an action that fails is logged.
     */
    public MediaAsset promoteItem(MediaItem item) throws MediaPortalException
    {
        // existing is null both when the item has no UMID and when the MAM knows none under it; in
        // either case the asset is built from the item.
        MediaAsset existing = item.getUMID() == null ? null : lookupAsset(item.getUMID());
        MediaAssetImpl asset = existing == null ? new MediaAssetImpl(item) : new MediaAssetImpl(existing);
        // A UMID is generated only when neither the existing asset nor the item supplied one.
        if (asset.getUMID() == null)
        {
            asset.setUMID(generateUMID());
        }
        // Each set is copied, so adding values below does not change the sets held by the asset.
        Map<String, Set<String>> ids = new HashMap<String, Set<String>>();
        if (asset.getExternalReferenceIds() != null)
        {
            for (Map.Entry<String, Set<String>> entry : asset.getExternalReferenceIds().entrySet())
            {
                ids.put(entry.getKey(), new LinkedHashSet<String>(entry.getValue()));
            }
        }
        // Example: a mapping from "clip" to "ext" with the item property clip = 42 adds "42" to
        // the set under "ext". A null property adds nothing. Earlier values are kept, and the set
        // drops duplicates.
        for (Map.Entry<String, String> mapping : itemPropertyToExternalReferenceID.entrySet())
        {
            Object value = item.getOther(mapping.getKey());
            if (value != null)
            {
                if (!ids.containsKey(mapping.getValue()))
                {
                    ids.put(mapping.getValue(), new LinkedHashSet<String>());
                }
                ids.get(mapping.getValue()).add(value.toString());
            }
        }
        // This only ever turns archiving on; an asset that is already archived stays archived.
        if (within(item.getResourceName(), archiveLocations))
        {
            asset.setArchived(true);
        }
        // The asset is submitted first, the ids are then set under the UMID the MAM returned, and
        // they are read back so that promoted carries the ids as stored.
        MediaAsset promoted = mam().submitMediaAsset(asset);
        mam().setExternalReferenceIdsFor(promoted.getUMID(), ids);
        promoted.setExternalReferenceIds(mam().getExternalReferenceIdsFor(promoted.getUMID()));

        MediaItemImpl original = new MediaItemImpl(item);
        original.setUMID(promoted.getUMID());
        // The item is registered as the original of itself.
        original.setOriginal(item.getResourceName());
        mam().registerInstance(original);
        // This runs after the item's own registration, so the item appears in the list and is
        // skipped by the name test. Every other instance, including registrations the portal still
        // holds, is registered again with this item as its original.
        for (MediaItem instance : listInstancesOf(promoted.getUMID()))
        {
            if (!instance.getResourceName().equals(item.getResourceName()))
            {
                MediaItemImpl copy = new MediaItemImpl(instance);
                copy.setOriginal(item.getResourceName());
                mam().registerInstance(copy);
            }
        }

        MediaDirectoryNotificationSender sender = sender();
        if (sender != null)
        {
            // A new asset is announced as created and an existing one as modified. The item,
            // carrying its new UMID and original, is announced as modified in both cases.
            if (existing == null)
            {
                sender.sendMediaAssetCreated(promoted);
            }
            else
            {
                sender.sendMediaAssetModified(promoted);
            }
            sender.sendMediaItemModified(original);
        }
        // Actions run in configuration order after the submission and the notifications. Catching
        // Throwable keeps one failing action from stopping later ones or failing the promotion.
        for (PromoteMediaItemAction action : promoteActions)
        {
            try
            {
                action.onPromote(original, promoted);
            }
            catch (Throwable t)
            {
                log.warn("Promote action " + action + " failed on " + item.getResourceName(), t);
            }
        }
        return promoted;
    }

    /** An item in an auto-promote location is promoted instead. */
    public UMID registerInstance(MediaItem item) throws MediaPortalException
    {
        if (within(item.getResourceName(), autoPromoteLocations))
        {
            // The UMID returned is the promoted asset's, which is a new one when the item had
            // none.
            return promoteItem(item).getUMID();
        }
        UMID umid = mam().registerInstance(item);
        // The notification needs one more MAM lookup, which sendAssetModified skips when there is
        // no sender.
        sendAssetModified(umid);
        return umid;
    }

    public boolean unregisterInstance(UMID umid, ResourceName resourceName) throws MediaPortalException
    {
        boolean unregistered = mam().unregisterInstance(umid, resourceName);
        if (unregistered)
        {
            // Only an instance that was actually unregistered is announced.
            sendAssetModified(umid);
        }
        return unregistered;
    }

    public boolean unregisterInstance(MediaItem item) throws MediaPortalException
    {
        return unregisterInstance(item.getUMID(), item.getResourceName());
    }

    private void sendAssetModified(UMID umid) throws MediaPortalException
    {
        MediaDirectoryNotificationSender sender = sender();
        // The asset is looked up only when there is a sender; an asset missing from the MAM sends
        // nothing.
        MediaAsset asset = sender == null ? null : lookupAsset(umid);
        if (asset != null)
        {
            sender.sendMediaAssetModified(asset);
        }
    }

    public Collection<ResourceName> listRegisteredInstances(UMID umid) throws MediaPortalException
    {
        return mam().listRegisteredInstances(umid);
    }

    public Collection<ResourceName> listProvidersForRegisteredInstances(UMID umid) throws MediaPortalException
    {
        return mam().listProvidersForRegisteredInstances(umid);
    }

    public Collection<ResourceName> listRegisteredInstancesByOriginal(ResourceName resourceName) throws MediaPortalException
    {
        return mam().listRegisteredInstancesByOriginal(resourceName);
    }

    public Collection<ResourceName> listProvidersForRegisteredInstancesByOriginal(ResourceName resourceName) throws MediaPortalException
    {
        return mam().listProvidersForRegisteredInstancesByOriginal(resourceName);
    }

    // MEDIA FORMATS

    public synchronized MediaFormat createMediaFormat(final MediaFormat mf) throws MediaPortalException
    {
        // The format methods and loadFormats share this object's lock, so within this service one
        // format change can't interleave its read, check and write with another.
        MediaFormatCollection<MediaFormat> formats = loadFormats();
        // Names must be unique; a duplicate throws before anything is written.
        if (find(formats, mf.getName()) != null)
        {
            throw new MediaPortalException("A media format \"" + mf.getName() + "\" exists already");
        }
        formats.add(mf);
        saveFormats(formats);
        return mf;
    }

    public synchronized MediaFormat updateMediaFormat(final MediaFormat mf) throws MediaPortalException
    {
        // Reentrant lock: the delete and the create run under the lock this method already holds.
        // The format is deleted and added again at the end, so it moves to the end of the file.
        MediaFormat old = deleteMediaFormat(mf.getName());
        if (old == null)
        {
            throw new MediaPortalException("No media format \"" + mf.getName() + "\"");
        }
        return createMediaFormat(mf);
    }

    /** @return the deleted format, null when there was none of the name */
    public synchronized MediaFormat deleteMediaFormat(final String name) throws MediaPortalException
    {
        MediaFormatCollection<MediaFormat> kept = new MediaFormatCollection<MediaFormat>();
        MediaFormat deleted = null;
        // Every format with the name is dropped, and the last one matched is returned.
        for (MediaFormat format : loadFormats())
        {
            if (format.getName().equals(name))
            {
                deleted = format;
            }
            else
            {
                kept.add(format);
            }
        }
        // Nothing is written when no format had the name.
        if (deleted != null)
        {
            saveFormats(kept);
        }
        return deleted;
    }

    /** The JAXB context of the formats document, made once: making one is costly. */
    private synchronized JAXBContext formatsContext() throws JAXBException
    {
        if (formatsContext == null)
        {
            // Bound from MediaFormatCollection alone; the concrete format classes are reached
            // through its XmlElementRef annotations.
            formatsContext = JAXBContext.newInstance(MediaFormatCollection.class);
        }
        return formatsContext;
    }

    @SuppressWarnings("unchecked")
    private synchronized MediaFormatCollection<MediaFormat> loadFormats() throws MediaPortalException
    {
        try
        {
            File file = new File(mediaFormatHandlerConnectionString);
            Object formats;
            // An existing file is read. Otherwise the media-formats.xml resource beside this class
            // is read, and the file gets its first content at the first format change that saves.
            if (file.isFile())
            {
                formats = formatsContext().createUnmarshaller().unmarshal(file);
            }
            else
            {
                InputStream in = MediaDirectoryService.class.getResourceAsStream("media-formats.xml");
                try
                {
                    formats = formatsContext().createUnmarshaller().unmarshal(in);
                }
                finally
                {
                    in.close();
                }
            }
            // The document's root must map to MediaFormatCollection for this cast to hold.
            return (MediaFormatCollection<MediaFormat>) formats;
        }
        catch (Exception e)
        {
            // Any failure, a malformed document included, is reported as a MediaPortalException
            // naming the connection string.
            throw new MediaPortalException("Could not read the media formats of " + mediaFormatHandlerConnectionString, e);
        }
    }

    private void saveFormats(MediaFormatCollection<MediaFormat> formats) throws MediaPortalException
    {
        try
        {
            File file = new File(mediaFormatHandlerConnectionString);
            // Parent directories are created so that the first save can write to a new path; a
            // bare file name has no parent.
            if (file.getParentFile() != null)
            {
                file.getParentFile().mkdirs();
            }
            // The whole collection is marshalled, which replaces the file's previous content.
            formatsContext().createMarshaller().marshal(formats, file);
        }
        catch (Exception e)
        {
            throw new MediaPortalException("Could not write the media formats of " + mediaFormatHandlerConnectionString, e);
        }
    }

    // CONNECTIONS

    /** The media portal of the provider registry. */
    private MediaPortal portal() throws MediaPortalException
    {
        if (mediaPortal == null)
        {
            try
            {
                // The portal's MBean name comes from the registry, so the registry is reached
                // first.
                mediaPortal = (MediaPortal) MBeanProxy.get(MediaPortal.class, registry().getMediaPortalName(), getServer());
            }
            catch (Exception e)
            {
                throw new MediaPortalException("Could not reach the media portal of " + providerRegistryName, e);
            }
        }
        return mediaPortal;
    }

    /** The provider registry. */
    private ProviderRegistryServiceMBean registry() throws MediaPortalException
    {
        if (providerRegistry == null)
        {
            try
            {
                providerRegistry = (ProviderRegistryServiceMBean) MBeanProxy.get(
                    ProviderRegistryServiceMBean.class, providerRegistryName, getServer());
            }
            catch (Exception e)
            {
                throw new MediaPortalException("Could not reach the provider registry " + providerRegistryName, e);
            }
        }
        return providerRegistry;
    }

    /** The media asset management server at the connect string. */
    private MediaAssetManagement mam() throws MediaPortalException
    {
        if (mediaAssetManagement == null)
        {
            try
            {
                // A transporter client proxy for the MAM interface at the connect string.
                mediaAssetManagement = (MediaAssetManagement) TransporterClient.createTransporterClient(
                    mediaAssetManagementConnectString, MediaAssetManagement.class);
            }
            catch (Exception e)
            {
                throw new MediaPortalException("Could not reach the media asset management at " + mediaAssetManagementConnectString, e);
            }
        }
        return mediaAssetManagement;
    }

    /** The sender of the notification service; null when none is named or it is not there. */
    private MediaDirectoryNotificationSender sender()
    {
        // The sender is looked up on every call and never cached, so a notification service that
        // is deployed later is picked up.
        if (notificationServiceName == null)
        {
            return null;
        }
        try
        {
            // The Sender attribute is read from the MBean server. A failure is logged and gives
            // null, so the write that asked for it goes on without announcing.
            return (MediaDirectoryNotificationSender) getServer().getAttribute(notificationServiceName, "Sender");
        }
        catch (Exception e)
        {
            log.warn("No notification service " + notificationServiceName + ": " + e);
            return null;
        }
    }
}
