/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.soap.SoapVersion), which no registry
 * serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.soap;

import com.cyderex.ws.ContentType;

import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The SOAP versions, with their envelope namespace, element names and message content type.
 */
public enum SoapVersion {
	SOAP_11("1.1", "http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV", "text/xml; charset=UTF-8"),
	SOAP_12("1.2", "http://www.w3.org/2003/05/soap-envelope", "env", "application/soap+xml; charset=UTF-8");

	public static final SoapVersion DEFAULT = SOAP_11;

	/**
	 * "1.1" or "1.2", as written in the descriptors.
	 */
	public final String version;
	public final String namespaceUri;
	public final QName envelopeQName;
	public final QName bodyQName;
	public final ContentType contentType;
	private final Namespace namespace;

	SoapVersion(String version, String namespaceUri, String prefix, String contentType) {
		this.version = version;
		this.namespaceUri = namespaceUri;
		this.namespace = Namespace.get(prefix, namespaceUri);
		this.envelopeQName = qName("Envelope");
		this.bodyQName = qName("Body");
		this.contentType = ContentType.of(contentType);
	}

	/**
	 * The name of an element in this version's envelope namespace.
	 */
	QName qName(String localName) {
		return QName.get(localName, namespace);
	}

	public static SoapVersion getByVersion(String version) {
		for (SoapVersion soapVersion : values()) {
			if (version != null && soapVersion.version.equals(version.trim())) {
				return soapVersion;
			}
		}
		return null;
	}

	public static SoapVersion getByNamespaceUri(String namespaceUri) {
		for (SoapVersion soapVersion : values()) {
			if (soapVersion.namespaceUri.equals(namespaceUri)) {
				return soapVersion;
			}
		}
		return null;
	}

	/**
	 * Accepts a SoapVersion, or a version, namespace URI or constant name; anything else gives the
	 * default.
	 */
	public static SoapVersion of(Object value, SoapVersion defaultVersion) {
		if (value instanceof SoapVersion) {
			return (SoapVersion) value;
		}
		if (value != null) {
			String text = value.toString().trim();
			for (SoapVersion soapVersion : values()) {
				if (soapVersion.version.equals(text) || soapVersion.namespaceUri.equals(text) || soapVersion.name().equalsIgnoreCase(text)) {
					return soapVersion;
				}
			}
		}
		return defaultVersion;
	}
}
