/*
 * Base decorator that forwards seed and signature calls unchanged to a wrapped signer, which must
 * not be null; subclasses override only what they change.
 */
package com.cyderex.rtx.security;

public class DelegatedSigner implements RTXSigner {
	
	protected final RTXSigner delegate;
	
	public DelegatedSigner(RTXSigner delegate) {
		if(delegate == null) {
			throw new NullPointerException("delegate");
		}
		this.delegate = delegate;
	}

	public String getSeed() {
		return delegate.getSeed();
	}

	public byte[] computeSignature(String message, String seed) {
		return delegate.computeSignature(message, seed);
	}
	
	public String toString() {
		return new StringBuffer()
			.append("delegate(")
			.append(delegate)
			.append(")")
			.toString();
	}

}
