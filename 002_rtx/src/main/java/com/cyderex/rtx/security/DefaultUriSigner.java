/*
 * Pairs a Signer, to which seed and signature requests are forwarded, with two fixed URI-signing
 * settings: whether the path is signed and a signature path position.
 */
package com.cyderex.rtx.security;

public class DefaultUriSigner implements UriSigner {
	
	private final Signer signer;
	private final boolean signWithPath;
	private final int signaturePathPosition;
	
	public DefaultUriSigner(Signer signer, boolean signWithPath) {
		// Uses -1 as the path position.
		this(signer, signWithPath, -1);
	}
	
	public DefaultUriSigner(Signer signer, boolean signWithPath, int signaturePathPosition) {
		this.signer = signer;
		this.signWithPath = signWithPath;
		this.signaturePathPosition = signaturePathPosition;
	}
	
	@Override
	public String getSeed() {
		return signer.getSeed();
	}
	
	@Override
	public byte[] computeSignature(String message, String seed) {
		return signer.computeSignature(message, seed);
	}
	
	@Override
	public boolean signWithPath() {
		return signWithPath;
	}
	
	@Override
	public int getSignaturePathPosition() {
		return signaturePathPosition;
	}

	@Override
	public String toString() {
		return "signWithPath=" + signWithPath + "|signaturePathPosition="
				+ signaturePathPosition + "|signer=(" + signer + ")";
	}
}
