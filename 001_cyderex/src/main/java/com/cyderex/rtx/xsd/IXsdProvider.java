/*
 * Contract for a source of XML schemas: an id and name, the schema collection, lookup of the
 * declaring schema by mapping name or schema object, and a helper for finding schema objects.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.xsd.XmlSchemaObjectProvider;

public interface IXsdProvider {

	public String getId();
	
	public String getName();
	
	public XmlSchemaCollection getXmlSchemas() throws RTXException;
	
	public XmlSchema getXmlSchema(String mappingName) throws RTXException;
	
	public XmlSchema getXmlSchema(XmlSchemaObject xmlSchemaObject) throws RTXException;
	
	public XmlSchemaObjectProvider getXmlSchemaObjectProvider() throws RTXException;
}
