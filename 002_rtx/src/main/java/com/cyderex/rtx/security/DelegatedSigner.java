/*
 * Forwards seed and signature requests to a wrapped Signer, so subclasses can override one of them
 * and keep the other.
 */
package com.cyderex.rtx.security;

public class DelegatedSigner implements Signer {
	
	protected final Signer delegate;
	
	public DelegatedSigner(Signer delegate) {
		// A null delegate is rejected at construction, so the forwarding calls never dereference
		// null.
		if (delegate == null) {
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

	@Override
	public String toString() {
		return "delegate(" + delegate + ")";
	}
}
