/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.json.JsonStubGenerator), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.json;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.Utils;
import com.fasterxml.jackson.databind.JsonNode;

import org.dom4j.QName;

/**
 * Writes the sample JSON form of a schema element or type filled with random values.
 */
public class JsonStubGenerator {

	private final XmlSchemaObject root;
	private final XmlSchemaCollection schemas;
	private final JsonDocumentBuilder builder;

	public JsonStubGenerator(XmlSchemaElement element, XmlSchemaCollection schemas) {
		this.root = element;
		this.schemas = schemas;
		this.builder = new JsonDocumentBuilder(element, schemas);
	}

	public JsonStubGenerator(QName documentName, XmlSchemaType type, XmlSchemaCollection schemas) {
		this.root = type;
		this.schemas = schemas;
		this.builder = new JsonDocumentBuilder(Utils.toDomQName(documentName), type, schemas);
	}

	public JsonNode generate(RandomValuesGenerator generator) throws Exception {
		return builder.build(generator.generate(root, schemas));
	}
}
