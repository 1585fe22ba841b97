/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.mapping.XsdMapping), which no registry
 * serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.mapping;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.XsdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

/**
 * Mapping names address schema objects: the QNames from a top-level item down to the object,
 * joined by '/', then the kind suffix, e.g. "{urn:a}order/{urn:a}line[element]". A segment
 * without "{ns}" matches by local name; a segment "@name" is an attribute.
 */
public final class XsdMapping {

	private XsdMapping() {
	}

	/** The mapping name of the object reached through the given QNames. */
	public static String getMappingName(Stack<QName> qNames, XmlSchemaObject xmlSchemaObject) {
		StringBuilder sb = new StringBuilder();
		for (QName qName : qNames) {
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(qName);
		}
		XsdObjectType type = XsdObjectType.get(xmlSchemaObject);
		return type == null ? sb.toString() : sb.append(type.suffix).toString();
	}

	/** The QName of the last segment, e.g. {urn:a}line for "{urn:a}order/{urn:a}line[element]". */
	public static QName getQName(String mappingName) {
		List<String> segments = getSegments(mappingName);
		return segments.isEmpty() ? null : QName.valueOf(segments.get(segments.size() - 1));
	}

	/** The segments of a mapping name without its suffix; '/' inside "{...}" does not split. */
	public static List<String> getSegments(String mappingName) {
		List<String> segments = new ArrayList<String>();
		String name = XsdObjectType.removeSuffix(mappingName);
		if (name == null) {
			return segments;
		}
		int depth = 0;
		int start = 0;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
			} else if (c == '/' && depth == 0) {
				segments.add(name.substring(start, i));
				start = i + 1;
			}
		}
		segments.add(name.substring(start));
		segments.remove("");
		return segments;
	}

	/**
	 * The object a mapping name addresses. The first segment is a top-level element or type
	 * (chosen by the suffix when it is the only segment), each further segment a child of the
	 * previous object. Null when nothing matches.
	 */
	public static XmlSchemaObject getEntityMappedObject(String mappingName, XmlSchemaCollection schemas) {
		List<String> segments = getSegments(mappingName);
		if (segments.isEmpty()) {
			return null;
		}
		QName first = QName.valueOf(segments.get(0));
		XsdObjectType type = XsdObjectType.getBySuffix(mappingName);
		XmlSchemaObject element = schemas.getElementByQName(first);
		XmlSchemaObject schemaType = schemas.getTypeByQName(first);
		if (segments.size() == 1) {
			if (type == XsdObjectType.ELEMENT) {
				return element;
			} else if (type == XsdObjectType.COMPLEX_TYPE || type == XsdObjectType.SIMPLE_TYPE) {
				return schemaType;
			}
			return element != null ? element : schemaType;
		}
		List<String> rest = segments.subList(1, segments.size());
		XmlSchemaObject found = element == null ? null : XsdHelper.findDescendant(element, rest, schemas, null);
		if (found == null && schemaType != null) {
			found = XsdHelper.findDescendant(schemaType, rest, schemas, null);
		}
		return found;
	}
}
