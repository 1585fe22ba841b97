/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.WebServiceException), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws;

/**
 * A failure while reading or building a web-service description.
 */
public class WebServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
