/*
 * Serves a WADL description of the REST-aware operations as an XML response. It collects the
 * operations from the ports selected by the mapping's elements property and passes them to
 * WADLGenerator. The generated document's placeholders are then filled with the base URIs, the URL
 * extension and a relative XSD path before the document is written as UTF-8. Any failure is
 * logged, the status is set to 500, and the exception is rethrown wrapped in RTXException.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.ws.WADLGenerator;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.ws.wadl.WadlDocuments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;

public class WADLAction extends AbstractWRAction {
	/**
	 * @see com.cyderex.struts.actions.AbstractWRAction#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		try {
			logDebug("================== Entering WADL Action ==================", mapping);
			// Set headers to avoid the client-side cache
			response.setHeader("Cache-Control", "no-store,no-cache, must-revalidate");
			response.setDateHeader("Expires", -1);
			response.setHeader("Pragma", "No-cache");
			// Generate the WADL
			RTXManager rtx = getRTXManager();
			WebServicesModel wsModel = WSService.get(rtx).getWebServicesModel();
			// The elements property is a |-separated list. If it is absent or empty, every port is
			// used; otherwise a port is used only when both its service view id and its own id are
			// in the list.
			List<String> elements = Arrays.asList(
					StringUtils.split(
							StringUtils.defaultString(mapping.getProperty("elements")), "|"));
			List<WebServicesModel.OperationModel> operations = new ArrayList<WebServicesModel.OperationModel>();
			for (WebServicesModel.PortModel portModel : wsModel.getPorts()) {
				if (elements.isEmpty() || (elements.contains(portModel.serviceViewId) && elements.contains(portModel.id))) {
					for (WebServicesModel.OperationModel operationModel : portModel.getOperations()) {
						if (operationModel.isRestAware) {
							operations.add(operationModel);
						}
					}
				}
			}
			WADLGenerator wadlGenerator = new WADLGenerator(operations, rtx);
			Document wadl = wadlGenerator.generate();
			// Resolve the WADL placeholders
			String uriExt = BeanHelper.asString(
					servlet.getServletContext().getAttribute("com.cyderex.struts.URL_EXT_KEY"));
			String actionPath = StringUtils.removeStart(mapping.getPath(), "/");
			// The XSD path climbs one ../ for each slash left in the action path. For example,
			// /api/v1/wadl becomes api/v1/wadl, which has two slashes, giving ../../xsd, then the
			// extension, then ?res=.
			String xsdResourcePath = new StringBuilder(
					StringUtils.repeat("../", StringUtils.countMatches(actionPath, "/"))).
					append("xsd").append(uriExt).append("?res=").toString();
			HttpRequestHelper requestHelper = getHttpRequestHelper();
			Map<String, String> variables = new HashMap<String, String>();
			// BASE_URI and SECURE_BASE_URI differ only in the secure flag passed to
			// getAbsoluteURLContext.
			variables.put(
					"BASE_URI",
					requestHelper.getAbsoluteURLContext(false, request));
			variables.put(
					"SECURE_BASE_URI",
					requestHelper.getAbsoluteURLContext(true, request));
			variables.put("URI_EXT", uriExt);
			variables.put("XSD_SERVLET_PATH", xsdResourcePath);
			WadlDocuments.resolveVariables(wadl, variables);
			// Send the WADL
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/xml");
			XMLUtils.serialize(wadl, response.getWriter(), "UTF-8");
			logDebug("================== Leaving WADL Action ==================", mapping);
			return null;
		} catch (Exception e) {
			logError("Unable to serve WADL", e, mapping);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new RTXException("Unable to serve WADL", e);
		}
	}
}
