/*
 * Extends the password encryption contract with a check of a plain password against a stored
 * hashed value.
 */
package com.cyderex.rtx;

public interface CryptAlgorithm2 extends CryptAlgorithm {
	
	boolean verify(String password, String hashedPassword);

}
