/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.rest.RestDocumentBuilder), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.rest;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Builds REST error documents: in XML an err:Error element (namespace "urn:error", the schema the
 * WADL declares) holding Cause and Detail, in JSON an object with the fields Cause and Detail.
 */
public final class RestDocumentBuilder {

	private static final Namespace ERROR_NAMESPACE = Namespace.get("err", "urn:error");

	private RestDocumentBuilder() {
	}

	public static Element addError(Document document) {
		return document.addElement(QName.get("Error", ERROR_NAMESPACE));
	}

	/**
	 * Adds the Cause; a given exception also adds a Detail holding its stack trace.
	 */
	public static Element addErrorCause(Element error, String cause, Throwable exception) {
		Element causeElement = error.addElement(QName.get("Cause", ERROR_NAMESPACE));
		if (cause != null) {
			causeElement.setText(cause);
		}
		if (exception != null) {
			error.addElement(QName.get("Detail", ERROR_NAMESPACE)).setText(ExceptionUtils.getFullStackTrace(exception));
		}
		return causeElement;
	}

	public static ObjectNode addErrorCause(ObjectNode error, String cause, Throwable exception) {
		error.put("Cause", cause);
		if (exception != null) {
			error.put("Detail", ExceptionUtils.getFullStackTrace(exception));
		}
		return error;
	}

	/**
	 * Adds a Detail holding a copy of the given element, so the element stays in its own document.
	 */
	public static Element addErrorDetail(Element error, Element detail) {
		Element detailElement = error.addElement(QName.get("Detail", ERROR_NAMESPACE));
		if (detail != null) {
			detailElement.add(detail.createCopy());
		}
		return detailElement;
	}
}
