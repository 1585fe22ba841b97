package com.cyderex.rtx.security;

import java.util.Map;

public final class CachedSignerDecorator extends DelegatedSigner{

	private final Map cache;

	/**
	 *
	 * @param cache a cache implementation, keyed by message.
	 * @param delegate the signer implementation to be cached.
	 */
	public CachedSignerDecorator(Map cache, RTXSigner delegate) {
		super(delegate);
		if(cache == null) {
			throw new NullPointerException("cache");
		}
		this.cache = cache;
	}

	public byte[] computeSignature(String message, String seed) {
		if(cache.containsKey(message)) {
			return (byte[]) cache.get(message);
		}

		byte[] signature = delegate.computeSignature(message, seed);
		cache.put(message, signature);
		
		return signature;
	}
	
	public String toString() {
		return new StringBuffer()
			.append("(")
			.append(super.toString())
			.append(")|cached")
			.toString();
	}

}
