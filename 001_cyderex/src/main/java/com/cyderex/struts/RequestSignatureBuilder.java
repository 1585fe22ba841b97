package com.cyderex.struts;

import com.cyderex.rtx.security.RTXSigner;

/**
 * Signs parameter values handed to the client, with the signer's own seed.
 */
public class RequestSignatureBuilder {

	private final RTXSigner signer;

	public RequestSignatureBuilder(RTXSigner signer) {
		this.signer = signer;
	}

	/**
	 * The signature of "name=value", with the value as Requests.serializeValue writes it.
	 */
	public byte[] getTokenSignature(String name, Object value) {
		return signer.computeSignature(name + '=' + Requests.serializeValue(value), signer.getSeed());
	}
}
