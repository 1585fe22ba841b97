/*
 * Pairs a target parameter name with a value, read from an element's attributes, and each defaults
 * to an empty string when absent.
 */
package com.cyderex.rtx.core;

import org.dom4j.Element;

final class ContextInit {
	final String targetParam;
	final String value;
	
	ContextInit(Element elem) {
		targetParam = elem.attributeValue("targetParam", "");
		value = elem.attributeValue("value", "");
	}
	
	public String toString() {
		return targetParam + " = " + value;
	}
}
