/*
 * Tests item metadata: its XML round trip, its conversion into a media item, the file name
 * generated for it, and the default handler's store, load, update and delete against files in a
 * temporary folder that JUnit makes fresh for each test. Every test gets its metadata from one
 * helper, so all share the same original, format and other properties and differ only in title.
 */
package com.solrotix.marcus.media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.TimecodeImpl;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.media.format.VideoFormatImpl;
import com.solrotix.marcus.media.movement.DefaultFileNameGenerator;
import com.solrotix.marcus.media.movement.MediaItemMetadata;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetadataHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MediaItemMetadata metadata(String title) throws Exception {
		MediaItemMetadata metadata = new MediaItemMetadata();
		metadata.setTitle(title);
		metadata.setOriginal(new ResourceName("example.media:type=MediaItem,name=clip1"));
		metadata.setUMID(new UMID(UMID.TYPE_PICTURE));
		metadata.setDuration(new TimecodeImpl(25, false, 0, 0, 10, 0, 0));
		VideoFormatImpl format = new VideoFormatImpl();
		format.setName("hd");
		format.setContainerFormat(MediaFormat.ContainerFormat.CONTAINER_MXF);
		metadata.setMediaFormat(format);
		metadata.setOther("reel", "R1");
		return metadata;
	}

	@Test
	public void metadataReadsBackFromXml() throws Exception {
		MediaItemMetadata metadata = metadata("Goal");
		// toXML followed by loadFromXML must keep the title, original, UMID, duration and other
		// properties.
		MediaItemMetadata read = MediaItemMetadata.loadFromXML(MediaItemMetadata.toXML(metadata));
		assertEquals("Goal", read.getTitle());
		assertEquals(metadata.getOriginal(), read.getOriginal());
		assertEquals(metadata.getUMID(), read.getUMID());
		assertEquals(metadata.getDuration(), read.getDuration());
		assertEquals("R1", read.getOther("reel"));

		// an item of metadata without an original is its own original, and the metadata stays as it was
		read.setOriginal(null);
		ResourceName name = new ResourceName("example.media:type=MediaItem,name=clip2");
		assertEquals(name, read.toMediaItem(name, null).getOriginal());
		assertNull(read.getOriginal());
	}

	@Test
	public void fileNameComesFromTheOriginal() throws Exception {
		String name = new DefaultFileNameGenerator().generateFileName(metadata("a"));
		assertTrue(name, name.endsWith("_hd.mxf"));
		assertFalse(name, name.contains("/") || name.contains("="));
		// Metadata differing only in title gets the same name, so the title plays no part. The
		// "_hd.mxf" tail comes from the format name and the MXF container, and the slashes and
		// equals signs of the original's resource name do not appear.
		assertEquals(name, new DefaultFileNameGenerator().generateFileName(metadata("b")));
	}

	@Test
	public void defaultHandlerStoresLoadsUpdatesAndDeletes() throws Exception {
		MetadataHandler handler = MetadataHandlerFactory.getDefaultMetadataHandler();
		String dir = folder.getRoot().getAbsolutePath() + File.separator;
		// The container path ends with a separator, and storing must create exactly one file; that
		// file's path without ".xml" is the item path the handler loads from.
		handler.storeMetadata(new ResourceName("p:type=MediaContainer,path=" + dir), metadata("First"));

		File[] files = folder.getRoot().listFiles();
		assertEquals(1, files.length);
		String itemPath = files[0].getPath().substring(0, files[0].getPath().length() - ".xml".length());
		ResourceName item = new ResourceName("p:type=MediaItem,path=" + itemPath);
		assertEquals("First", handler.loadMetadata(item).getTitle());

		// An update rewrites that one file rather than adding another, and delete then leaves the
		// folder empty.
		handler.updateMetadata(item, metadata("Second"));
		assertEquals(1, folder.getRoot().listFiles().length);
		assertEquals("Second", handler.loadMetadata(item).getTitle());

		handler.deleteMetadata(item);
		assertEquals(0, folder.getRoot().listFiles().length);
	}
}
