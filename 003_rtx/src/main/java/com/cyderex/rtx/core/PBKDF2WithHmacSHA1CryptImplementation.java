/*
 * Adapts PasswordHelper's salted PBKDF2 hashing to the CryptAlgorithm2 interface, with the
 * algorithm fixed to PBKDF2WithHmacSHA1.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.CryptAlgorithm2;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

/**
 * 
 *         This class is a bridge with {@link PasswordHelper}
 * 
 */
public final class PBKDF2WithHmacSHA1CryptImplementation implements
		CryptAlgorithm2 {

	private static final Log LOG = LogFactory
			.getLog(PBKDF2WithHmacSHA1CryptImplementation.class);

	/**
	 * A fresh random salt is used on each call, so hashing the same password twice gives different
	 * strings; checked exceptions are rethrown unchecked.
	 */
	public String encrypt(String password) {
		try {
			return PasswordHelper.getPbkdf2Hash(password,
					PasswordHelper.PBKDF2_WITH_HMAC_SHA1_ALGORITHM);
		} catch (Exception e) {
			throw new RuntimeException("An unexpected error occurred computing the hash", e);
		}
	}

	public boolean verify(String clearText, String encryptedText) {
		try {
			return PasswordHelper.verifyPbkdf2Hash(clearText, encryptedText,
					PasswordHelper.PBKDF2_WITH_HMAC_SHA1_ALGORITHM);
		} catch (Exception e) {
			// Failures are logged and reported as a mismatch instead of being thrown.
			LOG.error("An unexpected error occurred verifying the hash", e);
			return false;
		}
	}

}
