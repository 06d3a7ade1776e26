package com.solrotix.marcus.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the addresses of a CORBA object from its stringified IOR ("IOR:" and the hexadecimal
 * CDR encapsulation of the IOR), from the IIOP profiles that it holds.
 */
public final class IORUtils {

	private static final String IOR_PREFIX = "IOR:";

	/** The profile tag of an IIOP profile. */
	private static final int TAG_INTERNET_IOP = 0;

	private IORUtils() {
	}

	/** @return true when s is a stringified IOR */
	public static boolean isParsableProtocol(String s) {
		return s != null && s.regionMatches(true, 0, IOR_PREFIX, 0, IOR_PREFIX.length());
	}

	/**
	 * @return the host and port of each IIOP profile of the IOR, in the order they stand
	 * @throws IOException when ior is not a well-formed stringified IOR
	 */
	public static InetSocketAddress[] getHostInformation(String ior) throws IOException {
		if (!isParsableProtocol(ior)) {
			throw new IOException("Not a stringified IOR: " + ior);
		}
		String hex = ior.substring(IOR_PREFIX.length()).trim();
		if (hex.length() % 2 != 0) {
			throw new IOException("Odd number of hexadecimal digits in IOR");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IOException("Not a hexadecimal digit in IOR");
			}
			data[i] = (byte) (high << 4 | low);
		}
		try {
			ByteBuffer ior_ = encapsulation(data);
			readString(ior_); // type id
			int profiles = readLong(ior_);
			List<InetSocketAddress> hosts = new ArrayList<InetSocketAddress>();
			for (int i = 0; i < profiles; i++) {
				int tag = readLong(ior_);
				byte[] profile = new byte[readLong(ior_)];
				ior_.get(profile);
				if (tag == TAG_INTERNET_IOP) {
					ByteBuffer body = encapsulation(profile);
					body.get(); // major version
					body.get(); // minor version
					String host = readString(body);
					align(body, 2);
					int port = body.getShort() & 0xffff;
					hosts.add(InetSocketAddress.createUnresolved(host, port));
				}
			}
			return hosts.toArray(new InetSocketAddress[hosts.size()]);
		} catch (RuntimeException e) {
			throw new IOException("Malformed IOR: " + e.getMessage(), e);
		}
	}

	/** @return the content of a CDR encapsulation, its byte order set from its first octet */
	private static ByteBuffer encapsulation(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(buffer.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		return buffer;
	}

	private static void align(ByteBuffer buffer, int boundary) {
		int rest = buffer.position() % boundary;
		if (rest != 0) {
			buffer.position(buffer.position() + boundary - rest);
		}
	}

	private static int readLong(ByteBuffer buffer) {
		align(buffer, 4);
		return buffer.getInt();
	}

	private static String readString(ByteBuffer buffer) {
		byte[] text = new byte[readLong(buffer)];
		buffer.get(text);
		// the length counts the terminating NUL
		return new String(text, 0, Math.max(0, text.length - 1), StandardCharsets.ISO_8859_1);
	}
}
