package com.cyderex.struts;

import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Reads the values of named parameters from the request, for the operation context.
 */
public class RequestReader {

	/**
	 * The query parameter that carries the signature of a signed request, or the hashes of its
	 * values.
	 */
	public static final String SIGNATURE_PARAMETER = "sig";

	private final HttpServletRequest request;
	private final RTXSigner signer;
	private final String seed;

	/**
	 * @param signer null to read the request as it is; otherwise, when it carries any of the
	 *          parameters read, each value read must come with its hash as a value of the signature
	 *          parameter (the hash that LinkDataTag gives it), or else its query string must be
	 *          signed with the seed as UriReader checks it
	 */
	public RequestReader(HttpServletRequest request, RTXSigner signer, String seed) {
		this.request = request;
		this.signer = signer;
		this.seed = seed;
	}

	/**
	 * The named parameters present in the request: a single value as a String, several as a
	 * String[].
	 */
	public Map<String, Object> extractParameters(Set<String> names) throws WRSecurityException {
		Map<String, Object> params = new HashMap<String, Object>();
		for (String name : names) {
			String[] values = request.getParameterValues(name);
			if (values != null) {
				params.put(name, values.length == 1 ? values[0] : values);
			}
		}
		// A request that carries none of the named parameters, such as an entry page, has nothing
		// to sign.
		if (signer != null && !params.isEmpty() && !hasValueHashes(params)) {
			String queryString = StringUtils.defaultString(request.getQueryString());
			// Only parameters whose values all come from the signed query string are read.
			for (Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> param = it.next();
				int count = param.getValue() instanceof String[] ? ((String[]) param.getValue()).length : 1;
				if (countInQuery(queryString, param.getKey()) < count) {
					it.remove();
				}
			}
			new UriReader("?" + queryString, signer, seed, SIGNATURE_PARAMETER, null)
				.extractParameters();
		}
		return params;
	}

	/**
	 * The number of times the parameter name occurs in the query string.
	 */
	private static int countInQuery(String queryString, String name) {
		int count = 0;
		for (String pair : StringUtils.split(queryString, '&')) {
			if (StringUtils.substringBefore(pair, "=").equals(name)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * True when the signature parameter's values hold the hash of every value read:
	 * RequestSignatureBuilder's signature of "name=value".
	 */
	private boolean hasValueHashes(Map<String, Object> params) {
		List<String> hashes = Arrays.asList(ArrayUtils.nullToEmpty(request.getParameterValues(SIGNATURE_PARAMETER)));
		RequestSignatureBuilder signatureBuilder = new RequestSignatureBuilder(signer);
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (!hashes.contains(Signatures.toString(signatureBuilder.getTokenSignature(param.getKey(), param.getValue())))) {
				return false;
			}
		}
		return true;
	}
}
