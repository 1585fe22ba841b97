package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class PasswordHelper {
	
	/**
	 * Decodes a Base64-encoded password.
	 * 
	 * @param password the encoded password
	 * @param service used for error logging, may be null
	 */
	public static final String decrypt(String password, Service service) throws RTXException {
		String newValue = "";

		try {
			String charsetName1 = "ASCII";
			String charsetName2 = "ISO-8859-1";
			newValue = new String(
					   Base64.decodeBase64(
									   new String(password.getBytes(charsetName1)).getBytes(charsetName2)
									   ), charsetName2);
		} catch (UnsupportedEncodingException e) {
			if (service != null) {
				service.logError("Unable to decrypt password", e);
			}
			throw new RTXException(e);
		}
		return newValue;
	}

}
