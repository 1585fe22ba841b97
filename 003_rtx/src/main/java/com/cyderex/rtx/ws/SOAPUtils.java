/*
 * Builds SOAP 1.1 messages as dom4j trees and supplies XPath expressions for reading them back.
 * Callers chain the builders in order: addSOAPEnvelope attaches the Envelope to an empty Document,
 * addSOAPBody appends a Body under that envelope, and addSOAPFault appends a Fault under the body.
 * Each builder returns the element it created, which is the parent the next step needs. The XPath
 * constants match elements by local name and namespace URI, so they work whatever prefix a
 * received message uses.
 */
package com.cyderex.rtx.ws;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SOAPUtils {
	public static final String SOAP_ENVELOPE_URI = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI_URI = "http://www.w3.org/1999/XMLSchema-instance";
	public static final String XSD_URI = "http://www.w3.org/1999/XMLSchema";
	
	public static final String WSDL_DEFAULT_WR_TARGET_NAMESPACE = "http://www.webml.org/webservices/wsdl";
	public static final String DOCUMENT_LITERAL_FAKE_ROOT = "DocumentLiteralFakeRoot";
	
	/**
	 * This has no leading slash, so it is evaluated relative to the Envelope element rather than
	 * from the document root.
	 */
	public static final String SOAP_BODY_XPATH = "*[local-name(.) = 'Body' and namespace-uri(.) = '"
			+ SOAPUtils.SOAP_ENVELOPE_URI + "']";
	public static final String SOAP_FAULT_XPATH = "/*[local-name(.) = 'Envelope' and namespace-uri(.) = '"
			+ SOAPUtils.SOAP_ENVELOPE_URI
			+ "']/*[local-name(.) = 'Body' and namespace-uri(.) = '"
			+ SOAPUtils.SOAP_ENVELOPE_URI
			+ "']/*[local-name(.) = 'Fault' and namespace-uri(.) = '"
			+ SOAPUtils.SOAP_ENVELOPE_URI + "']";
	/**
	 * The [1] selects only the first element child of Body, which is typically the payload.
	 */
	public static final String SOAP_BODY_CHILD_XPATH = "/*[local-name(.) = 'Envelope' and namespace-uri(.) = '"
			+ SOAPUtils.SOAP_ENVELOPE_URI
			+ "']/*[local-name(.) = 'Body' and namespace-uri(.) = '"
			+ SOAPUtils.SOAP_ENVELOPE_URI + "']/*[1]";

	private SOAPUtils() {
	}

	public static final Element addSOAPEnvelope(Document soapDoc) {
		DocumentFactory docFactory = DocumentFactory.getInstance();
		
		// Add Envelope
		Element soapEnv = docFactory.createElement(
			"SOAP-ENV:Envelope",
			SOAPUtils.SOAP_ENVELOPE_URI);
		// The Envelope becomes the document root, so soapDoc must not already have one.
		soapDoc.add(soapEnv);
		
		// Add namespaces
		Namespace xsiNs = docFactory.createNamespace(
			"xsi",
			SOAPUtils.XSI_URI);
		soapEnv.add(xsiNs);
		
		Namespace xsdNs = docFactory.createNamespace(
			"xsd",
			SOAPUtils.XSD_URI);
		soapEnv.add(xsdNs);
		
		return soapEnv;
	}

	public static final Element addSOAPBody(Element soapEnv) {
		DocumentFactory docFactory = DocumentFactory.getInstance();
		
		// Add Body
		Element soapBody = docFactory.createElement(
			"SOAP-ENV:Body",
			SOAPUtils.SOAP_ENVELOPE_URI);
		soapEnv.add(soapBody);
		
		return soapBody;
	}

	public static final Element addSOAPFault(Element soapBody, String faultMessage, Object faultException) {
		Element soapFault = addSOAPFault(soapBody, faultMessage);
		// This returns the detail element, not the Fault. If faultException is null, the message
		// text is used as the detail, and when both are null the detail is left empty.
		return addSOAPFaultDetail(soapFault, faultException != null ? faultException : faultMessage);
	}

	public static final Element addSOAPFault(Element soapBody, String faultMessage) {
		DocumentFactory docFactory = DocumentFactory.getInstance();
		
		// Add Fault Element
		Element soapFault = docFactory.createElement("SOAP-ENV:Fault", SOAPUtils.SOAP_ENVELOPE_URI);
		soapBody.add(soapFault);
		
		// Add faultcode
		soapFault.add(docFactory.createElement("faultcode").addText("SOAP-ENV:Client"));
		// Add faultstring
		Element faultString = docFactory.createElement("faultstring");
		soapFault.add(faultString);
		if (faultMessage != null) {
			faultString.addText(faultMessage);
		} else {
			faultString.addText("Unable to perform the operation");
		}
		
		return soapFault;
	}
	
	public static final Element addSOAPFaultDetail(Element soapFault, Object detail) {
		// A detail element is always added, even when detail is null.
		Element detailElement = soapFault.addElement("detail");
		if (detail instanceof Throwable) {
			detailElement.addText(ExceptionUtils.getFullStackTrace((Throwable) detail));
		} else if (detail instanceof Document) {
			if (((Document) detail).getRootElement() != null) {
				// Copies are added so that the caller's node stays in its own tree. A Document
				// without a root yields an empty detail.
				detailElement.add(((Document) detail).getRootElement().createCopy());
			}
		} else if (detail instanceof Element) {
			detailElement.add(((Element) detail).createCopy());
		} else if (detail != null) {
			// Any other object contributes its toString text.
			detailElement.addText(detail.toString());
		}
		return detailElement;
	}
}
