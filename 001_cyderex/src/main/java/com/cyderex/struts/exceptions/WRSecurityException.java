package com.cyderex.struts.exceptions;

import com.cyderex.rtx.RTXException;

/**
 * Raised when a request breaks a security rule: an unsecure request to a secure element, a
 * missing or refused authorization, or a request whose signature does not match.
 */
public class WRSecurityException extends RTXException {

	private static final long serialVersionUID = 2791520438016458327L;

	public WRSecurityException(String message) {
		super(message);
	}
}
