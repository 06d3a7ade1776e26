/*
 * Writes media objects to XML and reads them back, then compares them with equals and their
 * getters. The objects covered are items, containers, lists, assets, snippets, timecodes,
 * collections, trees and formats. Most objects use their own toXML and loadFromXML or their XML
 * constructors, while trees go through the private toXML helper, which marshals with a JAXB
 * context for the object's runtime class. The name and item helpers build fixtures in the
 * example.media domain, and the round-trip checks compare read items with fresh items built from
 * the same key.
 */
package com.solrotix.marcus.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrotix.marcus.locator.ResourceImpl;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceTree;
import com.solrotix.marcus.media.format.AudioFormatImpl;
import com.solrotix.marcus.media.format.Dimension;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.MediaFormatImpl;
import com.solrotix.marcus.media.format.VideoFormatImpl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MediaXmlTest {

	private static ResourceName name(String type, String key) throws Exception {
		return new ResourceName("example.media:type=" + type + ",name=" + key);
	}

	/**
	 * Every item has the same duration and UMID type, and its title depends only on the key, so
	 * the comparisons expect two items made from the same key to be equal.
	 */
	private static MediaItemImpl item(String key) throws Exception {
		MediaItemImpl item = new MediaItemImpl();
		item.setResourceName(name("MediaItem", key));
		item.setTitle("Title " + key);
		item.setDuration(new TimecodeImpl(25, false, 0, 1, 2, 3, 0));
		item.setUMID(new UMID(UMID.TYPE_PICTURE));
		return item;
	}

	@Test
	public void elementsReadBackEqual() throws Exception {
		MediaItemImpl item = item("a");
		// Holds a String and an Integer so that the read-back values can show that each one keeps
		// its type.
		Map<String, Serializable> others = new HashMap<String, Serializable>();
		others.put("reel", "R12");
		others.put("takes", Integer.valueOf(3));
		item.setOthers(others);
		MediaItemImpl readItem = new MediaItemImpl(MediaElementImpl.toXML(item));
		assertEquals(item, readItem);
		assertFalse(readItem.isContainer());
		assertEquals("Title a", readItem.getTitle());
		assertEquals(item.getUMID(), readItem.getUMID());
		assertEquals(item.getDuration(), readItem.getDuration());
		assertEquals("R12", readItem.getOther("reel"));
		assertEquals(Integer.valueOf(3), readItem.getOther("takes"));
		// An item copied with the copy constructor must not be written as a container.
		assertFalse(MediaElementImpl.toXML(new MediaItemImpl(item)).contains("isContainer=\"true\""));

		MediaContainerImpl container = new MediaContainerImpl();
		container.setResourceName(name("MediaContainer", "c"));
		container.setTitle("Box");
		// Only the HD default is set, so the read container must give null for SD and the set
		// value for HD.
		container.setDefaultFormatFor(MediaFormat.Definition.HD, "XDCAM-HD");
		MediaElementImpl readContainer = MediaElementImpl.loadFromXML(MediaElementImpl.toXML(container));
		assertTrue(readContainer instanceof MediaContainerImpl);
		assertEquals(container, readContainer);
		assertEquals("Box", readContainer.getTitle());
		assertNull(((MediaContainerImpl) readContainer).getDefaultFormatFor(MediaFormat.Definition.SD));
		assertEquals("XDCAM-HD", ((MediaContainerImpl) readContainer).getDefaultFormatFor(MediaFormat.Definition.HD));
		// An anonymous subclass built from a container's XML still reports isContainer, so the
		// flag comes from the XML and not from the class.
		assertTrue(new MediaElementImpl(MediaElementImpl.toXML(container)) { }.isContainer());
		// Hand-written XML sets readable to false, lists two supported formats and has one empty
		// DefaultFormat element before the one holding XDCAM-HD.
		MediaContainerImpl constructed = new MediaContainerImpl("<MediaContainer readable=\"false\"><SupportedFormat>XDCAM-HD</SupportedFormat>"
				+ "<SupportedFormat>DV25</SupportedFormat><DefaultFormat/><DefaultFormat>XDCAM-HD</DefaultFormat></MediaContainer>");
		assertFalse(constructed.isReadable());
		// Supported formats are read back in document order.
		assertEquals(Arrays.asList("XDCAM-HD", "DV25"), constructed.getSupportedFormats());
		assertEquals("XDCAM-HD", constructed.getDefaultFormatFor(MediaFormat.Definition.HD));

		MediaAssetImpl asset = new MediaAssetImpl(item);
		asset.setOwner("news");
		MediaAssetImpl readAsset = MediaAssetImpl.loadFromXML(MediaAssetImpl.toXML(asset));
		assertEquals(asset, readAsset);
		assertEquals("news", readAsset.getOwner());
		// Two assets built with the default constructor are equal and share a hash code, so the
		// set keeps one of them.
		assertEquals(1, new java.util.HashSet<MediaAsset>(Arrays.asList(new MediaAssetImpl(), new MediaAssetImpl())).size());

		MediaSnippetImpl snippet = new MediaSnippetImpl();
		snippet.setUMID(new UMID(UMID.TYPE_PICTURE));
		snippet.setSnippetName("goal");
		snippet.setStartingFrame(new TimecodeImpl(25, false, 0, 0, 1, 0, 0));
		// The snippet is written with the asset writer and read with the snippet constructor, and
		// the result keeps its snippet name and starting frame.
		MediaSnippetImpl readSnippet = new MediaSnippetImpl(MediaAssetImpl.toXML(snippet));
		assertEquals("goal", readSnippet.getSnippetName());
		assertEquals(snippet.getStartingFrame(), readSnippet.getStartingFrame());

		Timecode timecode = new TimecodeImpl(30, true, 1, 2, 3, 4, 0);
		// A 30 fps drop-frame timecode survives the XML round trip.
		assertEquals(timecode, TimecodeImpl.loadFromXML(TimecodeImpl.toXML(timecode)));
	}

	@Test
	public void listsKeepTheirEntries() throws Exception {
		MediaListImpl<MediaItem> list = new MediaListImpl<MediaItem>();
		list.setResourceName(name("MediaContainer", "l"));
		list.add(item("1"));
		list.add(item("2"));
		list.setAttribute("note", "kept");
		// The list is made read-only before writing, and the read list must keep that flag.
		list.setWritable(false);
		MediaListImpl<?> read = new MediaListImpl<MediaItem>(MediaElementImpl.toXML(list));
		assertFalse(read.isWritable());
		assertEquals(2, read.size());
		// Entries read back wrap their elements, and getSource gives the original item.
		assertEquals(item("1"), read.toArray()[0].getSource());
		assertEquals("kept", read.getAttribute("note"));

		// another implementation of MediaList is written as a list, not as a plain container
		MediaElement other = (MediaElement) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MediaList.class}, (proxy, method, args) -> method.invoke(list, args));
		// The dynamic proxy implements only MediaList and forwards each call to the real list, so
		// the adapter turns it into a MediaListImpl with the same two entries.
		MediaElement marshalled = new MediaElementImpl.ElementXmlAdapter().marshal(other);
		assertTrue(marshalled instanceof MediaListImpl);
		assertEquals(2, ((MediaListImpl<?>) marshalled).size());
	}

	@Test
	public void collectionsAndTreesReadBack() throws Exception {
		// The collection mixes a bare item with an asset, and each is read back in its place.
		MediaCollection<Object> collection = new MediaCollection<Object>(
				Arrays.<Object>asList(item("1"), new MediaAssetImpl(item("2"))));
		MediaCollection<?> readCollection = MediaCollection.loadFromXML(collection.toXML());
		assertEquals(2, readCollection.size());
		assertEquals(item("1"), readCollection.get(0));

		MediaTree tree = new MediaTree();
		MediaContainerImpl top = new MediaContainerImpl();
		top.setResourceName(name("MediaContainer", "top"));
		// addChild returns the new child node, which then takes the leaf.
		MediaTree child = tree.addChild(top);
		child.addChild(item("leaf"));
		MediaTree readTree = (MediaTree) MediaTree.loadFromXML(toXML(tree));
		// The tree's root node has no value of its own, and its first child holds the top
		// container.
		assertNull(readTree.getValue());
		MediaTree readChild = readTree.getChildren().get(0);
		assertEquals(top, readChild.getValue());
		// Parent and root links are rebuilt on reading, so they point to the very same root
		// object.
		assertSame(readTree, readChild.getParent());
		assertEquals(item("leaf"), readChild.getChildren().get(0).getValue());
		assertSame(readTree, readChild.getChildren().get(0).getRoot());

		// The list gives the path from the top resource, and the leaf goes below it, so the read
		// tree's value is the provider and its first child is the leaf.
		ResourceTree resources = new ResourceTree(Arrays.<com.solrotix.marcus.locator.Resource>asList(
				new ResourceImpl("root", name("Provider", "p"))), new ResourceImpl("leaf", name("MediaPortal", "m")));
		ResourceTree readResources = (ResourceTree) ResourceTree.loadFromXML(toXML(resources.getRoot()));
		assertEquals(name("Provider", "p"), readResources.getValue().getResourceName());
		assertEquals("leaf", readResources.getChildren().get(0).getValue().getShortDisplayName());
	}

	@Test
	public void formatsReadBackEqual() throws Exception {
		VideoFormatImpl video = new VideoFormatImpl();
		video.setName("hd");
		video.setDisplayName("HD 1080i");
		video.setAspectRatio(Dimension.valueOf("16:9"));
		video.setResolution(new Dimension(1920, 1080));
		video.setFrameRate(29.97f);
		String xml = video.toXML();
		// The aspect ratio is written as the colon form that Dimension.valueOf parses, and the
		// resolution as width x height.
		assertTrue(xml.contains("aspect=\"16:9\""));
		assertTrue(xml.contains("resolution=\"1920x1080\""));
		// loadFromXML picks the subclass from the XML, so the video format reads back as a
		// VideoFormatImpl.
		MediaFormat readVideo = MediaFormatImpl.loadFromXML(xml);
		assertTrue(readVideo instanceof VideoFormatImpl);
		assertEquals(video, readVideo);
		assertEquals(new Dimension(16, 9), ((VideoFormatImpl) readVideo).getAspectRatio());

		AudioFormatImpl audio = new AudioFormatImpl();
		audio.setName("pcm");
		assertEquals(audio, MediaFormatImpl.loadFromXML(audio.toXML()));
	}

	private static String toXML(Object o) throws Exception {
		java.io.StringWriter out = new java.io.StringWriter();
		javax.xml.bind.JAXBContext.newInstance(o.getClass()).createMarshaller().marshal(o, out);
		return out.toString();
	}
}
