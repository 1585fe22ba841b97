/*
 * Entry point for a SOAP port: it accepts a SOAP message, checks it against the port configured
 * for the request path, finds which operation the body calls and forwards to that operation's
 * action. It reads plain or GZIP-compressed bodies, and multipart/related bodies through
 * HttpRequestMultipartHandler. The results travel onward in an operation context map kept on the
 * request under the OPERATION_CONTEXT attribute, which the solicit action reuses. The detected
 * SOAP version is also set on the request for SOAPFaultAction. Any exception goes through
 * handleError to the soapFault forward.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.struts.Requests;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.ws.soap.SoapVersion;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SOAPPortAction extends AbstractWebServiceAction {
	/**
	 * Handles the errors occurred in the execution of a SOAP service.
	 * 
	 * @param error
	 * @param mapping
	 * @param request
	 * @param response
	 * @return the HTTP request forward
	 */
	protected ActionForward handleError(Exception error,
			ActionMapping mapping, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The error is stored under the Struts exception attribute, the first place
		// SOAPFaultAction looks for the fault's cause, before the soapFault forward is returned.
		logError("Unable to execute SOAP port action", error, mapping);
		request.setAttribute("org.apache.struts.action.EXCEPTION", error);
		return (ActionForward) mapping.getModuleConfig().findForwardConfig("soapFault");
	}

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
				"================== Entering SOAP Port Action ==================",
				mapping);
		// The flag is set before any validation, so it is already on the request if a later check
		// throws.
		request.setAttribute("com.cyderex.struts.SOAP_MODE", Boolean.TRUE);
		// The port is found by the mapping path without its leading slash; for example, path
		// /orders/port gives the key orders/port. An unknown path fails with ServletException.
		String portPath = mapping.getPath().substring(1);
		WebServicesModel wsModel = WSService.get(getRTXManager()).getWebServicesModel();
		WebServicesModel.PortModel portModel = wsModel.getPortByPath(portPath);
		if (portModel == null) {
			throw new ServletException(new StringBuilder(
					"Unable to identify the port responding on path '").append(
					portPath).append("'").toString());
		}
		// A port flagged secure rejects requests that Requests.isSecure does not accept, and does
		// so before any of the body is read.
		if (portModel.isSecure && !Requests.isSecure(request)) {
			throw new WRSecurityException(new StringBuilder(
					"Unable to access the secure page '").append(portPath)
					.append("' with an unsecure HTTP request").toString());
		}
		String targetNamespaceUri = wsModel.getTargetNamespaceURI();
		Map operationContext = (Map) request.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		// A context already on the request is reused as it is; only a new one is filled with the
		// request, the response and the preferred locales, and then stored back on the request.
		if (operationContext == null) {
			logDebug("Preparing operation context", mapping);
			operationContext = ContextFactory.createNewLocalContext();
			operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
			operationContext.put("HTTP_SERVLET_REQUEST", request);
			operationContext.put("HTTP_SERVLET_RESPONSE", response);
			operationContext.put("http-servlet-request", request);
			operationContext.put("http-servlet-response", response);
			request.setAttribute("com.cyderex.struts.OPERATION_CONTEXT", operationContext);
			operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));
		}
		storeRemoteAddress(operationContext, request);
		String contentType = request.getContentType();
		String method = request.getMethod();
		HttpRequestMultipartHandler multipartHandler = null;
		// Multipart parsing is used only for POST requests whose content type starts with
		// multipart/related; the same GZIP test is passed on to the handler.
		if (contentType != null && contentType.startsWith("multipart/related")
				&& method.equalsIgnoreCase("POST")) {
			multipartHandler = new HttpRequestMultipartHandler(getRTXManager());
			multipartHandler.parse(request, isGzipRequest(request));
		}
		SAXReader saxReader = new SAXReader();
		// Do not resolve external entities of the incoming message
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Loading external DTDs is also switched off, alongside the two entity features above.
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = null;
		// For multipart input only the handler's text content is parsed as the SOAP document; the
		// attachments are put into the operation context further down.
		if (multipartHandler != null) {
			doc = saxReader.read(new StringReader(multipartHandler.getTextContent()));
		} else {
			// Without multipart, a Content-Encoding that contains gzip means the raw byte stream
			// is decompressed; otherwise the container's reader decodes the characters.
			if (isGzipRequest(request)) {
				doc = saxReader.read(new GZIPInputStream(request.getInputStream()));
			} else {
				doc = saxReader.read(request.getReader());
			}
		}
		Element soapEnvelope = doc.getRootElement();
		if (soapEnvelope == null) {
			throw new ServletException("The input document is empty");
		}
		// The envelope's namespace alone selects the SOAP version. A namespace that no SoapVersion
		// knows is rejected, and so is a version that the port does not list.
		SoapVersion soapVersion = SoapVersion.getByNamespaceUri(soapEnvelope
				.getNamespaceURI());
		if (soapVersion == null) {
			throw new ServletException(new StringBuilder(
					"Unrecognized SOAP namespace URI ").append(
					soapEnvelope.getNamespaceURI()).toString());
		}
		if (!portModel.soapVersions.contains(soapVersion)) {
			throw new ServletException(new StringBuilder("The port ").append(
					portModel).append(" does not support SOAP ").append(
					soapVersion.version).append(" binding").toString());
		}
		// The version is stored before the element name checks, so if those checks fail,
		// SOAPFaultAction still answers in the client's SOAP version.
		operationContext.put("com.cyderex.rtx.SOAP_VERSION", soapVersion);
		request.setAttribute("com.cyderex.rtx.SOAP_VERSION", soapVersion);
		if (!soapEnvelope.getName().equals(soapVersion.envelopeQName.getName())) {
			throw new ServletException(new StringBuilder("Expected root element '")
					.append(soapVersion.envelopeQName.getName())
					.append("' but found '").append(soapEnvelope.getName())
					.append("'").toString());
		}
		if (!soapVersion.namespaceUri.equals(soapEnvelope.getNamespaceURI())) {
			throw new ServletException(new StringBuilder("Expected '").append(
					soapVersion.namespaceUri).append(
					"' as namespace URI for the root element but found '")
					.append(soapEnvelope.getNamespaceURI()).append("'")
					.toString());
		}
		// -- Start SOAP body analysis
		Element body = SoapDocumentReader.getSOAPBody(soapEnvelope);
		if (body == null) {
			throw new ServletException(new StringBuilder("Expected element '")
					.append(soapVersion.bodyQName.getName()).append(
							"' with namespace URI '")
					.append(soapVersion.namespaceUri).append("'").toString());
		}
		// A body with no child elements gives nothing to dispatch on, so it is rejected before the
		// operation lookup.
		if (body.elements().isEmpty()) {
			throw new ServletException("Empty SOAP body");
		}
		WebServicesModel.OperationModel operationModel = null;
		// RPC/literal dispatches on the first body child only. Its qualified name forms the key
		// {uri}localName; for example, getOrder in namespace urn:shop gives {urn:shop}getOrder.
		if (SoapBindingStyle.RPC_LITERAL == portModel.soapBindingStyle) {
			Element call = (Element) body.elements().get(0);
			String uri = call.getNamespaceURI();
			String localName = call.getName();
			String operationKey = new StringBuilder().append("{").append(uri != null ? uri : "").append("}").append(
					localName != null ? localName : "").toString();
			operationModel = portModel.getOperationByKey(operationKey);
			// If that key is unknown and the element is in the model's target namespace, the
			// lookup is retried with an empty namespace, for example {}getOrder.
			if (operationModel == null && targetNamespaceUri.equals(uri)) {
				operationKey = new StringBuilder().append("{}").append(
						localName != null ? localName : "").toString();
				operationModel = portModel.getOperationByKey(operationKey);
			}
			if (operationModel == null) {
				throw new ServletException(new StringBuilder("The name '")
						.append(localName).append("' (namespace URI '").append(
								uri).append(
								"') does not identify a valid operation")
						.toString());
			}
		} else if (SoapBindingStyle.DOCUMENT_LITERAL == portModel.soapBindingStyle) {
			// Document/literal dispatches on the body children's local names, sorted and joined
			// with |. Children qty then item give the key item|qty, so the order of the parameters
			// does not matter.
			List paramNames = new ArrayList();
			for (Iterator iter = body.elements().iterator(); iter.hasNext();) {
				Element param = (Element) iter.next();
				paramNames.add(param.getQName().getName());
			}
			Collections.sort(paramNames);
			operationModel = portModel.getOperationByKey(StringUtils.join(
					paramNames, "|"));
			if (operationModel == null) {
				throw new ServletException(
						"Unable to identify the operation to execute");
			}
		}
		operationContext.put("com.cyderex.rtx.WS_OPERATION_MODEL", operationModel);
		operationContext.put("wsInputDocument", doc);
		// Both attachment keys are put into the context on every path, as empty arrays when the
		// request was not multipart.
		if (multipartHandler != null) {
			operationContext.put("wsInputAttachmentBlobs", multipartHandler.getAttachmentBlobs().toArray());
			operationContext.put("wsInputAttachmentCids", multipartHandler.getAttachmentCids().toArray());
		} else {
			operationContext.put("wsInputAttachmentBlobs", ArrayUtils.EMPTY_OBJECT_ARRAY);
			operationContext.put("wsInputAttachmentCids", ArrayUtils.EMPTY_OBJECT_ARRAY);
		}
		logDebug(
				"================== Leaving SOAP Port Action ==================",
				mapping);
		// Forwards to the operation's own action path, built as / plus the operation id plus the
		// URL extension; for example, id op7 with extension .do gives /op7.do.
		return new ActionForward(new StringBuilder().append('/').append(
				operationModel.id).append(
				getURLExtension(getServlet().getServletContext())).toString());
	}

	/**
	 * Answers whether the request is GZIP zipped.
	 * @param request the HTTP request
	 * @return <code>true</code> if the request is GZIP zipped, <code>false</code> otherwise
	 */
	private boolean isGzipRequest(HttpServletRequest request) {
		// The test is a case-insensitive substring match, so values such as x-gzip or "gzip,
		// deflate" also count. A missing header means the body is not compressed.
		String contentEncoding = request.getHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
			return true;
		}
		return false;
	}
}
