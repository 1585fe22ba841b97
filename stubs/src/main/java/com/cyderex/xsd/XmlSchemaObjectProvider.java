/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.XmlSchemaObjectProvider), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.mapping.XsdMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * Finds the schema objects of one collection by mapping name (see XsdMapping), caching the
 * objects found.
 */
public class XmlSchemaObjectProvider {

	private final XmlSchemaCollection schemas;
	private final Map<String, XmlSchemaObject> objects = new ConcurrentHashMap<String, XmlSchemaObject>();

	public XmlSchemaObjectProvider(XmlSchemaCollection schemas) {
		this.schemas = schemas;
	}

	/** The object of a mapping name such as "{urn:a}order[element]", or null. */
	public XmlSchemaObject getXmlSchemaObject(String mappingName) {
		if (mappingName == null) {
			return null;
		}
		XmlSchemaObject object = objects.get(mappingName);
		if (object == null) {
			object = XsdMapping.getEntityMappedObject(mappingName, schemas);
			if (object != null) {
				objects.put(mappingName, object);
			}
		}
		return object;
	}

	/**
	 * The path from a mapped object to the declaration a mapping name addresses. The name may be
	 * relative to the object ("{urn:a}line/@qty") or start with the object's own name or its
	 * type's name, as the mapping names of a provider do.
	 *
	 * @throws IllegalArgumentException when the name addresses nothing below the object
	 */
	public XsdPath getXsdPath(XmlSchemaObject root, String mappingName) {
		List<String> segments = XsdMapping.getSegments(mappingName);
		List<XmlSchemaObject> trail = new ArrayList<XmlSchemaObject>();
		if (!segments.isEmpty() && (matches(segments.get(0), XsdHelper.getQName(root))
				|| matches(segments.get(0), XsdHelper.getQName(XsdHelper.getSchemaType(root, schemas))))
				&& XsdHelper.findDescendant(root, segments.subList(1, segments.size()), schemas, trail) != null) {
			return new XsdPath(root, trail);
		}
		trail.clear();
		if (!segments.isEmpty() && XsdHelper.findDescendant(root, segments, schemas, trail) != null) {
			return new XsdPath(root, trail);
		}
		throw new IllegalArgumentException("The mapping name '" + mappingName + "' addresses nothing in " + XsdHelper.getQName(root));
	}

	private static boolean matches(String segment, QName name) {
		if (name == null || segment.startsWith("@")) {
			return false;
		}
		QName qName = QName.valueOf(segment);
		return qName.getLocalPart().equals(name.getLocalPart())
				&& (qName.getNamespaceURI().length() == 0 || qName.getNamespaceURI().equals(name.getNamespaceURI()));
	}
}
