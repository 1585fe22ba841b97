/*
 * Overrides only the reported seed, and a null seed becomes empty. computeSignature still forwards
 * the caller's seed argument unchanged to the wrapped signer.
 */
package com.cyderex.rtx.security;

import org.apache.commons.lang.StringUtils;

public final class SeedSignerDecorator extends DelegatedSigner{

	private final String seed;

	public SeedSignerDecorator(String seed, RTXSigner delegate) {
		super(delegate);
		this.seed = StringUtils.defaultString(seed);
	}
	
	public String getSeed() {
		return seed;
	}

	public String toString() {
		return new StringBuffer()
			.append("(")
			.append(super.toString())
			.append(")|seed=")
			.append(seed)
			.toString();
	}

}
