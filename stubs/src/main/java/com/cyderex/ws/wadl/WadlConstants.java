/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.wadl.WadlConstants), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.wadl;

import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The names of the WADL elements (namespace http://wadl.dev.java.net/2009/02, written as the
 * default namespace).
 */
public final class WadlConstants {

	public static final String NAMESPACE_URI = "http://wadl.dev.java.net/2009/02";

	private static final Namespace NAMESPACE = Namespace.get(NAMESPACE_URI);

	public static final QName APPLICATION_QNAME = QName.get("application", NAMESPACE);
	public static final QName GRAMMARS_QNAME = QName.get("grammars", NAMESPACE);
	public static final QName INCLUDE_QNAME = QName.get("include", NAMESPACE);
	public static final QName METHOD_QNAME = QName.get("method", NAMESPACE);
	public static final QName PARAM_QNAME = QName.get("param", NAMESPACE);
	public static final QName REPRESENTATION_QNAME = QName.get("representation", NAMESPACE);
	public static final QName REQUEST_QNAME = QName.get("request", NAMESPACE);
	public static final QName RESOURCES_QNAME = QName.get("resources", NAMESPACE);
	public static final QName RESOURCE_QNAME = QName.get("resource", NAMESPACE);
	public static final QName RESPONSE_QNAME = QName.get("response", NAMESPACE);

	private WadlConstants() {
	}
}
