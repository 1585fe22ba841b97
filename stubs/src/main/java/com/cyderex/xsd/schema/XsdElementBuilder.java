/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.schema.XsdElementBuilder), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.schema;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;

import org.dom4j.Element;

/**
 * Writes one declaration of a schema document. A null value removes the attribute.
 */
public class XsdElementBuilder extends AbstractXsdBuilder {

	private final XsdObjectType objectType;
	private final boolean topLevel;

	XsdElementBuilder(Element element, XsdObjectType objectType, boolean topLevel) {
		super(element);
		this.objectType = objectType;
		this.topLevel = topLevel;
	}

	public XsdObjectType getObjectType() {
		return objectType;
	}

	public XsdElementBuilder setName(String name) {
		element.addAttribute("name", name);
		return this;
	}

	/** A built-in type, written with the "xsd" prefix. */
	public XsdElementBuilder setType(XsdBaseType type) {
		return setType(XSD.getPrefix() + ':' + type.name);
	}

	/** A type as "prefix:local". */
	public XsdElementBuilder setType(String type) {
		element.addAttribute("type", type);
		return this;
	}

	/** A reference to a global element as "prefix:local". */
	public XsdElementBuilder setRef(String ref) {
		element.addAttribute("ref", ref);
		return this;
	}

	/**
	 * minOccurs and maxOccurs, written only when not 1; a negative maximum is unbounded.
	 * Top-level declarations take no cardinality, so it is not written there.
	 */
	public XsdElementBuilder setCardinality(int minCard, int maxCard) {
		if (!topLevel) {
			element.addAttribute("minOccurs", minCard == 1 ? null : String.valueOf(Math.max(minCard, 0)));
			element.addAttribute("maxOccurs", maxCard == 1 ? null : (maxCard < 0 ? "unbounded" : String.valueOf(maxCard)));
		}
		return this;
	}
}
