package com.solrotix.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Message digest helpers.
 */
public final class MessageDigestUtil {

	private MessageDigestUtil() {
	}

	/**
	 * @return the Base64 text of the digest of the UTF-8 bytes of text
	 * @throws NoSuchAlgorithmException when the algorithm is not known
	 */
	public static String digest(String algorithm, String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		return Base64.getEncoder().encodeToString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
