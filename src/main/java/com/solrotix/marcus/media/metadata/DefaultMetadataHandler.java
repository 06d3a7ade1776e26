/*
 * Keeps item metadata as XML files on the local file system. Loading, updating and deleting take
 * the resource name's path key and turn it into the metadata file's path with metadataPath.
 * Storing instead joins the location's path with a name from the default file-name generator.
 * Every failure is logged and rethrown as MetadataException, and streams are closed in finally
 * blocks, where a close failure is only logged.
 */
package com.solrotix.marcus.media.metadata;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.movement.FileNameGenerator;
import com.solrotix.marcus.media.movement.FileNameGeneratorFactory;
import com.solrotix.marcus.media.movement.MediaItemMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import org.jboss.logging.Logger;

/**
 * Local file system storage & recall of "Media Metadata" via XML
 *
 */
public class DefaultMetadataHandler implements FileMetadataHandler {

	private static final Logger log = Logger.getLogger(DefaultMetadataHandler.class);

	private static final String METADATA_EXTENSION = ".xml";

	public DefaultMetadataHandler() {
	}

	@Override
	public MediaItemMetadata loadMetadata(ResourceName name) throws MetadataException {
		String itemPath = name.getKeyProperty("path");

		if (itemPath != null) {
			String sSearchPath = null;
			// Every resource type falls to the default branch, so each one is read from the item
			// path plus the extension.
			switch (name.getType()) {

			default:
				sSearchPath = metadataPath(itemPath);
				return unmarshallItem(sSearchPath);

			}
		}

		// Reached only when the name has no path key.
		return null;
	}

	/**
	 * Locates and attempts to unmarshall a MediaItemMetadata (as xml) from the
	 * file system.
	 *
	 * @param sPath
	 *            File System location of the Xml File Contents
	 * @return
	 *         the metadata read from the XML File.
	 */
	private synchronized MediaItemMetadata unmarshallItem(String sPath) throws MetadataException {
		File xmlFileProfile = null;
		FileInputStream xmlIn = null;
		MediaItemMetadata result = null;
		try {
			xmlFileProfile = new File(sPath);
			xmlIn = new FileInputStream(xmlFileProfile);

			try {
				result = MediaItemMetadata.loadFromXML(xmlIn);
			} catch (Throwable t) {
				log.warn("unparsable ITEM[" + sPath + "]");
				throw new MetadataException(t);
			}

		} catch (IOException e) {
			log.warn("Unable to retrieve Input File Stream for: \"" + sPath + "\" - ", e);
			throw new MetadataException(e);
		} finally {
			try {
				if (xmlIn != null)
					xmlIn.close();
			} catch (IOException e) {
				log.error("Stream close failure?)", e);
			}
		}

		return result;
	}

	@Override
	public void storeMetadata(ResourceName location, MediaItemMetadata metadata) throws MetadataException {
		FileOutputStream xmlOut = null;
		try {
			String locationPath = location.getKeyProperty("path");
			FileNameGenerator fng = FileNameGeneratorFactory.getDefaultFileNameGenerator();
			String filename = fng.generateFileName(metadata);

			// The location path and the generated name are joined with no separator, so the
			// location must end with one; for example "/media/" and "clip" give "/media/clip.xml".
			File xmlFileProfile = new File(locationPath + filename + METADATA_EXTENSION);

			xmlOut = new FileOutputStream(xmlFileProfile);
			MediaItemMetadata.toXML(metadata, xmlOut);
		} catch (Throwable t) {
			log.error("STORE FAILURE: [" + metadata + "]", t);
			throw new MetadataException(t);
		} finally {
			try {
				if (xmlOut != null)
					xmlOut.close();
			} catch (IOException e) {
				log.error("Stream close failure?)", e);
			}
		}
	}

	@Override
	public boolean isMetadataFile(URL url) {
		String itemPath = url.getFile();
		if (itemPath != null) {
			// getFile keeps any query part of the URL, so a URL with a query after the .xml name
			// does not match.
			return itemPath.endsWith(METADATA_EXTENSION);
		}

		return false;
	}

	@Override
	public void deleteMetadata(ResourceName name) throws MetadataException {
		String itemPath = name.getKeyProperty("path");

		if (itemPath != null) {
			try {
				File f = new File(metadataPath(itemPath));
				// delete returns false both when it fails and when no file exists, so only a file
				// that is still present counts as an error, and deleting a missing file succeeds.
				// The exception thrown here is caught below and wrapped again.
				if (!f.delete() && f.exists()) {
					throw new MetadataException("Could not delete " + f);
				}

			} catch (Throwable t) {
				log.error("DELETE FAILURE: [" + name + "]", t);
				throw new MetadataException(t);
			}
		}
	}

	@Override
	public void updateMetadata(ResourceName itemName, MediaItemMetadata metadata) throws MetadataException {
		// Overwrites the file of the item that the name's path points to.
		try {
			MediaItemMetadata.toXML(metadata, new File(metadataPath(itemName.getKeyProperty("path"))));
		} catch (Throwable t) {
			log.error("UPDATE FAILURE: [" + metadata + "]", t);
			throw new MetadataException(t);
		}
	}

	private static String metadataPath(String itemPath) {
		// For example "/media/clip.mpg" becomes "/media/clip.mpg.xml", while "/media/clip.xml" is
		// left as it is.
		return itemPath.endsWith(METADATA_EXTENSION) ? itemPath : itemPath + METADATA_EXTENSION;
	}

}
