/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.wadl.WadlDocuments), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.wadl;

import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Helpers for WADL documents.
 */
public final class WadlDocuments {

	private WadlDocuments() {
	}

	/**
	 * Fills the ${name} variables in every attribute of the document (resources base, include
	 * href, schema locations). Variables missing from the map are left as they are.
	 */
	public static void resolveVariables(Document wadl, Map<String, ?> variables) {
		resolveVariables(wadl.getRootElement(), new StrSubstitutor(variables));
	}

	private static void resolveVariables(Element element, StrSubstitutor variables) {
		for (Object attribute : element.attributes()) {
			((Attribute) attribute).setValue(variables.replace(((Attribute) attribute).getValue()));
		}
		for (Object child : element.elements()) {
			resolveVariables((Element) child, variables);
		}
	}
}
