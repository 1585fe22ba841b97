/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.mapping.XsdObjectType), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.mapping;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSequence;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;

/**
 * Kinds of schema object. A mapping name ends with the suffix of its kind, e.g.
 * "{urn:a}order[element]"; the suffix without brackets is also the XSD element name.
 */
public enum XsdObjectType {
	ELEMENT("[element]"), COMPLEX_TYPE("[complexType]"), SIMPLE_TYPE("[simpleType]"), SEQUENCE("[sequence]");

	public final String suffix;

	private XsdObjectType(String suffix) {
		this.suffix = suffix;
	}

	/** The XSD element name, e.g. "complexType". */
	public String getXsdName() {
		return suffix.substring(1, suffix.length() - 1);
	}

	/** The kind whose suffix ends the mapping name, or null. */
	public static XsdObjectType getBySuffix(String mappingName) {
		if (mappingName != null) {
			for (XsdObjectType type : values()) {
				if (mappingName.endsWith(type.suffix)) {
					return type;
				}
			}
		}
		return null;
	}

	/** The mapping name without its kind suffix. */
	public static String removeSuffix(String mappingName) {
		XsdObjectType type = getBySuffix(mappingName);
		return type == null ? mappingName : mappingName.substring(0, mappingName.length() - type.suffix.length());
	}

	/** The kind of a schema object, or null for other objects. */
	public static XsdObjectType get(XmlSchemaObject object) {
		if (object instanceof XmlSchemaElement) {
			return ELEMENT;
		} else if (object instanceof XmlSchemaComplexType) {
			return COMPLEX_TYPE;
		} else if (object instanceof XmlSchemaSimpleType) {
			return SIMPLE_TYPE;
		} else if (object instanceof XmlSchemaSequence) {
			return SEQUENCE;
		}
		return null;
	}

	@Override
	public String toString() {
		return suffix;
	}
}
