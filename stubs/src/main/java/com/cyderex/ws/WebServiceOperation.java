/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.WebServiceOperation), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws;

/**
 * An operation found in a WSDL or WADL description, known by its identifier.
 */
public final class WebServiceOperation {

	private final String id;

	WebServiceOperation(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return id;
	}
}
