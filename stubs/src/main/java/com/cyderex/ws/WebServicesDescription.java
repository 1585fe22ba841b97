/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.WebServicesDescription), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;

import java.util.Map;

/**
 * A WSDL or WADL description read by WebServicesDescriptionFactory: its schemas and operations.
 */
public final class WebServicesDescription {

	public enum Type {
		WSDL, WADL
	}

	private final XmlSchemaCollection schemas;
	private final Map<String, WebServiceOperation> operations;

	WebServicesDescription(XmlSchemaCollection schemas, Map<String, WebServiceOperation> operations) {
		this.schemas = schemas;
		this.operations = operations;
	}

	public XmlSchemaCollection getSchemas() {
		return schemas;
	}

	/**
	 * A WSDL operation is known by its name, a WADL one by its method id (or, lacking one, the id of
	 * its resource).
	 */
	public WebServiceOperation getOperationById(String id) throws WebServiceException {
		WebServiceOperation operation = operations.get(id);
		if (operation == null) {
			throw new WebServiceException("No operation '" + id + "' in the description", null);
		}
		return operation;
	}
}
