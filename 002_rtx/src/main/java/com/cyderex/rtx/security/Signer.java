/*
 * Supplies a seed and computes signature bytes for a message with a given seed.
 */
package com.cyderex.rtx.security;

public interface Signer {

	public abstract String getSeed();

	public abstract byte[] computeSignature(String message, String seed);

}
