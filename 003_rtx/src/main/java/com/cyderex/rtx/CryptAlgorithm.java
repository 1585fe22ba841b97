/*
 * Declares a single operation that turns a password string into an encrypted string.
 */
package com.cyderex.rtx;

public interface CryptAlgorithm {

	String encrypt(String password);

}
