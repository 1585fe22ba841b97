<%-- The restFault forward: a REST operation that failed answers 500 and a JSON error with its cause. --%>
<%@ page contentType="application/json; charset=UTF-8" import="com.cyderex.ws.rest.RestDocumentBuilder,com.cyderex.xsd.json.JsonDocumentUtils,com.fasterxml.jackson.databind.node.JsonNodeFactory" %><%
	Throwable error = (Throwable) request.getAttribute("org.apache.struts.action.EXCEPTION");
	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	response.setHeader("Access-Control-Allow-Origin", "*");
	out.print(JsonDocumentUtils.toString(RestDocumentBuilder.addErrorCause(JsonNodeFactory.instance.objectNode(),
			error != null ? error.getMessage() : "Unable to execute the operation", null)));
%>
