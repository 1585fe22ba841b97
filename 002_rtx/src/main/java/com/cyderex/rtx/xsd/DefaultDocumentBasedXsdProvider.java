/*
 * Builds the schema collection from an XSD held as an in-memory dom4j document, under the provider
 * id, which also serves as its name. doInit serializes the document to UTF-8 and reads it into a
 * collection whose imports go through the given URI resolver. It then registers every schema in
 * the collection, imported ones included, in the lookup maps before freezing them.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.resources.XsdSourceProvider;
import com.cyderex.xsd.resources.XsdURIResolver;

import java.util.Collections;
import java.util.HashMap;

import javax.xml.transform.Source;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;

public class DefaultDocumentBasedXsdProvider 
		extends AbstractXsdProvider 
		implements IDocumentBasedXsdProvider {
	
	private final Document xsdDocument;
	private final XsdURIResolver uriResolver;
	
	@SuppressWarnings("unchecked")
	protected DefaultDocumentBasedXsdProvider(String id, Document xsdDocument, XsdURIResolver uriResolver, RTXManager rtx) throws RTXException {
		super(id, id);
		this.xsdDocument = xsdDocument;
		this.uriResolver = uriResolver;
	}

	protected void doInit() throws RTXException {
		try {
			this.schemas = XmlSchemaCollectionFactory.create(this.uriResolver);
			Source source = XsdSourceProvider.getXsdSource(
					this.getId(), 
					IOUtils.toInputStream(XMLUtils.toString(this.xsdDocument), "UTF-8"));
			this.schemas.read(source, null);
			this.mappingNamesToSchemaMap = new HashMap<String, XmlSchema>();
			this.objectToSchemaMap = new HashMap<XmlSchemaObject, XmlSchema>();
			for (XmlSchema xmlSchema : this.schemas.getXmlSchemas()) {
				this.initMembershipMaps(xmlSchema, this.schemas);
			}
			this.mappingNamesToSchemaMap = Collections.unmodifiableMap(this.mappingNamesToSchemaMap);
			this.objectToSchemaMap = Collections.unmodifiableMap(this.objectToSchemaMap);
		} catch (Throwable e) {
			throw new RTXException("Unable to initialize the XML schema collection for document-based XSD provider " + this.getId(), e);
		}
	}

	public Document getXsdDocument() throws RTXException {
		// Initializing first means a document that cannot be read as a schema is reported here,
		// before the document is returned.
		this.init();
		return this.xsdDocument;
	}

	public String toString() {
		return this.getId();
	}

}
