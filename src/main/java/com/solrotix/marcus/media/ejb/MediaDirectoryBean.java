/*
 * Stateless session bean that serves the media directory's reads to remote and web service clients
 * by passing each call, unchanged, to the media directory service through a JMX proxy. Every
 * forwarding method gets that proxy from directory(), which builds it on the first call and keeps
 * it in the bean instance for later calls. The methods with their own names, such as
 * listInstancesOfItem, elementExists, assetHasInstances and getFrameOffsetsForAsset, call this
 * bean's matching overload rather than the service, so a subclass that overrides an overload
 * changes both views. The two format methods for the web service wrap a single format, or none, in
 * a format collection.
 */
package com.solrotix.marcus.media.ejb;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaCollection;
import com.solrotix.marcus.media.MediaElement;
import com.solrotix.marcus.media.MediaFragment;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.MediaPortalException;
import com.solrotix.marcus.media.MediaTree;
import com.solrotix.marcus.media.Timecode;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.ViewingData;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatCollection;
import com.solrotix.marcus.media.server.MediaDirectoryServiceMBean;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.Stateless;
import javax.jws.WebService;
import javax.management.ObjectName;

import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanServerLocator;

/**
 * The media directory's session bean: its remote and web service views hand each call to the media
 * directory service (marcus:service=MediaDirectory). The web service names its overloads apart.
 */
@Stateless
@WebService(endpointInterface = "com.solrotix.marcus.media.ejb.MediaDirectoryWS", targetNamespace = MediaDirectoryWS.NAMESPACE,
	serviceName = "MediaDirectoryBeanService")
public class MediaDirectoryBean implements MediaDirectoryRemote, MediaDirectoryWS
{
	/** The name of the media directory service the bean hands its calls to. */
	public static final String MEDIA_DIRECTORY_SERVICE = "marcus:service=MediaDirectory";

	/**
	 * Cached proxy. It is null until directory() first succeeds, and it stays null after a failed
	 * attempt, so the next call tries again.
	 */
	private MediaDirectoryServiceMBean directory;

	/** The service's proxy, made on the first call: making one asks the MBean server for its info. */
	protected MediaDirectoryServiceMBean directory()
	{
		// Only the first successful call on a bean instance builds the proxy; every later call
		// returns the same one.
		if (directory == null)
		{
			try
			{
				// The proxy is typed by the service's MBean interface and bound to the service of
				// that name on the JBoss MBean server, which is located at the moment the proxy is
				// built.
				directory = (MediaDirectoryServiceMBean) MBeanProxy.get(MediaDirectoryServiceMBean.class,
					new ObjectName(MEDIA_DIRECTORY_SERVICE), MBeanServerLocator.locateJBoss());
			}
			catch (Exception e)
			{
				// Any exception while building the proxy becomes an unchecked
				// IllegalStateException that carries the cause. Callers therefore see it beside,
				// not inside, their declared MediaPortalException.
				throw new IllegalStateException("No media directory service " + MEDIA_DIRECTORY_SERVICE, e);
			}
		}
		// Not null here: either an earlier call set it, or the block above set it or threw.
		return directory;
	}

	public MediaCollection<MediaElement> listElements(ResourceName container) throws MediaPortalException
	{
		return directory().listElements(container);
	}

	public MediaCollection<MediaElement> listElements(Collection<ResourceName> containers) throws MediaPortalException
	{
		return directory().listElements(containers);
	}

	public MediaCollection<MediaItem> listInstancesOf(ResourceName asset) throws MediaPortalException
	{
		return directory().listInstancesOf(asset);
	}

	public MediaCollection<MediaItem> listInstancesOf(ResourceName container, ResourceName asset) throws MediaPortalException
	{
		return directory().listInstancesOf(container, asset);
	}

	public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> containers, ResourceName asset) throws MediaPortalException
	{
		return directory().listInstancesOf(containers, asset);
	}

	/**
	 * The web service name for the collection-and-name overload; it calls this bean's overload,
	 * not the service, so it goes through any override of listInstancesOf.
	 */
	public MediaCollection<MediaItem> listInstancesOfItem(Collection<ResourceName> containers, ResourceName name) throws MediaPortalException
	{
		return listInstancesOf(containers, name);
	}

	public MediaCollection<MediaItem> listInstancesOf(UMID umid) throws MediaPortalException
	{
		return directory().listInstancesOf(umid);
	}

	public MediaCollection<MediaItem> listInstancesOf(ResourceName container, UMID assetUMID) throws MediaPortalException
	{
		return directory().listInstancesOf(container, assetUMID);
	}

	public MediaCollection<MediaItem> listInstancesOf(Collection<ResourceName> containers, UMID assetUMID) throws MediaPortalException
	{
		return directory().listInstancesOf(containers, assetUMID);
	}

	public MediaCollection<MediaAsset> searchAssets(String search) throws MediaPortalException
	{
		return directory().searchAssets(search);
	}

	public MediaCollection<MediaAsset> searchAssets(ResourceName container, String search) throws MediaPortalException
	{
		return directory().searchAssets(container, search);
	}

	public MediaCollection<MediaAsset> searchAssets(Collection<ResourceName> containers, String search) throws MediaPortalException
	{
		return directory().searchAssets(containers, search);
	}

	public MediaCollection<MediaItem> searchItems(String search) throws MediaPortalException
	{
		return directory().searchItems(search);
	}

	public MediaCollection<MediaItem> searchItems(ResourceName container, String search) throws MediaPortalException
	{
		return directory().searchItems(container, search);
	}

	public MediaCollection<MediaItem> searchItems(Collection<ResourceName> containers, String search) throws MediaPortalException
	{
		return directory().searchItems(containers, search);
	}

	public MediaAsset lookupAsset(UMID umid) throws MediaPortalException
	{
		return directory().lookupAsset(umid);
	}

	public MediaAsset lookupAssetFor(ResourceName resourceName) throws MediaPortalException
	{
		return directory().lookupAssetFor(resourceName);
	}

	public MediaElement lookupElement(ResourceName resourceName) throws MediaPortalException
	{
		return directory().lookupElement(resourceName);
	}

	public MediaItem lookupItem(ResourceName resourceName) throws MediaPortalException
	{
		return directory().lookupItem(resourceName);
	}

	/**
	 * The existence checks declare no checked exception, yet a failure to reach the service still
	 * reaches the caller as the IllegalStateException thrown by directory().
	 */
	public boolean exists(ResourceName resourceName)
	{
		return directory().exists(resourceName);
	}

	/**
	 * The web service name of exists(ResourceName); exists(UMID) has its own name, assetExists,
	 * below.
	 */
	public boolean elementExists(ResourceName name)
	{
		return exists(name);
	}

	public boolean exists(UMID umid)
	{
		return directory().exists(umid);
	}

	public boolean assetExists(UMID umid)
	{
		return exists(umid);
	}

	public boolean hasInstances(UMID assetUMID)
	{
		return directory().hasInstances(assetUMID);
	}

	public boolean assetHasInstances(UMID umid)
	{
		// The web service name of hasInstances(UMID); hasInstances(ResourceName) is reached
		// through elementHasInstances.
		return hasInstances(umid);
	}

	public boolean hasInstances(ResourceName assetName)
	{
		return directory().hasInstances(assetName);
	}

	public boolean elementHasInstances(ResourceName name)
	{
		return hasInstances(name);
	}

	/**
	 * maxLevels is passed through without any check, so the service alone decides what zero or a
	 * negative value means.
	 */
	public MediaTree getMediaContainerHierarchy(ResourceName container, int maxLevels) throws MediaPortalException
	{
		return directory().getMediaContainerHierarchy(container, maxLevels);
	}

	public MediaCollection<MediaFragment<ResourceName>> getMediaFragments(ResourceName item) throws MediaPortalException
	{
		return directory().getMediaFragments(item);
	}

	public MediaCollection<MediaFragment<UMID>> getMediaFragments(UMID asset) throws MediaPortalException
	{
		return directory().getMediaFragments(asset);
	}

	/**
	 * The web service name of the UMID overload; the ResourceName overload keeps the name
	 * getMediaFragments.
	 */
	public MediaCollection<MediaFragment<UMID>> getMediaFragmentsForAsset(UMID umid) throws MediaPortalException
	{
		return getMediaFragments(umid);
	}

	public long[] getFrameOffsets(ResourceName item, Timecode itemTimecode) throws MediaPortalException
	{
		return directory().getFrameOffsets(item, itemTimecode);
	}

	public long[] getFrameOffsets(UMID asset, Timecode itemTimecode) throws MediaPortalException
	{
		return directory().getFrameOffsets(asset, itemTimecode);
	}

	/**
	 * The web service name of the UMID overload. point is passed on as the timecode to convert
	 * into frame offsets.
	 */
	public long[] getFrameOffsetsForAsset(UMID umid, Timecode point) throws MediaPortalException
	{
		return getFrameOffsets(umid, point);
	}

	public MediaFormatCollection<? extends MediaFormat> listMediaFormats() throws MediaPortalException
	{
		return directory().listMediaFormats();
	}

	public MediaFormat getMediaFormat(String mediaFormatName) throws MediaPortalException
	{
		return directory().getMediaFormat(mediaFormatName);
	}

	/** @return the format of the name alone, or none */
	public MediaFormatCollection<? extends MediaFormat> getMediaFormatWS(String name) throws MediaPortalException
	{
		// When no format has the name, the null result becomes an empty collection rather than a
		// null answer.
		return formats(getMediaFormat(name));
	}

	public MediaFormat getMediaFormatFor(ResourceName videoItem) throws MediaPortalException
	{
		return directory().getMediaFormatFor(videoItem);
	}

	/** @return the item's format alone, or none */
	public MediaFormatCollection<? extends MediaFormat> getMediaFormatForItem(ResourceName item) throws MediaPortalException
	{
		// As for getMediaFormatWS: a null format for the item gives an empty collection, and a
		// found one gives a collection of size one.
		return formats(getMediaFormatFor(item));
	}

	private static MediaFormatCollection<MediaFormat> formats(MediaFormat format)
	{
		// Example: a null format gives a collection of size 0, and a format F gives a collection
		// of size 1 that holds F. The collection's constructor copies the list into its own
		// ArrayList, so the fixed-size empty or singleton list does not stay inside it.
		return new MediaFormatCollection<MediaFormat>(format == null ? Collections.<MediaFormat>emptyList() : Collections.singletonList(format));
	}

	/**
	 * Unlike most reads here, this one declares no checked exception.
	 */
	public List<ViewingData> getViewingDataFor(ResourceName item)
	{
		return directory().getViewingDataFor(item);
	}
}
