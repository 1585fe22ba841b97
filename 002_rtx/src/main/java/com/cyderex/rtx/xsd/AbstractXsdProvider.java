/*
 * Lazily builds and caches an XML schema collection for a provider, plus two lookup maps: mapping
 * name to declaring schema, and schema object to its schema. Every schema accessor calls init
 * first, which runs the subclass doInit under a lock and retries on the next access if it threw.
 * The accessors rely on doInit having set schemas and both maps, usually by calling
 * initMembershipMaps for each schema in the collection.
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

abstract class AbstractXsdProvider implements
		XsdProvider {
	
	private final String id;
	private final String name;
	
	/**
	 * Null until the first successful init; a null value makes the next access initialize the
	 * provider.
	 */
	protected XmlSchemaCollection schemas;
	/**
	 * Volatile so the unlocked first check in init sees the value another thread wrote after
	 * doInit finished.
	 */
	private volatile boolean initialized;
	protected Map<String, XmlSchema> mappingNamesToSchemaMap;
	protected Map<XmlSchemaObject, XmlSchema> objectToSchemaMap;
	protected XmlSchemaObjectProvider xmlSchemaObjectProvider;
	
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

	public XmlSchema getXmlSchema(String xsdType) throws RTXException {
		init();
		return mappingNamesToSchemaMap.get(xsdType);
	}

	public XmlSchema getXmlSchema(XmlSchemaObject xmlSchemaObject) throws RTXException {
		init();
		return objectToSchemaMap.get(xmlSchemaObject);
	}

	/**
	 * Built on the first call from the collection returned by getXmlSchemas, which also triggers
	 * init; later calls return the same instance.
	 */
	public XmlSchemaObjectProvider getXmlSchemaObjectProvider() throws RTXException {
		if (xmlSchemaObjectProvider == null) {
			xmlSchemaObjectProvider = new XmlSchemaObjectProvider(getXmlSchemas());
		}
		return xmlSchemaObjectProvider;
	}

	/**
	 * The outer test skips the lock once ready, and the inner one stops a waiting thread from
	 * running doInit again. Only RTXException is caught, so doInit must wrap other failures; on
	 * that path schemas is reset to null so the next call starts over.
	 */
	protected void init() throws RTXException {
		if (!initialized || schemas == null) {
			synchronized (this) {
				if (!initialized || schemas == null) {
					try {
						initialized = false;
						doInit();
						initialized = true;
					} catch (RTXException e) {
						schemas = null;
						throw e;
					}
				}
			}			
		}
	}
	
	protected abstract void doInit() throws RTXException;
	
	@SuppressWarnings("unchecked")
	protected void initMembershipMaps(XmlSchema xmlSchema, XmlSchemaCollection schemas) {
		Stack<QName> qNames = new Stack<QName>();
		for (Iterator<?> iterator = xmlSchema.getItems().getIterator(); iterator.hasNext();) {
			XmlSchemaObject schemaObj = (XmlSchemaObject) iterator.next();
			QName qName = XsdHelper.getQName(schemaObj);
			// Top-level items without a QName are not registered, and nothing beneath them is
			// either.
			if (qName != null) {
				qNames.push(qName);
				this.initMembershipMaps(schemaObj, xmlSchema, qNames, schemas);
				qNames.pop();
			}
		}		
	}

	/**
	 * Registers the object under the mapping name built from the current QName path, then walks
	 * the particle of an element's anonymous complex type or of a complex type. Named types used
	 * by elements are not followed, since they are registered at top level. Example: element order
	 * whose anonymous type holds element item registers order with path [order], then item with
	 * [order, item]. A repeated mapping name replaces the earlier entry.
	 */
	private void initMembershipMaps(XmlSchemaObject xmlSchemaObject, XmlSchema xmlSchema, Stack<QName> qNames, XmlSchemaCollection schemas) {
		this.mappingNamesToSchemaMap.put(XsdMapping.getMappingName(qNames, xmlSchemaObject), xmlSchema);
		this.objectToSchemaMap.put(xmlSchemaObject, xmlSchema);
		XmlSchemaParticle particle = null;
		if (xmlSchemaObject instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) xmlSchemaObject;
			XmlSchemaType type = XsdHelper.getSchemaType(element, schemas);
			if (type instanceof XmlSchemaComplexType) {
				XmlSchemaComplexType complexType = (XmlSchemaComplexType) type;
				if (complexType.getQName() == null) {
					particle = complexType.getParticle();
				}
			}
		} else if (xmlSchemaObject instanceof XmlSchemaComplexType) {
			XmlSchemaComplexType complexType = (XmlSchemaComplexType) xmlSchemaObject;
			particle = complexType.getParticle();
		}
		// Only group particles (sequence, choice, all) have items to walk; any other particle ends
		// the descent here.
		if (particle instanceof XmlSchemaGroupBase) {
			for (Iterator<?> iterator = ((XmlSchemaGroupBase) particle).getItems().getIterator(); iterator.hasNext();) {
				XmlSchemaObject item = (XmlSchemaObject) iterator.next();
				QName qName = XsdHelper.getQName(item);
				if (qName != null) {
					qNames.push(qName);
					this.initMembershipMaps(item, xmlSchema, qNames, schemas);
					qNames.pop();
				}
			}
		}
	}
}
