/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.xml.XmlDocumentBuilder), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Writes an XML document of a schema element or type from values as XmlDocumentReader reads
 * them. Attributes and elements follow the schema order; null and unknown entries are skipped.
 */
public class XmlDocumentBuilder {

	private final QName documentName;
	private final XmlSchemaType type;
	private final XmlSchemaCollection schemas;

	public XmlDocumentBuilder(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this(XsdHelper.getQName(element), XsdHelper.getSchemaType(element, schemas), schemas);
	}

	/** A builder of documents whose root element has the given name and type. */
	public XmlDocumentBuilder(QName documentName, XmlSchemaType type, XmlSchemaCollection schemas) {
		this.documentName = documentName;
		this.type = type;
		this.schemas = schemas;
	}

	public Document build(Object value) throws Exception {
		Map<String, String> prefixes = new HashMap<String, String>();
		Document document = DocumentHelper.createDocument();
		write(document.addElement(Utils.toDom4jQName(documentName, prefixes)), type, value, prefixes);
		return document;
	}

	private void write(Element element, XmlSchemaType type, Object value, Map<String, String> prefixes) throws Exception {
		if (value == null) {
			return;
		}
		if (type instanceof XmlSchemaComplexType && value instanceof Map) {
			Map<?, ?> values = (Map<?, ?>) value;
			for (XmlSchemaAttribute attribute : XsdHelper.getAttributes(type, schemas)) {
				QName name = XsdHelper.getQName(attribute);
				Object attributeValue = values.get(name.getLocalPart());
				if (attributeValue != null) {
					element.addAttribute(Utils.toDom4jQName(name, prefixes), toText(attributeValue, XsdHelper.getSchemaType(attribute, schemas)));
				}
			}
			XmlSchemaSimpleType simpleContent = XsdHelper.getSimpleContent(type, schemas);
			if (simpleContent != null && values.get("value") != null) {
				element.setText(toText(values.get("value"), simpleContent));
			}
			for (XmlSchemaElement child : XsdHelper.getElements(type, schemas, false)) {
				QName name = XsdHelper.getQName(child);
				Object childValue = values.get(name.getLocalPart());
				if (childValue != null) {
					for (Object item : childValue instanceof Collection ? (Collection<?>) childValue : Collections.singletonList(childValue)) {
						write(element.addElement(Utils.toDom4jQName(name, prefixes)), XsdHelper.getSchemaType(child, schemas), item, prefixes);
					}
				}
			}
		} else if (value instanceof Element) {
			element.appendAttributes((Element) value);
			element.appendContent((Element) value);
		} else {
			element.setText(toText(value, type));
		}
	}

	private String toText(Object value, XmlSchemaType type) throws Exception {
		if (type instanceof XmlSchemaSimpleType) {
			return XsdBaseTypeConverters.toXsdValue(XsdBaseType.get((XmlSchemaSimpleType) type, schemas), value);
		}
		return String.valueOf(value);
	}
}
