/*
 * Test unit that reads the Header, QueryStringParameter and BodyParameter children of its
 * descriptor into lists when it is built, so the web-service code under test can find its declared
 * parameters. Every execution answers with the constant "success". Its getters hand out the
 * backing lists themselves, and it declares no form-data parameters.
 */
package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.AbstractService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * A web-service operation or response unit of the tests: it only declares the headers, query-string
 * and body parameters of its descriptor.
 */
public class ParameterUnitService extends AbstractService implements RTXOperationUnitService, WebServiceParameterProvider {

	private final List<Header> headers = new ArrayList<Header>();
	private final List<QueryStringParameter> queryParameters = new ArrayList<QueryStringParameter>();
	private final List<BodyParameter> bodyParameters = new ArrayList<BodyParameter>();

	public ParameterUnitService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		for (Object e : descr.elements("Header")) {
			headers.add(new Header((Element) e));
		}
		for (Object e : descr.elements("QueryStringParameter")) {
			queryParameters.add(QueryStringParameter.createNew((Element) e, this));
		}
		for (Object e : descr.elements("BodyParameter")) {
			bodyParameters.add(BodyParameter.createNew((Element) e, this));
		}
	}

	/**
	 * Both maps are ignored; the result is always the string "success".
	 */
	public Object execute(Map in, Map req) throws RTXException {
		return "success";
	}

	/**
	 * Returns the backing list, not a copy or view, so changes a caller makes reach the unit.
	 */
	public List<Header> getHeaders() {
		return headers;
	}

	public List<QueryStringParameter> getQueryStringParameter() {
		return queryParameters;
	}

	public List<BodyParameter> getBodyParameters() {
		return bodyParameters;
	}

	/**
	 * FormDataParameter children of the descriptor are never read; the empty list is immutable.
	 */
	public List<FormDataParameter> getFormDataParameters() {
		return Collections.emptyList();
	}
}
