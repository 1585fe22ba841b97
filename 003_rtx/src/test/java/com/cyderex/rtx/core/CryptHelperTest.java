package com.cyderex.rtx.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.CryptAlgorithm2;

import org.junit.Test;

/**
 * A password hashed by the algorithm that the crypt helper names is checked against its hash.
 */
public class CryptHelperTest {

	@Test
	public void theRightPasswordIsAcceptedAndAWrongOneRefused() throws Exception {
		CryptAlgorithm2 algorithm = (CryptAlgorithm2) CryptHelper
				.getCryptAlgorithm(PBKDF2WithHmacSHA1CryptImplementation.class.getName());
		String hash = algorithm.encrypt("s3cr3t");
		assertTrue(algorithm.verify("s3cr3t", hash));
		assertFalse(algorithm.verify("s3cr3T", hash));
	}
}
