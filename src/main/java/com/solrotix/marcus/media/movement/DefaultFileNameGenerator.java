package com.solrotix.marcus.media.movement;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.util.MessageDigestUtil;

import java.security.NoSuchAlgorithmException;

import org.jboss.logging.Logger;

/**
 * Builds "<digest>_<formatName>.<ext>" from the digest of the original's resource name. The
 * format-name part is dropped when it is blank. Disallowed characters are then replaced with '_'.
 */
public class DefaultFileNameGenerator implements FileNameGenerator {

	protected static Logger logger = Logger.getLogger(DefaultFileNameGenerator.class);
	
	public String generateFileName(MediaItemMetadata metadata) {
		if (metadata == null) {
			throw new IllegalArgumentException("Metadata can not be null");
		}
		
		String extension;
		MediaFormat format = metadata.getMediaFormat();
		if (format != null) {
			// Assumes the format has a container format; a null container format throws
			// NullPointerException.
			extension = format.getContainerFormat().defaultExtension();
		}
		else {
			// With no format, getType() also returns null, so the name ends in "unknown_format".
			extension = metadata.getType();
		}
		if (extension == null) {
			extension = "unknown_format";
		}
		
		final String DIGEST_ALGORITHM = "MD5";
		
		ResourceName original = metadata.getOriginal();
		String formatName = metadata.getMediaFormatName();
		// Returned as-is when there is no original or the digest algorithm is unavailable. Callers
		// get this text, never null.
		String ret = "INVALID ITEM INFORMATION"; //Initialize to an INVALID default ret value
		if (original != null) {
			try {
				String hashedOriginal = MessageDigestUtil.digest(DIGEST_ALGORITHM, original.toString());
				// A blank or whitespace-only format name gives "<digest>.<ext>".
				if (formatName != null && !formatName.trim().equals("")) {
					ret = removeInvalidCharacters( hashedOriginal + "_" + formatName + "." + extension );
				}
				else {
					ret = removeInvalidCharacters( hashedOriginal + "." + extension );
				}
			} catch (NoSuchAlgorithmException e) {
				logger.error("Unable to find the specified digest algorithm- " + DIGEST_ALGORITHM, e);
			}
		}
		return ret;
	}
	
	/**
	 * Same rules as above, but the extension comes from the caller instead of the metadata's
	 * format.
	 */
	public String generateFileName(MediaItemMetadata metadata, String extension) {
		if (metadata == null) {
			throw new IllegalArgumentException("Metadata can not be null");
		}

		if (extension == null) {
			extension = "unknown_format";
		}
		
		final String DIGEST_ALGORITHM = "MD5";
		
		ResourceName original = metadata.getOriginal();
		String formatName = metadata.getMediaFormatName();
		String ret = "INVALID ITEM INFORMATION"; //Initialize to an INVALID default ret value
		if (original != null) {
			try {
				String hashedOriginal = MessageDigestUtil.digest(DIGEST_ALGORITHM, original.toString());
				if (formatName != null && !formatName.trim().equals("")) {
					ret = removeInvalidCharacters( hashedOriginal + "_" + formatName + "." + extension );
				}
				else {
					ret = removeInvalidCharacters( hashedOriginal + "." + extension );
				}
			} catch (NoSuchAlgorithmException e) {
				logger.error("Unable to find the specified digest algorithm- " + DIGEST_ALGORITHM, e);
			}
		}
		return ret;
	}
	
	
	
	/**
	 * Replaces characters that are not allowed in file names with underscores.
	 * 
	 * @param value any string value but one that we're going to use as a file name
	 * @return the value with disallowed characters replaced by '_'
	 */
	protected static String removeInvalidCharacters(String value)
	{
		StringBuilder out = new StringBuilder();
		// Only the listed ASCII characters are replaced; every other character passes through.
		// For example, "a:b/c" becomes "a_b_c".
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; ++index) {
			switch (chars[index]) {
				case '\t':
				case '\n':
				case '\r':
				case '"':
				case ',':
				case '/':
				case ':':
				case '=':
				case '\\':
				case '*':
				case '\'':
				case '?': {
					out.append('_');
					break;
				}
				default: {
					out.append(chars[index]);
					break;
				}
			}
		}
		return out.toString();
	}
}
