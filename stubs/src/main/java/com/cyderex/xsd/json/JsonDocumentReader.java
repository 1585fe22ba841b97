/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.json.JsonDocumentReader), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.json;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Reads the JSON form of a schema element or type (the content of the element, without its name)
 * into the values XmlDocumentReader gives: a JSON object is a Map keyed by the local names of
 * attributes and child elements ("value" for simple content), an array or a repeatable element
 * a List, a simple value its Java value; anyType values stay JSON nodes. Undeclared fields are
 * skipped.
 */
public class JsonDocumentReader {

	private final XmlSchemaType type;
	private final XmlSchemaCollection schemas;

	public JsonDocumentReader(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.type = XsdHelper.getSchemaType(element, schemas);
		this.schemas = schemas;
	}

	/** A reader of documents of the given type; the name is not part of the JSON form. */
	public JsonDocumentReader(QName documentName, XmlSchemaType type, XmlSchemaCollection schemas) {
		this.type = type;
		this.schemas = schemas;
	}

	public Object read(JsonNode node) {
		return read(node, type);
	}

	private Object read(JsonNode node, XmlSchemaType type) {
		if (node == null || node.isNull()) {
			return null;
		}
		if (type instanceof XmlSchemaComplexType && node.isObject()) {
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			List<XmlSchemaObject> children = new ArrayList<XmlSchemaObject>(XsdHelper.getAttributes(type, schemas));
			children.addAll(XsdHelper.getElements(type, schemas, false));
			for (XmlSchemaObject child : children) {
				String name = XsdHelper.getQName(child).getLocalPart();
				JsonNode field = node.get(name);
				XmlSchemaType childType = XsdHelper.getSchemaType(child, schemas);
				if (field != null && field.isArray()) {
					List<Object> items = new ArrayList<Object>();
					for (JsonNode item : field) {
						items.add(read(item, childType));
					}
					values.put(name, items);
				} else if (field != null) {
					Object value = read(field, childType);
					boolean repeated = child instanceof XmlSchemaElement && ((XmlSchemaElement) child).getMaxOccurs() > 1;
					values.put(name, repeated ? new ArrayList<Object>(Collections.singletonList(value)) : value);
				}
			}
			XmlSchemaSimpleType simpleContent = XsdHelper.getSimpleContent(type, schemas);
			if (simpleContent != null && node.get("value") != null) {
				values.put("value", read(node.get("value"), simpleContent));
			}
			return values;
		}
		if (type instanceof XmlSchemaSimpleType && node.isValueNode()) {
			XsdBaseType baseType = XsdBaseType.get((XmlSchemaSimpleType) type, schemas);
			if (baseType != XsdBaseType.ANYTYPE) {
				return XsdBaseTypeConverters.toJavaValue(baseType, node.asText());
			}
		}
		return node;
	}
}
