/*
 * Serves a WSDL document over HTTP, built from the SOAP-aware operations of the web services
 * model. The operations can be narrowed by the mapping's pipe-separated "elements" property: a
 * port is kept only when both its service view id and its port id are listed. The generator turns
 * the collected operations into a WSDL definition, and base-URI and XSD-path placeholders are then
 * resolved into it before it is written to the response as UTF-8 text/xml. Any failure is logged,
 * the status is set to 500, and the exception is rethrown wrapped in an RTXException.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.ws.WSDLGenerator;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.ws.wsdl.WsdlDocuments;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WSDLAction extends AbstractWRAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping
	 * , org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse resp) throws Exception {
		try {
			logDebug(
					"================== Entering WSDL Action ==================",
					mapping);

			// Disable caches
			resp.setHeader("Cache-Control", "no-store,no-cache, must-revalidate");
			resp.setDateHeader("Expires", -1);
			resp.setHeader("Pragma", "No-cache");
			
			RTXManager rtx = getRTXManager();
			WebServicesModel wsModel = WSService.get(rtx)
					.getWebServicesModel();
			// A missing property becomes "", which splits into an empty list, and an empty list
			// disables filtering below; for example "svcA|portA" gives [svcA, portA].
			List<String> elements = Arrays.asList(StringUtils.split(
					StringUtils.defaultString(mapping.getProperty("elements")),
					"|"));
			List<WebServicesModel.OperationModel> operations = new ArrayList<WebServicesModel.OperationModel>();
			for (WebServicesModel.PortModel portModel : wsModel.getPorts()) {
				// Filter by excluded/included element by checking if both service and port are within the selected elements
				if (elements.isEmpty() || (elements.contains(portModel.serviceViewId) && elements.contains(portModel.id))) {
					for (WebServicesModel.OperationModel operationModel : portModel
							.getOperations()) {
						// Operations not flagged as SOAP-aware are left out even when their port
						// is selected.
						if (operationModel.isSoapAware) {
							operations.add(operationModel);
						}
					}
				}
			}
			WSDLGenerator wsdlGenerator = new WSDLGenerator(operations, rtx);
			wsdlGenerator.setTargetNamespace(wsModel.getTargetNamespaceURI());
			Definition def = wsdlGenerator.generate();
			String uriExt = BeanHelper.asString(servlet.getServletContext()
					.getAttribute("com.cyderex.struts.URL_EXT_KEY"));
			String actionPath = StringUtils.removeStart(
					mapping.getPath(), "/");
			// Adds one "../" for each slash left in the action path, so the relative link climbs
			// back to the context root; for example "/ws/api/wsdl" becomes "ws/api/wsdl", which
			// has two slashes and gives "../../xsd" + uriExt + "?res=".
			String xsdResourcePath = StringUtils.repeat("../",
					StringUtils.countMatches(actionPath, "/"))
					+ "xsd"
					+ uriExt
					+ "?res=";
			HttpRequestHelper requestHelper = getHttpRequestHelper();
			Map<String, String> variables = new HashMap<String, String>();
			// The same request's context URL is computed twice, with the flag false and true, and
			// stored under BASE_URI and SECURE_BASE_URI.
			variables.put("BASE_URI",
					requestHelper.getAbsoluteURLContext(false, req));
			variables.put("SECURE_BASE_URI",
					requestHelper.getAbsoluteURLContext(true, req));
			variables.put("URI_EXT", uriExt);
			variables.put("XSD_SERVLET_PATH", xsdResourcePath);
			// Placeholders must be resolved after generate() and before writing; otherwise the
			// output keeps them unresolved.
			WsdlDocuments.resolveVariables(def, variables);
			// Encoding and content type are set before getOutputStream() is used, because headers
			// cannot change once output is committed.
			resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
			resp.setContentType("text/xml");
			WSDLWriter writer = wsdlGenerator.newWSDLWriter();
			writer.writeWSDL(def, resp.getOutputStream());

			logDebug(
					"================== Leaving WSDL Action ==================",
					mapping);
		} catch (Exception e) {
			logError("Unable to serve WSDL", e, mapping);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new RTXException("Unable to serve WSDL", e);
		}
		// Returning null means Struts performs no forward, since the response body has already
		// been written.
		return null;
	}	

}
