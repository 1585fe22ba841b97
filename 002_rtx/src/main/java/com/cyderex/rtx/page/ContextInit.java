/*
 * Pairs a target parameter name with a value, both read from element attributes that default to
 * empty strings; toString renders "name = value".
 */
package com.cyderex.rtx.page;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class ContextInit {

	/* Target parameter name */
	final String targetParam;
	
	final String value;

	ContextInit(Element elem) {
		this.targetParam = elem.attributeValue("targetParam", StringUtils.EMPTY);
		this.value = elem.attributeValue("value", StringUtils.EMPTY);
	}
	
	@Override
	public String toString() {
		return targetParam + " = " + value;
	}
}
