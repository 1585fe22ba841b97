/*
 * Builds an XSD document from a parameter descriptor element. The root becomes a global element
 * when the descriptor has a nsURI, and otherwise a named complex type in the urn:<id> namespace.
 * configure recurses through SimpleParameterFragment and ComplexParameterFragment children and
 * turns each into an element with its cardinality inside a sequence. configureTypeOrRef gives each
 * leaf either a reference to a type or element from another provider, importing that schema, or a
 * built-in simple type, falling back to string or anyType.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;
import com.cyderex.xsd.schema.XsdDocumentBuilder;
import com.cyderex.xsd.schema.XsdElementBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public final class XsdDocumentFactory {

	private final XsdService xsdService;

	public XsdDocumentFactory(XsdService xsdService) {
		this.xsdService = xsdService;
	}

	public Document createXsdDocument(String prefix, Element descr) throws RTXException {
		try {
			String nsURI = descr.valueOf("@nsURI");
			// Without nsURI the target namespace is urn: plus the descriptor id; for example, id
			// orders gives urn:orders.
			XsdDocumentBuilder docBuilder = new XsdDocumentBuilder(prefix, StringUtils.defaultIfEmpty(nsURI, "urn:" + descr.valueOf("@id")));
			XsdElementBuilder nodeBuilder;
			if (StringUtils.isBlank(nsURI)) {
				nodeBuilder = docBuilder.add(XsdObjectType.COMPLEX_TYPE);
			} else {
				nodeBuilder = docBuilder.add(XsdObjectType.ELEMENT);
			}
			nodeBuilder.setName(descr.valueOf("@name"));
			configure(descr, nodeBuilder, docBuilder);
			return docBuilder.build();
		} catch (Exception e) {
			throw new RTXException("Unable to create XSD document for:" + descr, e);
		}
	}

	/**
	 * When the descriptor has fragments, an element node first gets an anonymous complex type
	 * because an element cannot hold a sequence directly, while a complex type node takes the
	 * sequence itself.
	 */
	private void configure(Element descr, XsdElementBuilder nodeBuilder, XsdDocumentBuilder docBuilder) throws RTXException {
		List<Element> fragments = getFragments(descr);
 		if (!fragments.isEmpty()) {
 			if (XsdObjectType.ELEMENT == nodeBuilder.getObjectType()) {
				nodeBuilder = nodeBuilder.add(XsdObjectType.COMPLEX_TYPE);
			}
			nodeBuilder = nodeBuilder.add(XsdObjectType.SEQUENCE);
			for (Element fragment : fragments) {
				String name = fragment.valueOf("@name");
				// Missing or non-numeric cardinalities default to 1; for example, no minCard and
				// maxCard 5 gives 1..5.
				int minCard = NumberUtils.toInt(fragment.valueOf("@minCard"), 1);
				int maxCard = NumberUtils.toInt(fragment.valueOf("@maxCard"), 1);
				XsdElementBuilder elementBuilder = nodeBuilder.add(XsdObjectType.ELEMENT);
				elementBuilder.setName(name);
				elementBuilder.setCardinality(minCard, maxCard);
				// A fragment that has fragments of its own is configured recursively, so nesting
				// follows the descriptor.
				if (getFragments(fragment).isEmpty()) {
					configureTypeOrRef(fragment, elementBuilder, docBuilder);
				} else {
					configure(fragment, elementBuilder, docBuilder);
				}
			}
		} else {
			configureTypeOrRef(descr, nodeBuilder, docBuilder);
 		}
	}

	/**
	 * Sets either a type or a ref on the builder. The suffix of the xsdType value picks the object
	 * kind. With an xsdProvider, the stripped value is parsed by QName.valueOf, so it may be
	 * {namespace}local or a bare local name.
	 */
	private void configureTypeOrRef(Element descr, 
			XsdElementBuilder elementBuilder, XsdDocumentBuilder docBuilder) 
			throws RTXException {
		String xsdProviderId = descr.valueOf("@xsdProvider");
		String xsdType = computeXsdObject(descr);
		XsdObjectType objectType = XsdObjectType.getBySuffix(xsdType);
		xsdType = XsdObjectType.removeSuffix(xsdType);
		if (!StringUtils.isBlank(xsdProviderId)) {
			IXsdProvider xsdProvider = xsdService.getXsdProviderById(xsdProviderId);
			// An unknown provider id falls back to string instead of failing.
			if (xsdProvider == null) {
				elementBuilder.setType(XsdBaseType.STRING);
			} else if (XsdObjectType.ELEMENT == objectType) {
				XmlSchemaElement xmlSchemaElement = xsdProvider.getXmlSchemas().getElementByQName(QName.valueOf(xsdType));
				XmlSchema xmlSchema = xsdProvider.getXmlSchema(xmlSchemaElement);
				// The schema's source URI, minus a leading schemas, becomes the import location;
				// the returned prefix qualifies the reference.
				String location = StringUtils.removeStart(
						xmlSchema.getSourceURI(), "schemas");
				String prefix = docBuilder.addImport(
						xmlSchema.getTargetNamespace(), location);
				if (!StringUtils.isBlank(prefix)) {
					elementBuilder.setRef(prefix + ':' + xmlSchemaElement.getName());
				} else {
					// no prefix for the imported namespace: use a placeholder prefix
					elementBuilder.setRef("_fake_:" + xmlSchemaElement.getName());
				}
				// An element with a ref cannot also carry a name, so the name set earlier is
				// cleared.
				elementBuilder.setName(null);
			} else {
				XmlSchemaType xmlSchemaType = xsdProvider.getXmlSchemas().getTypeByQName(QName.valueOf(xsdType));
				XmlSchema xmlSchema = xsdProvider.getXmlSchema(xmlSchemaType);
				String location = StringUtils.removeStart(
						xmlSchema.getSourceURI(), "schemas");
				String prefix = docBuilder.addImport(
						xmlSchema.getTargetNamespace(), location);
				if (!StringUtils.isBlank(prefix)) {
					elementBuilder.setType(prefix + ':' + xmlSchemaType.getName());
				} else {
					// no prefix for the imported namespace: use a placeholder prefix
					elementBuilder.setType("_fake_:" + xmlSchemaType.getName());
				}
			}
		} else if (XsdObjectType.SIMPLE_TYPE == objectType) {
			// Unknown base type names fall back to string.
			XsdBaseType baseType = XsdBaseType.getByName(xsdType);
			if (baseType != null) {
				elementBuilder.setType(baseType);
			} else {
				elementBuilder.setType(XsdBaseType.STRING);
			}
		} else if (getFragments(descr).isEmpty()){
			// Reached when no provider is given and the kind is not a simple type: a simple
			// fragment becomes string and any other leaf becomes anyType.
			if ("SimpleParameterFragment".equals(descr.getName())) {
				elementBuilder.setType(XsdBaseType.STRING);
			} else {
				elementBuilder.setType(XsdBaseType.ANYTYPE);
			}
		}
	}
		
	/**
	 * Only direct children with one of the two fragment names count; other child elements are
	 * ignored.
	 */
	private static List<Element> getFragments(Element descr) {
		List<Element> fragments = new ArrayList<Element>();
		Iterator<?> iterator = descr.elementIterator();
		while (iterator.hasNext()) {
			Element element = (Element) iterator.next();
			if ("SimpleParameterFragment".equals(element.getName()) ||
					"ComplexParameterFragment".equals(element.getName())) {
				fragments.add(element);
			}
		}
		return fragments;
	}
	
	/**
	 * Supplies a default when xsdType is blank: string for a simple fragment and anyType for a
	 * complex one; for any other element the blank value is returned unchanged.
	 */
	private static String computeXsdObject(Element descr) {
		String xsdObject = descr.valueOf("@xsdType");
		if (StringUtils.isBlank(xsdObject)) {
			if ("SimpleParameterFragment".equals(descr.getName())) {
				return XsdBaseType.STRING.toString();
			} else if ("ComplexParameterFragment".equals(descr.getName())) {
				return XsdBaseType.ANYTYPE.toString();
			}
		}
		return xsdObject;
	}

}
