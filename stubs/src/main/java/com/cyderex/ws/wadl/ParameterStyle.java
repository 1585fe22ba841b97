/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.wadl.ParameterStyle), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.wadl;

/**
 * The WADL param styles, with the value of the style attribute.
 */
public enum ParameterStyle {
	HEADER("header"), TEMPLATE("template"), QUERY("query");

	private final String value;

	ParameterStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
