package com.lorrotor.model;

import java.net.URI;

/**
 * A store of contents under a base URI, each content named by the hex form of its hash.
 */
public class SiteStore {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final URI base;

	public SiteStore(URI base) {
		this.base = base;
	}

	/**
	 * For example, base "http://host/store" and hash {0x0a, 0xff} give "http://host/store/0aff".
	 */
	public URI fileFor(byte[] uuid) {
		String root = base.toString();
		if (!root.endsWith("/")) {
			root += "/";
		}
		return URI.create(root + bytesToHexString(uuid));
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			result.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
		}
		return result.toString();
	}

	/**
	 * The inverse of bytesToHexString. Text that is not hex of even length throws
	 * IllegalArgumentException.
	 */
	public static byte[] byteStringToHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Not a hex string: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}
}
