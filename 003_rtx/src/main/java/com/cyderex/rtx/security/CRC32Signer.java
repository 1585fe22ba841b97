/*
 * Signs by computing a CRC32 checksum over the message plus seed, encoded in the platform default
 * charset, and returns the checksum written as octal digits.
 */
package com.cyderex.rtx.security;

import java.util.zip.CRC32;

import org.apache.commons.lang.StringUtils;

public class CRC32Signer implements RTXSigner {

	private final String seed;
	
	public CRC32Signer(String seed) {
		this.seed = StringUtils.defaultString(seed);
	}
	
	public String getSeed() {
		return seed;
	}

	public byte[] computeSignature(String message, String seed) {
		CRC32 crc = new CRC32();
		byte[] bytes = (message+seed).getBytes();
		crc.update(bytes, 0, bytes.length);
	    // For example, a checksum of 8 returns the bytes of "10".
	    return Long.toOctalString(crc.getValue()).getBytes();
	}
	
	public String toString() {
		return new StringBuffer()
			.append("algorithm=CRC32")
			.append("|seed=")
			.append(seed)
			.toString();
	}
}
