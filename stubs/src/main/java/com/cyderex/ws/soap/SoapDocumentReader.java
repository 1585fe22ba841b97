/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.soap.SoapDocumentReader), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.soap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads the parts of a SOAP 1.1 or 1.2 envelope, whatever prefix the sender used.
 */
public final class SoapDocumentReader {

	private SoapDocumentReader() {
	}

	/**
	 * The Body, or null when the envelope has none or is not a SOAP envelope.
	 */
	public static Element getSOAPBody(Element envelope) {
		SoapVersion version = SoapVersion.getByNamespaceUri(envelope.getNamespaceURI());
		return version == null ? null : envelope.element(version.bodyQName);
	}

	/**
	 * The Header. Callers read it without a null check, so an envelope without one gives an empty
	 * Header that belongs to no document; a non-SOAP element gives null.
	 */
	public static Element getSOAPHeader(Element envelope) {
		SoapVersion version = SoapVersion.getByNamespaceUri(envelope.getNamespaceURI());
		if (version == null) {
			return null;
		}
		Element header = envelope.element(version.qName("Header"));
		return header != null ? header : DocumentHelper.createElement(version.qName("Header"));
	}
}
