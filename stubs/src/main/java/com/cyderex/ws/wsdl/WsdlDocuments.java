/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.wsdl.WsdlDocuments), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.wsdl;

import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;

import org.apache.commons.lang.text.StrSubstitutor;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers for wsdl4j definitions.
 */
public final class WsdlDocuments {

	private WsdlDocuments() {
	}

	/**
	 * Fills the ${name} variables in the soap:address locations of every port and in every
	 * attribute of the embedded schemas (xsd:import schemaLocation), which wsdl4j writes from
	 * their DOM. Variables missing from the map are left as they are.
	 */
	public static void resolveVariables(Definition definition, Map<String, ?> variables) {
		StrSubstitutor substitutor = new StrSubstitutor(variables);
		for (Object service : definition.getServices().values()) {
			for (Object port : ((Service) service).getPorts().values()) {
				for (Object extension : ((Port) port).getExtensibilityElements()) {
					if (extension instanceof SOAPAddress) {
						((SOAPAddress) extension).setLocationURI(substitutor.replace(((SOAPAddress) extension).getLocationURI()));
					} else if (extension instanceof SOAP12Address) {
						((SOAP12Address) extension).setLocationURI(substitutor.replace(((SOAP12Address) extension).getLocationURI()));
					}
				}
			}
		}
		if (definition.getTypes() != null) {
			for (Object extension : definition.getTypes().getExtensibilityElements()) {
				if (extension instanceof Schema) {
					resolveVariables(((Schema) extension).getElement(), substitutor);
				}
			}
		}
	}

	private static void resolveVariables(Element element, StrSubstitutor substitutor) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			attributes.item(i).setNodeValue(substitutor.replace(attributes.item(i).getNodeValue()));
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				resolveVariables((Element) child, substitutor);
			}
		}
	}
}
