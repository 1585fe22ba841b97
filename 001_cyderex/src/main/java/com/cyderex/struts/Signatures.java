package com.cyderex.struts;

import org.apache.commons.codec.binary.Hex;

/**
 * String forms of signatures written into pages and URIs.
 */
public final class Signatures {

	private Signatures() {
	}

	/**
	 * The signature in lower-case hex.
	 */
	public static String toString(byte[] signature) {
		return Hex.encodeHexString(signature);
	}

	/**
	 * The hash given to values that are not signed: the empty string, which no signature yields.
	 */
	public static String neutralString() {
		return "";
	}
}
