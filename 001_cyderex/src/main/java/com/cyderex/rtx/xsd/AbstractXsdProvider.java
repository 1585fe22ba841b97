/*
 * Base for schema providers that build an XmlSchemaCollection lazily and index it two ways, by
 * mapping name and by schema object, each pointing to the schema that declares it. Each public
 * getter calls init first. init runs the subclass's doInit under a lock until one call succeeds,
 * and a failed doInit leaves schemas null so the next call retries. doInit fills schemas and both
 * maps; DocumentBasedXsdProvider does this by calling initMembershipMaps for each schema. That
 * method walks top-level items and the content of anonymous complex types, keeping a stack of
 * QNames as the path to the current object.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.xsd.XmlSchemaObjectProvider;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdMapping;

import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

public abstract class  AbstractXsdProvider implements IXsdProvider {
	
	private final String id;
	private final String name;
	
	
	/**
	 * Set by doInit and reset to null by init when doInit throws.
	 */
	protected XmlSchemaCollection schemas;
	/**
	 * Keys are mapping names built from the QName path to each object; a later object that yields
	 * the same name replaces the earlier entry.
	 */
	protected Map<String, XmlSchema> mappingNamesToSchemaMap;
	protected Map<XmlSchemaObject, XmlSchema> objectToSchemaMap;
	protected XmlSchemaObjectProvider xmlSchemaObjectProvider;
	/**
	 * Read outside the lock in init; volatile so a thread that sees true also sees the schemas and
	 * maps written before it was set.
	 */
	private volatile boolean initialized;
	
	AbstractXsdProvider(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public XmlSchemaCollection getXmlSchemas() throws RTXException {
		init();
		return schemas;
	}

	public XmlSchema getXmlSchema(String mappingName) throws RTXException {
		init();
		return mappingNamesToSchemaMap.get(mappingName);
	}

	public XmlSchema getXmlSchema(XmlSchemaObject xmlSchemaObject) throws RTXException {
		init();
		return objectToSchemaMap.get(xmlSchemaObject);
	}
	
	public XmlSchemaObjectProvider getXmlSchemaObjectProvider() throws RTXException {
		// Created on first call from the initialized collection, then reused.
		if (xmlSchemaObjectProvider == null) {
			xmlSchemaObjectProvider = new XmlSchemaObjectProvider(getXmlSchemas());
		}
		return xmlSchemaObjectProvider;
	}

	protected void init() throws RTXException {
		if (!initialized) {
			synchronized (this) {
				// Checks schemas, not the flag, so a thread that waited on the lock skips doInit
				// once another thread has set schemas.
				if (schemas == null) {
					try {
						doInit();
					} catch (RTXException ex) {
						schemas = null; // on error schemas must be null
						throw ex;
					}
					
				}
				// Only a non-null collection marks the provider initialized; if doInit returned
				// without setting schemas, the next call runs doInit again.
				initialized = schemas != null;
			}
		}
	}
	
	protected abstract void doInit() throws RTXException;
	
	/**
	 * Only top-level items with a QName are indexed, and each starts a new path of one name.
	 */
	protected void initMembershipMaps(XmlSchema xmlSchema, XmlSchemaCollection xmlSchemaCollection) {
		// Create Mapping Name related maps
		Stack<QName> qNames = new Stack<QName>();
		Iterator<?> iterator = xmlSchema.getItems().getIterator();
		while (iterator.hasNext()) {
			XmlSchemaObject child = (XmlSchemaObject) iterator.next();
			QName qName = XsdHelper.getQName(child);
			if (qName != null) {
				qNames.push(qName);
				initMembershipMaps(child, xmlSchema, qNames, xmlSchemaCollection);
				// Popping after each child keeps the stack equal to the path of the object being
				// indexed.
				qNames.pop();
			}
		}
	}
	
	/**
	 * Records the object under its mapping name and in the object map, then descends into an
	 * element's complex type only when that type is anonymous (no QName), because named types are
	 * indexed as top-level items on their own. A complex type's own particle is always walked.
	 * Only group particles such as sequence, choice or all are descended; any other content ends
	 * the recursion.
	 */
	private void initMembershipMaps(XmlSchemaObject xmlSchemaObject, XmlSchema xmlSchema, Stack<QName> qNames, XmlSchemaCollection xmlSchemaCollection) {
		mappingNamesToSchemaMap.put(XsdMapping.getMappingName(qNames, xmlSchemaObject), xmlSchema);
		objectToSchemaMap.put(xmlSchemaObject, xmlSchema);
		XmlSchemaParticle particle = null;
		if (xmlSchemaObject instanceof XmlSchemaElement) {
			XmlSchemaElement xmlSchemaElement = (XmlSchemaElement) xmlSchemaObject;
			XmlSchemaType schemaType = XsdHelper.getSchemaType(xmlSchemaElement, xmlSchemaCollection);
			if (schemaType instanceof XmlSchemaComplexType) {
				XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
				if (complexType.getQName() == null) {
					particle = complexType.getParticle();
				}
			}
		}
		else if (xmlSchemaObject instanceof XmlSchemaComplexType) {
			XmlSchemaComplexType complexType = (XmlSchemaComplexType) xmlSchemaObject;
			particle = complexType.getParticle();
		}
		if (particle instanceof XmlSchemaGroupBase) {
			XmlSchemaGroupBase groupBase = (XmlSchemaGroupBase) particle;
			Iterator<?> iterator = groupBase.getItems().getIterator();
			while (iterator.hasNext()) {
				XmlSchemaObject child = (XmlSchemaObject) iterator.next();
				QName qName = XsdHelper.getQName(child);
				if (qName != null) {
					qNames.push(qName);
					initMembershipMaps(child, xmlSchema, qNames, xmlSchemaCollection);
					qNames.pop();
				}
			}
		}
	}

}
