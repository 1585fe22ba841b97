/*
 * Renders the SOAP fault reply for a failed web-service call and writes it straight to the
 * response. It takes the failure cause from request attributes and may log it. It then builds an
 * Envelope/Body/Fault document in the SOAP version that SOAPPortAction stored on the request,
 * serialises it and invalidates the session. The port and solicit actions reach it through their
 * soapFault forward after storing the exception.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapVersion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class SOAPFaultAction extends AbstractWebServiceAction {
	/**
	 * @see com.cyderex.struts.actions.AbstractWRAction#doExecute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		logDebug(
				"================== Entering SOAP Fault Action ==================",
				mapping);
		// The cause is looked up in a fixed order and the first non-null value wins: first the
		// Struts exception attribute, which the SOAP actions' handleError sets, then the servlet
		// error exception, then the JSP exception.
		Throwable exc = (Throwable) request
				.getAttribute("org.apache.struts.action.EXCEPTION");
		if (exc == null) {
			exc = (Throwable) request.getAttribute("javax.servlet.error.exception");
		}
		if (exc == null) {
			exc = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
		}
		// The model's LogSOAPFault asks for the fault's cause in the runtime's log.
		if (exc != null && getRTXManager().getModelService().isLogSOAPFault()) {
			logError("SOAP fault", exc, mapping);
		}
		// SOAP_11 is passed as the default for requests where no version was stored, for example
		// when the port action failed before it could read the envelope namespace.
		SoapVersion soapVersion = SoapVersion.of(
				request.getAttribute("com.cyderex.rtx.SOAP_VERSION"), SoapVersion.SOAP_11);
		response.setContentType(soapVersion.contentType.value);
		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		DocumentFactory docFactory = DocumentFactory.getInstance();
		Document doc = docFactory.createDocument();
		Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(doc, soapVersion);
		Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
		Element soapFault = SoapDocumentBuilder.addSOAPFault(soapBody,
				"Unable to execute the operation");
		// When no cause was found, the generic message is added as the detail, so both branches
		// add a detail to the fault.
		if (exc != null) {
			SoapDocumentBuilder.addSOAPFaultDetail(soapFault, exc);
		} else {
			SoapDocumentBuilder.addSOAPFaultDetail(soapFault,
					"Unable to execute the operation");
		}
		XMLUtils.serialize(doc, response.getWriter());
		invalidateSession(request);
		logDebug(
				"================== Leaving SOAP Fault Action ==================",
				mapping);
		// Returning null tells Struts that the response is already complete, so it follows no
		// forward.
		return null;
	}
}
