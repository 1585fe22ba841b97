/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.validation.XsdErrorMessage), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A failed check: the message key (e.g. "xsd.maxLength" or "invalid.int") and the named values
 * the message shows.
 */
public class XsdErrorMessage {

	public final String key;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public XsdErrorMessage(String key) {
		this.key = key;
	}

	/** The named values, which the validator fills. */
	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return key + values;
	}
}
