package com.cyderex.rtx.security;

/**
 * RTXUriSigner implementation which delegates to an RTXSigner instance and holds
 * the <code>signWithPath</code> and <code>signaturePathPosition</code> properties.
 *
 */
public class DefaultUriSigner implements RTXUriSigner {

	private final RTXSigner signer;
	private final boolean signWithPath;
	private final int signaturePathPosition;

	/**
	 * Simple implementation constructor; the signature path position is -1.
	 *
	 * @param signer	 the RTXSigner implementation to delegate to.
	 * @param signWithPath	the value of the <code>signWithPath</code> property.
	 */
	public DefaultUriSigner(RTXSigner signer, boolean signWithPath) {
		this(signer, signWithPath, -1);
	}

	/**
	 * The fullest implementation constructor.
	 *
	 * @param signer	 the RTXSigner implementation to delegate to.
	 * @param signWithPath	the value of the <code>signWithPath</code> property.
	 * @param signaturePathPosition	the value of the <code>signaturePathPosition</code> property.
	 */
	public DefaultUriSigner(RTXSigner signer, boolean signWithPath, int signaturePathPosition) {
		this.signer = signer;
		this.signWithPath = signWithPath;
		this.signaturePathPosition = signaturePathPosition;
	}

	public String getSeed() {
		return signer.getSeed();
	}

	public byte[] computeSignature(String message, String seed) {
		return signer.computeSignature(message, seed);
	}

	public boolean signWithPath() {
		return this.signWithPath;
	}

	public int getSignaturePathPosition() {
		return this.signaturePathPosition;
	}
	
	public String toString() {
		return new StringBuffer()
			.append("signWithPath=")
			.append(signWithPath)
			.append("|signaturePathPosition=")
			.append(signaturePathPosition)
			.append("|signer=(")
			.append(signer)
			.append(")")
			.toString();
	}

}
