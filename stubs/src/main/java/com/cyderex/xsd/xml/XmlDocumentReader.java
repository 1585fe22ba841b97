/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.xml.XmlDocumentReader), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Reads an XML document of a schema element or type into values: a Map for complex content keyed
 * by the local names of attributes and child elements (the text of simple content under
 * "value"), a List for an element declared repeatable or found more than once, the Java value of
 * simple types (see XsdBaseTypeConverters), and for anyType the text or a copy of the element.
 * Undeclared nodes are skipped.
 */
public class XmlDocumentReader {

	private static final org.dom4j.QName XSI_NIL = org.dom4j.QName.get("nil", "xsi", "http://www.w3.org/2001/XMLSchema-instance");

	private final XmlSchemaType type;
	private final XmlSchemaCollection schemas;

	public XmlDocumentReader(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.type = XsdHelper.getSchemaType(element, schemas);
		this.schemas = schemas;
	}

	/** A reader of documents whose root element (of the given name) has the given type. */
	public XmlDocumentReader(QName documentName, XmlSchemaType type, XmlSchemaCollection schemas) {
		this.type = type;
		this.schemas = schemas;
	}

	/** The values of the document element. */
	public Object read(Element element) {
		return read(element, type);
	}

	private Object read(Element element, XmlSchemaType type) {
		if ("true".equals(element.attributeValue(XSI_NIL))) {
			return null;
		}
		if (type instanceof XmlSchemaComplexType) {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			for (XmlSchemaAttribute attributeDecl : XsdHelper.getAttributes(type, schemas)) {
				QName name = XsdHelper.getQName(attributeDecl);
				Attribute attribute = element.attribute(toDom4j(name));
				if (attribute != null) {
					values.put(name.getLocalPart(), convert(attribute.getValue(), XsdHelper.getSchemaType(attributeDecl, schemas)));
				}
			}
			XmlSchemaSimpleType simpleContent = XsdHelper.getSimpleContent(type, schemas);
			if (simpleContent != null) {
				values.put("value", convert(element.getText(), simpleContent));
			}
			for (XmlSchemaElement child : XsdHelper.getElements(type, schemas, false)) {
				QName name = XsdHelper.getQName(child);
				List<Object> items = new ArrayList<Object>();
				for (Object found : element.elements(toDom4j(name))) {
					items.add(read((Element) found, XsdHelper.getSchemaType(child, schemas)));
				}
				if (!items.isEmpty()) {
					values.put(name.getLocalPart(), child.getMaxOccurs() > 1 || items.size() > 1 ? items : items.get(0));
				}
			}
			return values;
		}
		if (isSimple(type)) {
			return convert(element.getText(), type);
		}
		return element.elements().isEmpty() ? element.getText() : element.createCopy();
	}

	private Object convert(String text, XmlSchemaType type) {
		return isSimple(type) ? XsdBaseTypeConverters.toJavaValue(XsdBaseType.get((XmlSchemaSimpleType) type, schemas), text) : text;
	}

	private boolean isSimple(XmlSchemaType type) {
		return type instanceof XmlSchemaSimpleType && XsdBaseType.get((XmlSchemaSimpleType) type, schemas) != XsdBaseType.ANYTYPE;
	}

	private static org.dom4j.QName toDom4j(QName name) {
		return org.dom4j.QName.get(name.getLocalPart(), Namespace.get(name.getNamespaceURI()));
	}
}
