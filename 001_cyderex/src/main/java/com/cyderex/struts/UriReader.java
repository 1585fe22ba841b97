package com.cyderex.struts;

import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the query parameters of a URI.
 */
public class UriReader {

	private final String uri;
	private final RTXSigner signer;
	private final String seed;
	private final String signatureParameter;
	private final URLCodec codec;

	/**
	 * @param uri the URI, e.g. "page1.do?a=1&amp;b=2"
	 * @param signer null for an unsigned URI; otherwise the URI must end with the parameter
	 *          signatureParameter, whose value is the signer's signature (as Signatures.toString)
	 *          of the URI before it, computed with seed
	 * @param seed the seed of the signature
	 * @param signatureParameter the name of the signature parameter
	 * @param codec the decoder of names and values; null means UTF-8
	 */
	public UriReader(String uri, RTXSigner signer, String seed, String signatureParameter, URLCodec codec) {
		this.uri = uri;
		this.signer = signer;
		this.seed = seed;
		this.signatureParameter = signatureParameter;
		this.codec = codec;
	}

	/**
	 * The decoded parameters, each name with its values in order of appearance.
	 */
	public Map<String, String[]> extractParameters() throws WRSecurityException {
		Map<String, String[]> params;
		try {
			params = parseQuery(StringUtils.substringAfter(uri, "?"), codec);
		} catch (DecoderException e) {
			throw new WRSecurityException("Malformed URI '" + uri + "': " + e.getMessage());
		}
		if (signer != null) {
			String[] signature = params.remove(signatureParameter);
			int pos = uri.lastIndexOf(signatureParameter + "=");
			// The signature must be the only one and the last parameter, and covers all before it.
			String message = pos > 0 && "?&".indexOf(uri.charAt(pos - 1)) >= 0 && uri.indexOf('&', pos) < 0 ? uri.substring(0, pos - 1) : null;
			if (message == null || signature.length != 1
				|| !Signatures.toString(signer.computeSignature(message, seed)).equals(signature[0])) {
				throw new WRSecurityException("Invalid signature of URI '" + uri + "'");
			}
		}
		return params;
	}

	/**
	 * Splits "a=1&amp;b=2&amp;a=3" into {a=[1, 3], b=[2]}; a name without "=" gets the value "".
	 */
	static Map<String, String[]> parseQuery(String query, URLCodec codec) throws DecoderException {
		if (codec == null) {
			codec = new URLCodec("UTF-8");
		}
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		for (String pair : StringUtils.split(StringUtils.defaultString(query), '&')) {
			String name = codec.decode(StringUtils.substringBefore(pair, "="));
			String value = codec.decode(StringUtils.substringAfter(pair, "="));
			params.put(name, (String[]) ArrayUtils.add(params.get(name), value));
		}
		return params;
	}
}
