/*
 * Signer contract: a stored seed and signature bytes for message plus seed.
 */
package com.cyderex.rtx.security;

public interface RTXSigner {
	
	public String getSeed();	
	public byte[] computeSignature(String message, String seed);

}
