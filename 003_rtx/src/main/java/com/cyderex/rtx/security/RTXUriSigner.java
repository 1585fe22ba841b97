package com.cyderex.rtx.security;

/**
 * RTXSigner extension which defines the <code>signWithPath</code> and
 * <code>signaturePathPosition</code> properties.
 *
 */
public interface RTXUriSigner extends RTXSigner {
	
	public boolean signWithPath();
	public int getSignaturePathPosition();

}
