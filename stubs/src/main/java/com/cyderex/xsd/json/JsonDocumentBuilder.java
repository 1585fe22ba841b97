/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.json.JsonDocumentBuilder), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.json;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Writes the JSON form of a schema element or type (see JsonDocumentReader) from values as the
 * readers give them. Fields follow the schema order; repeatable elements become arrays; null
 * and unknown entries are skipped.
 */
public class JsonDocumentBuilder {

	private final XmlSchemaType type;
	private final XmlSchemaCollection schemas;

	public JsonDocumentBuilder(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.type = XsdHelper.getSchemaType(element, schemas);
		this.schemas = schemas;
	}

	/** A builder of documents of the given type; the name is not part of the JSON form. */
	public JsonDocumentBuilder(QName documentName, XmlSchemaType type, XmlSchemaCollection schemas) {
		this.type = type;
		this.schemas = schemas;
	}

	public JsonNode build(Object value) throws Exception {
		return write(value, type);
	}

	private JsonNode write(Object value, XmlSchemaType type) throws Exception {
		if (type instanceof XmlSchemaComplexType && value instanceof Map) {
			Map<?, ?> values = (Map<?, ?>) value;
			ObjectNode node = JsonNodeFactory.instance.objectNode();
			List<XmlSchemaObject> children = new ArrayList<XmlSchemaObject>(XsdHelper.getAttributes(type, schemas));
			children.addAll(XsdHelper.getElements(type, schemas, false));
			for (XmlSchemaObject child : children) {
				String name = XsdHelper.getQName(child).getLocalPart();
				Object childValue = values.get(name);
				XmlSchemaType childType = XsdHelper.getSchemaType(child, schemas);
				if (childValue instanceof Collection || (childValue != null && child instanceof XmlSchemaElement && ((XmlSchemaElement) child).getMaxOccurs() > 1)) {
					ArrayNode array = node.putArray(name);
					for (Object item : childValue instanceof Collection ? (Collection<?>) childValue : Collections.singletonList(childValue)) {
						array.add(write(item, childType));
					}
				} else if (childValue != null) {
					node.set(name, write(childValue, childType));
				}
			}
			XmlSchemaSimpleType simpleContent = XsdHelper.getSimpleContent(type, schemas);
			if (simpleContent != null && values.get("value") != null) {
				node.set("value", write(values.get("value"), simpleContent));
			}
			return node;
		}
		ArrayNode holder = JsonNodeFactory.instance.arrayNode();
		XsdBaseType baseType = type instanceof XmlSchemaSimpleType ? XsdBaseType.get((XmlSchemaSimpleType) type, schemas) : XsdBaseType.STRING;
		JsonDocumentUtils.setValue(holder, null, baseType, value);
		return holder.get(0);
	}
}
