/*
 * Holds the security switch, the session-digest flag and the digest signer. These are read from
 * descriptor attributes, or taken from DEFAULT, which is disabled and uses a CRC32 signer with the
 * default digest id.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SecurityConfig {
	
	public static final SecurityConfig DEFAULT = new SecurityConfig();
	
	private static final String DEFAULT_DIGEST_ID = "12345";
	private static final String DEFAULT_DIGEST_PROVIDER = "com.sun.crypto.provider.SunJCE";
	private static final String DEFAULT_DIGEST_ALGORITHM = "SHA-256";

	private final boolean enabled;
	private final RTXSigner digestSigner;
	private final boolean digestWithSession;
	
	private SecurityConfig() { // DEFAULT
		this.enabled = false;
		this.digestWithSession = false;
		this.digestSigner = new CRC32Signer(DEFAULT_DIGEST_ID);
	}

	public SecurityConfig(Element descr) throws RTXException {
		// Attributes read with dom4j valueOf give an empty string when absent, so only an explicit
		// "true" enables these flags.
		this.enabled = "true".equals(descr.valueOf("@enable"));
		this.digestWithSession = "true".equals(descr.valueOf("@digestWithSessionId"));
		// An empty or missing digestId falls back to DEFAULT_DIGEST_ID.
		String digestId = StringUtils.defaultIfEmpty(descr.valueOf("@digestId"), DEFAULT_DIGEST_ID);
		// Only digestType "provider" selects an algorithm-based signer, with the provider class
		// and algorithm defaulting when empty. Any other value, or none, gives a CRC32Signer.
		if ("provider".equals(descr.valueOf("@digestType"))) {
			String digestProviderClass = StringUtils.defaultIfEmpty(descr.valueOf("@digestProviderClass"), DEFAULT_DIGEST_PROVIDER);
			String digestAlgorithm = StringUtils.defaultIfEmpty(descr.valueOf("@digestAlgorithm"), DEFAULT_DIGEST_ALGORITHM);
			this.digestSigner = new AlgorithmBasedSigner(digestProviderClass, digestAlgorithm, digestId);
		} else {
			this.digestSigner = new CRC32Signer(digestId);
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public RTXSigner getDigestSigner() {
		return this.digestSigner;
	}

	public boolean isDigestWithSession() {
		return this.digestWithSession;
	}

	@Override
	public String toString() {
		return "enabled=" + this.enabled + "|digestWithSession="
				+ this.digestWithSession + "|digestSigner="
				+ this.digestSigner;
	}
}
