/*
 * Runs the operation unit selected by the mapping id for a SOAP call and picks the next forward
 * from its result code. It reuses the operation context that SOAPPortAction left on the request,
 * or builds one from request parameters when none is there. For protected operations it then
 * checks authorization. TransactionHelper wraps the execution: a before-execution step, the unit's
 * execute, the context computation, an after-execution step with the result code, and an exception
 * step. Handled errors go to the soapFault forward with the exception stored for SOAPFaultAction.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.TransactionHelper;
import com.cyderex.struts.AuthorizationHelper;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.soap.SoapDocumentReader;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Executes the SOAP operation.
 */
public class SOAPSolicitAction extends AbstractWebServiceAction {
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
		// This follows the same error route as the port action, but the log message names the
		// concrete action class.
		logError(new StringBuilder("Unable to execute ").append(
				this.getClass().getName()).toString(), error, mapping);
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
		// The mapping id selects both the unit service that executes and the context service that
		// handles parameters, access rights and links.
		String operationId = getId(mapping);
		logDebug(
				new StringBuilder(
						"================== Entering Solicit Action - ID: ")
						.append(operationId).append(
								" ==================").toString(), mapping);
		RTXManager rtx = getRTXManager();
		RTXOperationUnitService operationUnitService = rtx
				.getOperationUnitService(operationId);
		RTXOperationContextService operationHelperService = rtx
				.getOperationContextService(operationId);
		request.setAttribute("com.cyderex.struts.FORWARD", Boolean.TRUE);
		Map sessionContext = getSessionContext(request);
		// Parameter names are collected only when the context is built here. When the port action
		// supplied the context, the set is still empty when it is passed to computeLastURL.
		Set paramNames = new HashSet();
		Map operationContext = (Map) request
				.getAttribute("com.cyderex.struts.OPERATION_CONTEXT");
		if (operationContext == null) {
			logDebug("Preparing operation context", mapping);
			RequestReader requestReader = newRequestReader(request, false,
					mapping);
			operationContext = ContextFactory.createNewLocalContext();
			operationContext.put("com.cyderex.rtx.IN_OPERATION", Boolean.TRUE);
			operationContext.put("HTTP_SERVLET_REQUEST", request);
			operationContext.put("HTTP_SERVLET_RESPONSE", response);
			operationContext.put("http-servlet-request",
					request);
			operationContext
					.put("http-servlet-response", response);
			operationContext.put("USER_PREFERRED_LOCALES", EnumerationUtils
					.toList(request.getLocales()));
			// The context service supplies the container parameter names, and only those
			// parameters are extracted from the request into the context.
			paramNames.addAll(operationHelperService
					.getContainerParameterNames(operationContext));
			operationContext.putAll(requestReader.extractParameters(paramNames));
			request.setAttribute("com.cyderex.struts.OPERATION_CONTEXT", operationContext);
		}
		// The service mode is set on every call, including when the context came from the port
		// action.
		operationContext.put("com.cyderex.rtx.WR_SERVICE_MODE", ServiceMode.SOAP);
		if (operationHelperService.isProtected()) {
			Document soapDoc = (Document) operationContext
					.get("wsInputDocument");
			String authorization = null;
			Element authorizationHeader = null;
			if (soapDoc != null) {
				// For a protected operation, the credential is first read from an Authorization
				// element, in any namespace, placed directly under the SOAP header of the input
				// document.
				Element header = SoapDocumentReader.getSOAPHeader(soapDoc.getRootElement());
				authorizationHeader = (Element) header.selectSingleNode("*[local-name()='Authorization']");
				authorization = authorizationHeader != null ? authorizationHeader.getText() : null;
			}
			// A blank SOAP value falls back to the HTTP Authorization header.
			if (StringUtils.isBlank(authorization)) {
				authorization = request.getHeader("Authorization");
			}
			// The request is refused here only when no non-blank value was found and the SOAP
			// header has no Authorization element at all.
			if (StringUtils.isBlank(authorization) && authorizationHeader == null) {
				throw new WRSecurityException("Missing Authorization header");
			}
			AuthorizationHelper.checkAuthorization(authorization, request);
			// Access rights are checked unless the configuration sets checkWebServicesAccessRights
			// to false; an absent property counts as true.
			if (rtx.getConfiguration().getBooleanProperty(
					"checkWebServicesAccessRights", true)) {
				operationHelperService.checkAccessRights(operationContext,
						sessionContext);
			}
		}
		TransactionHelper txHelper = new TransactionHelper(operationContext,
				sessionContext, rtx);
		ActionForward forward = null;
		try {
			String lastURL = computeLastURL(operationContext, paramNames, false,
					mapping, form, request);
			request.setAttribute("lastURL", lastURL);
			// The transaction step runs before execute, and lastURL is set on the request before
			// both, so the attribute is present even if either of them throws.
			txHelper.handleTransactionBeforeExecution(null,
					operationUnitService);
			logDebug(new StringBuilder(
					"Executing the operation service for the operation '")
					.append(operationId).append("'").toString(), mapping);
			Object resultBean = operationUnitService.execute(operationContext,
					sessionContext);
			logDebug("Computing the new context:", mapping);
			// The new context is computed from the result bean before the bean is checked, so a
			// null bean also reaches computeNewContext.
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
			if (resultBean == null) {
				RTXException e = new RTXException(new StringBuilder("[")
						.append(operationId).append("]").append(
								operationUnitService.getClass()).append(
								".execute() returned a null bean").toString());
				logError("Unable to forward to the next action", e, mapping);
				throw e;
			} else {
				// The result code is read as the bean property resultCode; a null code is an
				// error, just like a null bean.
				String resultCode = (String) PropertyUtils.getProperty(
						resultBean, "resultCode");
				logDebug(new StringBuilder("resultCode=").append(resultCode)
						.toString(), mapping);
				if (resultCode == null) {
					RTXException e = new RTXException(new StringBuilder("[")
							.append(operationId).append("]").append(
									operationUnitService.getClass()).append(
									".execute() returned a bean with resultCode=null")
							.toString());
					logError("Unable to forward to the next action", e, mapping);
					throw e;
				}
				// The transaction helper gets its after-execution step only once the result code
				// is known to be non-null.
				txHelper.handleTransactionAfterExecution(resultCode,
						operationHelperService);
				RTXOperationContextService opHelper = rtx.getOperationContextService(getId(mapping));
				// The primary outgoing link for the result code names the next target. It is used
				// only when that target service exists, with the target's URL name as the path, or
				// its id if there is no URL name; for example, target t12 with no URL name gives
				// /t12 plus the extension.
				String linkId = opHelper.getPrimaryOutgoingLink(resultCode);
				if (!StringUtils.isBlank(linkId)) {
					String targetId = rtx.getLinkService(linkId).getLinkInfo().getTargetId();
					if (rtx.serviceExists(targetId)) {
						ModelService ms = rtx.getModelService();
						String path = StringUtils.defaultIfEmpty(ms.getURLName(targetId), targetId);
						forward = new ActionForward(new StringBuilder().append('/').append(path).append(
								getURLExtension(getServlet().getServletContext()))
								.toString());
					}
				}
				// Fallback: "error" goes to the soapFault forward, with the unit's exception as the
				// fault's cause; any other code uses the mapping's forward, which may be null.
				if (forward == null) {
					if ("error".equals(resultCode)) {
						if (resultBean instanceof ExtendedOperationUnitBean) {
							request.setAttribute("org.apache.struts.action.EXCEPTION", ((ExtendedOperationUnitBean) resultBean).getException());
						}
						forward = (ActionForward) mapping.getModuleConfig().findForwardConfig("soapFault");
					} else {
						forward = mapping.findForward(resultCode);
					}
				}
				if (LOG.isDebugEnabled()) {
					if (forward != null) {
						logDebug(
								new StringBuilder("Forwarding to path ").append(
										forward.getPath()).toString(), mapping);
					} else {
						logDebug("Forwarding to null path", mapping);
					}
					logDebug(
							"================== Leaving Solicit Action ==================",
							mapping);
				}
			}
			return forward;
		} catch (Exception exc) {
			// Every exception, including the null-bean and null-code errors, passes through the
			// transaction helper's exception step before it is rethrown.
			txHelper.handleTransactionOnException(exc);
			throw exc;
		}
	}
}
