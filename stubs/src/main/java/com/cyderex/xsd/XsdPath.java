/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.XsdPath), which no registry serves: a
 * small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.util.Collections;
import java.util.List;

/**
 * The element and attribute declarations leading from a mapped schema object (not included) down
 * to a field's declaration, which is lastSegment. An empty path addresses the mapped object
 * itself.
 */
public final class XsdPath {

	public final XmlSchemaObject root;
	public final List<XmlSchemaObject> segments;
	public final XmlSchemaObject lastSegment;

	public XsdPath(XmlSchemaObject root, List<XmlSchemaObject> segments) {
		this.root = root;
		this.segments = Collections.unmodifiableList(segments);
		this.lastSegment = segments.isEmpty() ? root : segments.get(segments.size() - 1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(XsdHelper.getQName(root)));
		for (XmlSchemaObject segment : segments) {
			sb.append('/').append(XsdHelper.getQName(segment));
		}
		return sb.toString();
	}
}
