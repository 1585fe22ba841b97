/*
 * Signer that also tells whether the URI path is signed and at which path position.
 */
package com.cyderex.rtx.security;

public interface UriSigner extends Signer {
	
	public abstract boolean signWithPath();
	public abstract int getSignaturePathPosition();

}
