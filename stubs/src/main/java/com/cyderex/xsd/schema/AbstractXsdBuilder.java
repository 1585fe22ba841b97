/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.schema.AbstractXsdBuilder), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.schema;

import com.cyderex.xsd.mapping.XsdObjectType;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Writes one node of a schema document (dom4j); add appends a child declaration.
 */
public abstract class AbstractXsdBuilder {

	static final Namespace XSD = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");

	protected final Element element;

	AbstractXsdBuilder(Element element) {
		this.element = element;
	}

	/** Appends an xsd:element, xsd:complexType, xsd:simpleType or xsd:sequence. */
	public XsdElementBuilder add(XsdObjectType objectType) {
		return new XsdElementBuilder(element.addElement(QName.get(objectType.getXsdName(), XSD)), objectType, this instanceof XsdDocumentBuilder);
	}
}
