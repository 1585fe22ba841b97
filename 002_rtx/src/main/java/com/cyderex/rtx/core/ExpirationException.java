/*
 * Unchecked exception that carries the name of a fallback site view alongside its message.
 */
package com.cyderex.rtx.core;

public class ExpirationException extends RuntimeException {
	private static final long serialVersionUID = -9070776385368351137L;
	/**
	 * Stored as given, null included.
	 */
	private final String fallbackSiteView;

	public ExpirationException(String message, String fallbackSiteView) {
		super(message);
		this.fallbackSiteView = fallbackSiteView;
	}

	public String getFallbackSiteView() {
		return fallbackSiteView;
	}
}
