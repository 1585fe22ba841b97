/*
 * Reads the parameter declarations of a web-service unit's descriptor into four lists when the
 * unit is built, and exposes them read-only through the WebServiceParameterProvider getters. Body,
 * query-string and form-data parameters come from their createNew factories, which get this unit,
 * and headers from the Header constructor. Only the constructor adds to the private lists, so the
 * getters show the same content for the whole life of the unit.
 */
package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.WebServiceParameterProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Base of the units at the two ends of a web-service operation: reads the BodyParameter,
 * QueryStringParameter, Header and FormDataParameter children of the descriptor, in document
 * order, and hands them to the WSDL and WADL generators and the REST summary.
 */
public abstract class WebServiceUnitService extends AbstractService
		implements RTXOperationUnitService, WebServiceParameterProvider {
	/**
	 * Filled once by the constructor and never changed afterwards; each list keeps the
	 * descriptor's order for its own kind.
	 */
	private final List<BodyParameter> bodyParameters= new ArrayList<BodyParameter>();
	private final List<QueryStringParameter> queryStringParameters= new ArrayList<QueryStringParameter>();
	private final List<Header> headers= new ArrayList<Header>();
	private final List<FormDataParameter> formDataParameters= new ArrayList<FormDataParameter>();

	/**
	 * Any exception from a factory stops construction, so a unit never exists with only part of
	 * its parameters read.
	 */
	public WebServiceUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
		super(serviceId, manager, descriptor);
		// Each kind is read in its own pass, so the order holds within a kind but kinds are not
		// interleaved. Children with other names are ignored, and a descriptor without such
		// children leaves the list empty.
		for (Object elem : descriptor.elements("BodyParameter"))
			bodyParameters.add(BodyParameter.createNew((Element) elem, this));
		for (Object elem : descriptor.elements("QueryStringParameter"))
			queryStringParameters.add(QueryStringParameter.createNew((Element) elem, this));
		for (Object elem : descriptor.elements("Header"))
			headers.add(new Header((Element) elem));
		for (Object elem : descriptor.elements("FormDataParameter"))
			formDataParameters.add(FormDataParameter.createNew((Element) elem, this));
	}

	/**
	 * Each getter returns an unmodifiable view of the live list, so a caller that adds or removes
	 * gets UnsupportedOperationException.
	 */
	public List<Header> getHeaders() {
		return Collections.unmodifiableList(headers);
	}

	public List<QueryStringParameter> getQueryStringParameter() {
		return Collections.unmodifiableList(queryStringParameters);
	}

	public List<BodyParameter> getBodyParameters() {
		return Collections.unmodifiableList(bodyParameters);
	}

	public List<FormDataParameter> getFormDataParameters() {
		return Collections.unmodifiableList(formDataParameters);
	}

	/**
	 * Empty: the unit holds nothing beyond its lists.
	 */
	public void dispose() {
	}

}
