/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.XmlSchemaCollectionFactory), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.xsd.resources.XsdURIResolver;

/**
 * Creates schema collections; a new collection already knows the built-in XML Schema types.
 */
public final class XmlSchemaCollectionFactory {

	private XmlSchemaCollectionFactory() {
	}

	/** A collection that resolves imports and includes through the given resolver. */
	public static XmlSchemaCollection create(XsdURIResolver uriResolver) {
		XmlSchemaCollection schemas = new XmlSchemaCollection();
		if (uriResolver != null) {
			schemas.setSchemaResolver(uriResolver);
		}
		return schemas;
	}

	/** A collection with the default resolver. */
	public static XmlSchemaCollection create() {
		return create(null);
	}
}
