/*
 * Holds the "futile" and "renewed" parameter names of an element, each split on '|', with a
 * ScenarioCondition built from the same element.
 */
package com.cyderex.rtx.core;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

class UselessPreserve {
	final List futileParams;
	final List renewedParams;
	final ScenarioCondition condition;

	UselessPreserve(Element elem) {
		super();
		String futileStr = elem.attributeValue("futile", "");
		// A missing attribute gives an empty fixed-size list; empty tokens such as in "a||b" are
		// dropped.
		futileParams = Arrays.asList(StringUtils.split(futileStr, '|'));
		String discoveredStr = elem.attributeValue("renewed", "");
		renewedParams = Arrays.asList(StringUtils.split(discoveredStr, '|'));
		condition = new ScenarioCondition(elem);
	}
	
	public String toString() {
		return new StringBuffer().append(futileParams).append(renewedParams).append(condition)
				.toString();
	}
}
