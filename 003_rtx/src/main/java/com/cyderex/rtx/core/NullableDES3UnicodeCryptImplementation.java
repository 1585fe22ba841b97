/*
 * Encrypts only non-empty text through the DES3 parent; null and the empty string are returned
 * unchanged.
 */
package com.cyderex.rtx.core;

/**
 * Nullable DES3 Unicode Implementation
 */
public class NullableDES3UnicodeCryptImplementation extends DES3UnicodeCryptImplementation {

	public String encrypt(String clearTextString) {
		if (clearTextString!=null && !clearTextString.equals("")) {
			return super.encrypt(clearTextString);
		} else {
			return clearTextString;
		}
	}

}
