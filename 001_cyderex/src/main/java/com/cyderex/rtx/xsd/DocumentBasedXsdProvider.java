/*
 * Provider whose schema comes from an in-memory dom4j document. doInit builds a collection with
 * the given URI resolver so imports can be located, serializes the document to a UTF-8 stream
 * named by the provider id, and reads it. It then indexes every schema in the collection, imported
 * ones included, and makes both maps read-only.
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

public class DocumentBasedXsdProvider extends AbstractXsdProvider implements IDocumentBasedXsdProvider {

	private final Document xsdDocument;
	private final XsdURIResolver uriResolver;
	
	protected DocumentBasedXsdProvider(String id, Document xsdDocument,
			XsdURIResolver uriResolver, RTXManager rtxManager) throws RTXException {
		// The id also serves as the display name.
		super(id, id);
		
		this.xsdDocument = xsdDocument;
		this.uriResolver = uriResolver;
	}

	@Override
	protected void doInit() throws RTXException {
		try {
			schemas = XmlSchemaCollectionFactory.create(uriResolver);
			Source source = XsdSourceProvider.getXsdSource(getId(), IOUtils.toInputStream(XMLUtils.toString(xsdDocument), "UTF-8"));
			schemas.read(source, null);
			
			// Create Mapping Name related maps
			mappingNamesToSchemaMap = new HashMap<String, XmlSchema>();
			objectToSchemaMap = new HashMap<XmlSchemaObject, XmlSchema>();
			for (XmlSchema xmlSchema : schemas.getXmlSchemas()) {
				initMembershipMaps(xmlSchema, schemas);
			}
			mappingNamesToSchemaMap = Collections.unmodifiableMap(mappingNamesToSchemaMap);
			objectToSchemaMap = Collections.unmodifiableMap(objectToSchemaMap);
		}
		catch (Throwable e) {
			throw new RTXException("Unable to initialize the XML schema collection for document-based XSD provider " + getId(), e);
		}
	}
	
	@Override
	public Document getXsdDocument() throws RTXException {
		// Calling init first means a document that cannot be read as a schema fails here too.
		init();
		return xsdDocument;
	}

	@Override
	public String toString() {
		return getId();
	}
}
