/*
 * Signer that replaces the delegate's seed with a fixed one, turning null into an empty string,
 * while signatures are still computed by the delegate.
 */
package com.cyderex.rtx.security;

import org.apache.commons.lang.StringUtils;

public final class SeedSignerDecorator extends DelegatedSigner {
	
	private final String seed;
	
	public SeedSignerDecorator(String seed, Signer delegate) {
		super(delegate);
		this.seed = StringUtils.defaultString(seed);
	}

	@Override
	public String getSeed() {
		return seed;
	}

	@Override
	public String toString() {
		return "(" + super.toString() + ")|seed=" + seed;
	}
}
