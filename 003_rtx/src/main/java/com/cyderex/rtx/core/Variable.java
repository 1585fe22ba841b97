/*
 * Parses a variable element into read-only fields: its id, name and type, the unit parameter or
 * session parameter it refers to, its value and its NavigationCondition children. The RTXManager
 * is used only to ask the model service for the transformed form of the parameter name.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class Variable {
	final String id;
	final String name;
	final String unitId;
	final String parameter;
	final String sessionParameter;
	final String transformedParameter;
	final int indexCount;
	final String type;
	final String value;
	final List navConditions;

	Variable(Element elem, RTXManager rtx) throws RTXException {
		super();
		// Each attribute defaults to an empty string, so these fields are never null.
		this.id = elem.attributeValue("id", "");
		this.name = elem.attributeValue("name", "");
		this.unitId = elem.attributeValue("unitId", "");
		this.parameter = elem.attributeValue("parameter", "");
		this.sessionParameter = elem.attributeValue("sessionParameter", "");
		// The lookup runs even when the parameter is empty.
		this.transformedParameter =
			rtx.getModelService().getTransformedParameterName(this.parameter);
		// Counts "[]" markers in the parameter, e.g. "rows[][]" gives 2 and an empty parameter
		// gives 0.
		this.indexCount = StringUtils.countMatches(parameter, "[]");
		this.type = elem.attributeValue("type", "");
		this.value = elem.attributeValue("value", "");
		final List navConditions = new ArrayList();
		for (final Iterator iter = elem.elementIterator("NavigationCondition"); iter.hasNext();) {
			navConditions.add(new NavigationCondition((Element) iter.next()));
		}
		this.navConditions = Collections.unmodifiableList(navConditions);
	}
	/**
	 * E.g. name "x", id "v1", type "int", unitId "u1", parameter "p" and no session parameter give
	 * "x[v1][type:int][unitParam:u1.p]".
	 */
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append(name);
		buf.append(new StringBuffer("[").append(id).append("]").toString());
		buf.append(new StringBuffer("[type:").append(type).append("]").toString());
		if (!StringUtils.isBlank(unitId))
			buf.append(new StringBuffer("[unitParam:").append(unitId).append(".").append(parameter)
					.append("]").toString());
		if (!StringUtils.isBlank(sessionParameter))
			buf.append(new StringBuffer("[sessionParam:").append(sessionParameter).append("]")
					.toString());
		return buf.toString();
	}
}
