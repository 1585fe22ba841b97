/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.soap.SoapDocumentBuilder), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.soap;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builds SOAP 1.1 and 1.2 envelopes, bodies and faults with dom4j. Every element after the envelope
 * takes its version from the namespace of the element it is added to.
 */
public final class SoapDocumentBuilder {

	private SoapDocumentBuilder() {
	}

	public static Element addSOAPEnvelope(Document document, SoapVersion version) {
		return document.addElement(version.envelopeQName);
	}

	public static Element addSOAPBody(Element envelope) {
		return envelope.addElement(versionOf(envelope).bodyQName);
	}

	/**
	 * SOAP 1.1: Fault with faultcode Client and faultstring. SOAP 1.2: Fault with Code/Value Sender
	 * and Reason/Text. A null message gives a generic text.
	 */
	public static Element addSOAPFault(Element body, String message) {
		SoapVersion version = versionOf(body);
		Element fault = body.addElement(version.qName("Fault"));
		String text = message != null ? message : "Unable to perform the operation";
		String prefix = version.envelopeQName.getNamespacePrefix();
		if (SoapVersion.SOAP_12 == version) {
			fault.addElement(version.qName("Code")).addElement(version.qName("Value")).setText(prefix + ":Sender");
			fault.addElement(version.qName("Reason")).addElement(version.qName("Text"))
					.addAttribute(QName.get("lang", Namespace.XML_NAMESPACE), "en").setText(text);
		} else {
			fault.addElement(QName.get("faultcode")).setText(prefix + ":Client");
			fault.addElement(QName.get("faultstring")).setText(text);
		}
		return fault;
	}

	/**
	 * Adds the fault detail (SOAP 1.1 "detail", SOAP 1.2 Detail): an exception's stack trace, a copy
	 * of an element, or the text of anything else.
	 */
	public static Element addSOAPFaultDetail(Element fault, Object detail) {
		SoapVersion version = versionOf(fault);
		Element detailElement = fault.addElement(SoapVersion.SOAP_12 == version ? version.qName("Detail") : QName.get("detail"));
		if (detail instanceof Throwable) {
			detailElement.setText(ExceptionUtils.getFullStackTrace((Throwable) detail));
		} else if (detail instanceof Element) {
			detailElement.add(((Element) detail).createCopy());
		} else if (detail != null) {
			detailElement.setText(detail.toString());
		}
		return detailElement;
	}

	private static SoapVersion versionOf(Element element) {
		SoapVersion version = SoapVersion.getByNamespaceUri(element.getNamespaceURI());
		if (version == null) {
			throw new IllegalArgumentException("Not a SOAP element: " + element.getQualifiedName());
		}
		return version;
	}
}
