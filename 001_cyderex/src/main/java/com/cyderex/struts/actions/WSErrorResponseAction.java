/*
 * Runs the operation for the mapping's id and then either writes a web-service response body
 * itself or returns a Struts forward. The steps run in a fixed order: compute lastURL, prepare the
 * transaction, execute the operation, compute the new context, and require a bean with a non-null
 * resultCode. Only then are the HTTP status (taken from the context) and the post-execution
 * transaction step applied, before branching on resultCode. "success" serializes the context's
 * wsOutputDocument as REST XML, REST JSON or SOAP, wrapping XML that is not already an error or
 * envelope. "error" forwards to the module-level restFault or soapFault, and any other code uses
 * the mapping's own forward.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.rest.RestDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class WSErrorResponseAction extends AbstractWebServiceAction {

	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String operationId = getId(mapping);

		logDebug(
				"================== Entering SOAP Error Response Action - ID: "
						+ operationId + " ==================", mapping);

		RTXManager rtx = getRTXManager();
		Object resultBean = null;
		RTXOperationUnitService operationUnitService = rtx
				.getOperationUnitService(operationId);
		RTXOperationContextService operationHelperService = (RTXOperationContextService) rtx
				.getService(operationId + ".params");
		req.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
		// This one map is shared by the transaction helper, the operation execution and
		// computeNewContext, and the keys read further down come from it.
		Map operationContext = (Map) req
				.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		Map sessionContext = getSessionContext(req);
		TransactionHelper txHelper = new TransactionHelper(operationContext,
				sessionContext, rtx);
		ActionForward forward = null;
		try {
			// Compute lastURL
			String lastURL = computeLastURL(operationContext,
					new HashSet<String>(), false, mapping, form, req);
			req.setAttribute("lastURL", lastURL);
			logDebug("lastURL: " + lastURL, mapping);

			// Handle transaction
			txHelper.handleTransactionBeforeExecution(null,
					operationUnitService);

			logDebug(
					"Executing the operation service for the operation '"
							+ operationId + "'", mapping);

			resultBean = operationUnitService.execute(operationContext,
					sessionContext);

			logDebug("Computing the new context:", mapping);

			// This runs before the context keys httpStatusCode, WR_SERVICE_MODE, wsOutputDocument
			// and wsResponseContentType are read below.
			operationHelperService.computeNewContext(resultBean,
					operationContext, sessionContext);

			if (LOG.isTraceEnabled()) {
				for (Iterator i = operationContext.entrySet().iterator(); i
						.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					logTrace(entry.getKey() + "="
							+ computeLogMessage(entry.getValue(), RTXConstants.LOG_ABBREVIATE_WIDTH), mapping);
				}
			}
			// A null bean is treated as a failure and thrown, so it goes through the transaction
			// exception handling at the end.
			if (resultBean == null) {
				RTXException e = new RTXException("[" + operationId + "]"
						+ operationUnitService.getClass()
						+ ".execute() returned a null bean");
				logError("Unable to forward to the next action", e, mapping);
				throw e;

			}
			// resultCode is read as a bean property by reflection, so the bean only needs a
			// readable resultCode property of type String.
			String resultCode = (String) PropertyUtils.getProperty(resultBean,
					"resultCode");
			logDebug("resultCode=" + resultCode, mapping);
			if (resultCode == null) {
				RTXException e = new RTXException("[" + operationId + "]"
						+ operationUnitService.getClass()
						+ ".execute() returned a bean with resultCode=null");
				logError("Unable to forward to the next action", e, mapping);
				throw e;
			}

			// The status comes from the context's httpStatusCode for every result code, forwards
			// included; for example "500" gives status 500. A missing or non-numeric value makes
			// parseInt throw, which ends in the catch block.
			resp.setStatus(Integer.parseInt(BeanHelper.asString(operationContext.get("httpStatusCode"))));

			txHelper.handleTransactionAfterExecution(resultCode,
					operationHelperService);
			
			ServiceMode serviceMode = ServiceMode.of(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"));
			if ("success".equals(resultCode)) {
				Object outputDocument = operationContext.get("wsOutputDocument");
				// REST responses allow any origin through CORS and take their content type from
				// the context; for a content type other than XML or JSON, no body is written.
				if (ServiceMode.REST == serviceMode) {
					ContentType contentType = (ContentType) operationContext
							.get("wsResponseContentType");
					resp.addHeader("Access-Control-Allow-Origin", "*");
					resp.setContentType(contentType.value);
					if (ContentType.XML == contentType) {
						Document doc = (Document) outputDocument;
						if (doc == null) {
							doc = DocumentFactory.getInstance().createDocument();
							Element error = RestDocumentBuilder.addError(doc);
							RestDocumentBuilder.addErrorCause(error,
									"Unable to execute the operation", null);
						} else {
							Element root = doc.getRootElement();
							// A root that is not named "Error" is replaced by a new error
							// document, with the original root attached as the error detail; for
							// example a root named "Order" ends up inside the detail.
							if (root == null || !root.getName().equals("Error")) {
								doc = DocumentFactory.getInstance().createDocument();
								Element error = RestDocumentBuilder.addError(doc);
								RestDocumentBuilder.addErrorCause(error,
										"Unable to execute the operation", null);
								RestDocumentBuilder.addErrorDetail(error, root);									
							}
						}
						XMLUtils.serialize(
								doc,
								resp.getWriter());
					} else if (ContentType.JSON == contentType) {
						JsonNode jsonDoc = (JsonNode) outputDocument;
						// Unlike the XML branch, non-null JSON is written unchanged; only a
						// missing document is replaced with a generic error object.
						if (jsonDoc == null) {
							jsonDoc = JsonNodeFactory.instance.objectNode();
							RestDocumentBuilder.addErrorCause(
									(ObjectNode) jsonDoc,
									"Unable to execute the operation", null);							
						}
						JsonDocumentUtils.serialize(jsonDoc, resp.getWriter());
					}
				} else {
					// When the request carries no SOAP version attribute, SOAP 1.1 is the default.
					SoapVersion soapVersion = SoapVersion.of(req.getAttribute("com.cyderex.rtx.SOAP_VERSION"), SoapVersion.SOAP_11);
					resp.setContentType(soapVersion.contentType.value);
					Document doc = (Document) outputDocument;
					if (doc == null) {
						doc = DocumentFactory.getInstance().createDocument();
						Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(doc, soapVersion);
						Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
						SoapDocumentBuilder.addSOAPFault(soapBody,
								"Unable to execute the operation");
					} else {
						Element root = doc.getRootElement();
						// Both the local name and the namespace must match the negotiated
						// version's envelope; for example a SOAP 1.1 envelope on a SOAP 1.2
						// request fails the namespace test and gets wrapped.
						if (root == null || !root.getName().equals(soapVersion.envelopeQName.getName()) || !soapVersion.namespaceUri.equals(root.getNamespaceURI())) {
							doc = DocumentFactory.getInstance().createDocument();
							Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(doc, soapVersion);
							Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);
							// When a document exists, the fault gets no message and the original
							// root is attached as its detail instead; the generic message is used
							// only when the document is null.
							Element soapFault = SoapDocumentBuilder.addSOAPFault(soapBody, null);
							SoapDocumentBuilder.addSOAPFaultDetail(soapFault, root);									
						}
					}
					XMLUtils.serialize(
							doc,
							resp.getWriter());
				}
			} else if ("error".equals(resultCode)) {
				if (ServiceMode.REST == serviceMode) {
					// Fault forwards are looked up in the module configuration rather than in this
					// mapping, so every mapping shares them.
					forward = (ActionForward) mapping.getModuleConfig().findForwardConfig("restFault"); 
				} else {
					forward = (ActionForward) mapping.getModuleConfig().findForwardConfig("soapFault"); 
				}
			} else {
				// An unknown result code yields a null forward, which is logged as "null path".
				forward = mapping.findForward(resultCode);
			}
			if (LOG.isDebugEnabled()) {
				if (forward != null) {
					logDebug("Forwarding to path " + forward.getPath(), mapping);
				} else {
					logDebug("Forwarding to null path", mapping);
				}
				logDebug(
						"================== Leaving SOAP Error Response Action ==================",
						mapping);
			}
			return forward;
		} catch (Exception exc) {
			// The transaction helper handles the failure first, and then the same exception is
			// rethrown unchanged.
			txHelper.handleTransactionOnException(exc);
			throw exc;
		}
	}
}
