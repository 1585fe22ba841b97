/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.objects.IXsdObject), which no registry
 * serves: the interface as the runtime implements and calls it.
 */
package com.cyderex.xsd.objects;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;

import java.util.List;

/**
 * An object mapped to a schema element or type, whose properties the digesters read from and
 * write to XML documents.
 */
public interface IXsdObject {

	public String getEntityId();

	public List<IXsdProperty> getProperties() throws Exception;

	public IXsdProperty getProperty(String name) throws Exception;

	public XmlSchemaObject getXmlSchemaObject();

	public XmlSchema getXmlSchema();

	public XmlSchemaCollection getXmlSchemaCollection();

	public Object getObject() throws Exception;

	public void save() throws Exception;
}
