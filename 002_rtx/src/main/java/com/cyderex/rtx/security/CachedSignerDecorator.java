/*
 * Wraps another signer and keeps signatures in a caller-supplied map keyed by message text,
 * calling the delegate only on a miss.
 */
package com.cyderex.rtx.security;

import java.util.Map;

public final class CachedSignerDecorator extends DelegatedSigner {

	private final Map<String, byte[]> cache;

	public CachedSignerDecorator(Map<String, byte[]> cache, Signer delegate) {
		super(delegate);
		if(cache == null) {
			throw new NullPointerException("cache");
		}
		this.cache = cache;
	}

	@Override
	public byte[] computeSignature(String message, String seed) {
		// The key is the message alone, so a later call with the same message returns the stored
		// bytes whatever seed is passed.
		if(cache.containsKey(message)) {
			return cache.get(message);
		} else {
			byte[] signature = delegate.computeSignature(message, seed);
			cache.put(message, signature);
			return signature;
		}
	}
	
	@Override
	public String toString() {
		return "(" + super.toString() + ")|cached";
	}

}
