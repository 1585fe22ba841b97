/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.resources.XsdSourceProvider), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sources for a schema collection to read: a schema document, or the schemas embedded in a WSDL
 * (wsdl:types) or WADL (wadl:grammars) document. The system id of each source is the document
 * name, against which relative imports are resolved.
 */
public final class XsdSourceProvider {

	private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

	private XsdSourceProvider() {
	}

	/** A source over a schema stream, or null when the stream is null. */
	public static Source getXsdSource(String name, InputStream in) {
		return in == null ? null : new StreamSource(in, name);
	}

	public static List<Source> getWsdlEmbeddedXsdSources(String name, InputStream in) throws Exception {
		return getEmbeddedXsdSources(name, in);
	}

	public static List<Source> getWadlEmbeddedXsdSources(String name, InputStream in) throws Exception {
		return getEmbeddedXsdSources(name, in);
	}

	/**
	 * One source per xsd:schema element of the document, each carrying the namespace
	 * declarations it inherits from its ancestors, since its QName values may use them.
	 */
	private static List<Source> getEmbeddedXsdSources(String name, InputStream in) throws Exception {
		List<Source> sources = new ArrayList<Source>();
		if (in == null) {
			return sources;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(in, name);
		NodeList schemas = document.getElementsByTagNameNS(XSD_NAMESPACE, "schema");
		for (int i = 0; i < schemas.getLength(); i++) {
			Element schema = (Element) schemas.item(i);
			Document schemaDocument = builder.newDocument();
			Element copy = (Element) schemaDocument.importNode(schema, true);
			schemaDocument.appendChild(copy);
			for (Node parent = schema.getParentNode(); parent instanceof Element; parent = parent.getParentNode()) {
				NamedNodeMap attributes = parent.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					Node attribute = attributes.item(j);
					if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())
							&& !copy.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getLocalName())) {
						copy.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attribute.getNodeName(), attribute.getNodeValue());
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(schemaDocument), new StreamResult(out));
			sources.add(new StreamSource(new ByteArrayInputStream(out.toByteArray()), name));
		}
		return sources;
	}
}
