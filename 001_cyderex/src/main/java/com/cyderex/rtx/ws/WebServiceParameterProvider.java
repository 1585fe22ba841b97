/*
 * Declares four accessors, each returning a list of one parameter kind: headers, query-string,
 * body and form-data.
 */
package com.cyderex.rtx.ws;

import java.util.List;

public interface WebServiceParameterProvider {
	
	public List<Header> getHeaders();
	
	public List<QueryStringParameter> getQueryStringParameter();
	
	public List<BodyParameter> getBodyParameters();
	
	public List<FormDataParameter> getFormDataParameters();

}
