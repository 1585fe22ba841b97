/*
 * Signs by hashing the message with the seed appended, using a MessageDigest for the configured
 * algorithm. The JCA provider class is instantiated and registered on first use.
 */
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AlgorithmBasedSigner implements RTXSigner {

	/**
	 * Shared across instances, so each provider class is added to Security at most once per class
	 * loader.
	 */
	private final static Set providerClassNames = new HashSet();
	
	private final MessageDigest digester;
	private final String seed;
	
	public AlgorithmBasedSigner(String providerClass, String algorithm, String seed) throws RTXException {
		try {
			synchronized (providerClassNames) {
				if(!providerClassNames.contains(providerClass)) {
					Provider provider = (Provider) Class.forName(providerClass).newInstance();
					Security.addProvider(provider);
					providerClassNames.add(providerClass);
				}
			}
			digester = MessageDigest.getInstance(algorithm);
		} catch (Exception e) {
			// Any failure, from loading the provider class to an unknown algorithm name, is
			// wrapped with both names.
			throw new RTXException(
	          new StringBuffer()
	            .append("Unable to create the message digester for class=")
	            .append(providerClass)
	            .append(", algorithm=")
	            .append(algorithm)
	            .toString(),
	          e);
		}
		this.seed = StringUtils.defaultString(seed);
	}
	
	public String getSeed() {
		return seed;
	}

	/**
	 * Uses the seed argument, not the stored seed. MessageDigest is not thread-safe, so calls lock
	 * on it, and digest resets it for the next call.
	 */
	public byte[] computeSignature(String message, String seed) {
		message += seed;
		synchronized (digester) {
			return digester.digest(message.getBytes());
		}
	}
	
	public String toString() {
		return new StringBuffer()
			.append("algorithm=")
			.append(digester.getAlgorithm())
			.append("|digesterClass=")
			.append(digester.getClass().getName())
			.append("|seed=")
			.append(seed)
			.toString();
	}

}
