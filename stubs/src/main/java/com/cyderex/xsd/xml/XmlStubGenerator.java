/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.xml.XmlStubGenerator), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.xml;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.Utils;

import org.dom4j.Document;
import org.dom4j.QName;

/**
 * Writes a sample XML document of a schema element or type filled with random values.
 */
public class XmlStubGenerator {

	private final XmlSchemaObject root;
	private final XmlSchemaCollection schemas;
	private final XmlDocumentBuilder builder;

	public XmlStubGenerator(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.root = element;
		this.schemas = schemas;
		this.builder = new XmlDocumentBuilder(element, schemas);
	}

	public XmlStubGenerator(QName documentName, XmlSchemaType type, XmlSchemaCollection schemas) {
		this.root = type;
		this.schemas = schemas;
		this.builder = new XmlDocumentBuilder(Utils.toDomQName(documentName), type, schemas);
	}

	public Document generate(RandomValuesGenerator generator) throws Exception {
		return builder.build(generator.generate(root, schemas));
	}
}
