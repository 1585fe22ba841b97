/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.Utils), which no registry serves: a
 * small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Conversions between dom4j and javax.xml names.
 */
public final class Utils {

	private Utils() {
	}

	/** The javax.xml QName of a dom4j QName (namespace, local name and prefix), null for null. */
	public static QName toDomQName(org.dom4j.QName qName) {
		return qName == null ? null : new QName(qName.getNamespaceURI(), qName.getName(), qName.getNamespacePrefix());
	}

	/**
	 * The dom4j QName of a javax.xml QName. A namespace gets the QName's prefix or "nsN" the
	 * first time, recorded in prefixes (namespace to prefix) for the rest of the document.
	 */
	public static org.dom4j.QName toDom4jQName(QName qName, Map<String, String> prefixes) {
		String namespace = qName.getNamespaceURI();
		if (namespace.length() == 0) {
			return org.dom4j.QName.get(qName.getLocalPart());
		}
		String prefix = prefixes.get(namespace);
		if (prefix == null) {
			prefix = qName.getPrefix().length() > 0 ? qName.getPrefix() : "ns" + (prefixes.size() + 1);
			prefixes.put(namespace, prefix);
		}
		return org.dom4j.QName.get(qName.getLocalPart(), prefix, namespace);
	}
}
