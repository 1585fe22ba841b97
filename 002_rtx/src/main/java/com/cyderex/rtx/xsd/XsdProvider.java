package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.xsd.XmlSchemaObjectProvider;

/**
 * <code>XsdProvider</code> interface describe the XSD providers. In particular
 * it allow to access to specific XSDs and to the associated XML schema objects.
 */
public interface XsdProvider {
	
	/**
	 * Id used for lookups by id; the name is a display label and may equal the id. Schema
	 * accessors may build the collection on first use, so they can fail with RTXException.
	 */
	String getId();
	String getName();
	
	/**
	 * Returns the XmlSchemaCollection associated to the XsdProvider
	 * @return The XmlSchemaCollection
	 * @throws RTXException
	 */
	XmlSchemaCollection getXmlSchemas() throws RTXException;
	
	/**
	 * Return the XmlSchema with the specified name
	 * @param xsdType the name of the xsd compliant type
	 * @return The XmlSchema
	 * @throws RTXException
	 */
	XmlSchema getXmlSchema(String xsdType) throws RTXException;
	
	/**
	 * Return the XmlSchema representing the specified XmlSchemaObject
	 * @param xmlSchemaObject the XmlSchemaObject
	 * @return the XmlSchema representing the XmlSchemaObject
	 * @throws RTXException
	 */
	XmlSchema getXmlSchema(XmlSchemaObject xmlSchemaObject) throws RTXException;
	
	/**
	 * Returns the XmlSchemaObjectProvider for this XsdProvider
	 * @return the XmlSchemaObjectProvider
	 */
	XmlSchemaObjectProvider getXmlSchemaObjectProvider() throws RTXException;
	
}
