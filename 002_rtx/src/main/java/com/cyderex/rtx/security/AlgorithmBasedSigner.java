/*
 * Signs messages with a MessageDigest of the named algorithm, after registering the named JCA
 * provider class once per JVM. A signature is the digest of the message joined with the given
 * seed, and the shared digester is guarded by synchronizing on it.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AlgorithmBasedSigner implements Signer {
	/**
	 * Class names of providers already added, so each is instantiated and registered only once.
	 */
	private static final Set<String> providerClassNames = new HashSet<String>();

	private final MessageDigest digester;
	private final String seed;

	public AlgorithmBasedSigner(String providerClass, String algorithm,
			String seed) throws RTXException {
		try {
			synchronized (providerClassNames) {
				if (!providerClassNames.contains(providerClass)) {
					Provider provider = (Provider) Class.forName(providerClass)
							.newInstance();
					Security.addProvider(provider);
					providerClassNames.add(providerClass);
				}
			}
			// getInstance searches all registered providers in preference order, not only the one
			// just added.
			digester = MessageDigest.getInstance(algorithm);
		} catch (Exception e) {
			throw new RTXException("Unable to create the message digester for class="
					+ providerClass + ", algorithm=" + algorithm, e);
		}
		// A null seed is stored as an empty string.
		this.seed = StringUtils.defaultString(seed);
	}

	@Override
	public String getSeed() {
		return seed;
	}

	@Override
	public byte[] computeSignature(String message, String seed) {
		message += seed;
		synchronized (digester) {
			// The digest is taken over the message's bytes in the platform default charset.
			return digester.digest(message.getBytes());
		}
	}

	@Override
	public String toString() {
		return "algorithm=" + digester.getAlgorithm() + "|digesterClass="
				+ digester.getClass().getName() + "|seed=" + seed;
	}
}
