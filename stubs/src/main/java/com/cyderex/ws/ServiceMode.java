/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.ServiceMode), which no registry
 * serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws;

/**
 * The protocol a web-service operation is being served with.
 */
public enum ServiceMode {
	SOAP, REST;

	/**
	 * Accepts a ServiceMode or its name in any letter case; anything else, null included, gives
	 * null.
	 */
	public static ServiceMode of(Object value) {
		if (value instanceof ServiceMode) {
			return (ServiceMode) value;
		}
		if (value != null) {
			for (ServiceMode mode : values()) {
				if (mode.name().equalsIgnoreCase(value.toString().trim())) {
					return mode;
				}
			}
		}
		return null;
	}
}
