/*
 * Serves the REST web services summary page: it turns off caching, stores a title and the
 * service-view data built by RestSummaryGenerator as request attributes, and forwards to
 * RestSummary.jsp. The other helpers build pieces of such a summary for one operation: its URL,
 * parameter type rows, schema links, and sample request and response texts. The sample texts
 * combine a URL with random path and query values and an XML or JSON body stub generated from each
 * body parameter's schema. All random content comes from one static generator shared across
 * requests.
 */
package com.cyderex.struts.actions;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServiceParameterProvider;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.ws.WebServicesModel.PortModel;
import com.cyderex.rtx.ws.WebServicesModel.ResponseModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.DocumentBasedXsdProvider;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.json.JsonStubGenerator;
import com.cyderex.xsd.xml.XmlStubGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.Element;

public class RestSummaryAction extends AbstractWRAction {

	/**
	 * The one generator used by every sample helper; execute also passes it to
	 * RestSummaryGenerator.
	 */
	private static final RandomValuesGenerator RND_VALUE_GENERATOR = new RandomValuesGenerator();

	/**
	 * Orders summary entries by the key "serviceViewName/name", so {serviceViewName "orders", name
	 * "list"} sorts as "orders/list"; a missing value is concatenated as the text "null".
	 */
	private static final Comparator<Map<String, Object>> NAME_COMPARATOR = new Comparator<Map<String,Object>>() {

		@Override
		public int compare(Map<String, Object> o1, Map<String, Object> o2) {
			String n1 = StringUtils.defaultIfEmpty(BeanHelper.asString(o1.get("serviceViewName") + "/" + o1.get("name")), "");
			String n2 = StringUtils.defaultIfEmpty(BeanHelper.asString(o2.get("serviceViewName") + "/" + o2.get("name")), "");
			return n1.compareTo(n2);
		}
	};

	/**
	 * Any failure sets status 500 and is rethrown wrapped, so the forward to the JSP happens only
	 * on success.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			javax.servlet.http.HttpServletRequest httpRequest,
			javax.servlet.http.HttpServletResponse httpResponse) throws Exception {
		try {
			logDebug(
					"================== Entering RestSummary Action ==================",
					mapping);
			// These three headers and the past Expires date keep HTTP/1.1 clients, proxies and
			// HTTP/1.0 clients from reusing a stale summary.
			httpResponse.setHeader("Cache-Control",
					"no-store,no-cache, must-revalidate");
			httpResponse.setDateHeader("Expires", -1);
			httpResponse.setHeader("Pragma", "No-cache");
			httpRequest.setAttribute("summaryTitle", "REST Web Services");
			// The summary data are computed by RestSummaryGenerator, which also lists the
			// form-data parameters of the operations.
			httpRequest.setAttribute("serviceViews", new RestSummaryGenerator(RND_VALUE_GENERATOR, httpRequest,
					servlet.getServletContext(), getRTXManager()).computeData());
			logDebug(
					"================== Leaving RestSummary Action ==================",
					mapping);
		} catch (Exception e) {
			// The status is set before rethrowing so the response reports a server error whatever
			// error page is then chosen.
			httpResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			throw new RTXException("Unable to serve REST Summary", e);
		}
		return new ActionForward("/RestSummary.jsp");

	}

	/**
	 * Builds a two-line text, e.g. status 404 gives "Response Code: 404 - NOT FOUND" followed by
	 * "Content-Type: " and the content type value.
	 */
	private Object computeErrorResponse(ResponseModel responseModel) {
		StringBuilder sb = new StringBuilder();
		sb.append("Response Code: ").append(responseModel.statusCode).append(" - ")
				.append(StringUtils.upperCase(HttpStatus.getStatusText(responseModel.statusCode))).append('\n');
		sb.append("Content-Type: ").append(responseModel.contentType.value);
		return sb.toString();
	}

	/**
	 * The URL is absolute, uses a secure scheme when the port is secure, and its path is the port
	 * path plus "/" plus the operation name; any failure is wrapped with the operation in the
	 * message.
	 */
	private Object computeUrl(OperationModel operationModel,
			HttpServletRequest request) throws RTXException {
		try {
			UriBuilder uriBuilder = Requests.newUriBuilder(request,
					operationModel.port.isSecure);
			uriBuilder.setAbsolute(true);
			uriBuilder.setPath(operationModel.port.path + '/'
					+ operationModel.name);
			// Decoding turns percent-escapes produced by build back into plain characters, so path
			// templates read as written.
			return URIUtil.decode(uriBuilder.build());
		} catch (Exception e) {
			throw new RTXException(
					"Unable to compute URL for REST operation" + operationModel,
					e);
		}
	}

	/**
	 * Returns a row map with id, name, description and, for XML or JSON content only, a "type"
	 * entry; other content types get no type.
	 */
	private Map<String, Object> computeParameterData(BodyParameter parameter,
			ContentType contentType, HttpServletRequest request)
			throws RTXException {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", parameter.getId());
		data.put("name", parameter.getName());
		data.put("description", parameter.getDescription());
		IXsdProvider xsdProvider = parameter.getXsdProvider();
		if (ContentType.XML == contentType) {
			// A schema-backed parameter shows its element QName and a schema link; a simple one
			// shows its base type name.
			if (xsdProvider != null) {
				data.put("type", toTypeName(parameter.getNodeQName()));
				data.put("typeUrl", computeSchemaUrl(parameter, request));
			} else {
				data.put("type", toTypeName(parameter.getXsdBaseType().qName));
			}
		} else if (ContentType.JSON == contentType) {
			// For JSON only the cardinality matters: any maximum other than 1 is shown as an
			// array.
			if(parameter.getMaxCard()!=1){
				data.put("type", "JSON Array");
			} else {
				data.put("type", "JSON Object");
			}	
		}
		return data;
	}

	/**
	 * Returns a schema link, or null when none can be made. Document-based providers link by
	 * provider id. Otherwise the link is relative to the request's context path: "/app/sub" has
	 * one slash after the leading one is removed, so with extension ".do" and source
	 * "schemas/a/b.xsd" the result is "../xsd.do?res=a/b.xsd".
	 */
	private String computeSchemaUrl(BodyParameter parameter,
			HttpServletRequest request) {
		IXsdProvider xsdProvider = parameter.getXsdProvider();
		if (xsdProvider instanceof DocumentBasedXsdProvider) {
			return "xsd.do?res=" + xsdProvider.getId();
		}
		try {
			String schemaLocation = xsdProvider.getXmlSchema(parameter.getXsdMapping()).getSourceURI();
			// Schemas loaded from an absolute URI get no local link.
			if (schemaLocation.indexOf("://") != -1) {
				return null;
			}
			String uriExt = BeanHelper.asString(servlet.getServletContext().getAttribute("com.cyderex.struts.URL_EXT_KEY"));
			String actionPath = StringUtils.removeStart(request.getContextPath(), "/");
			String xsdActionPath = StringUtils.repeat("../", StringUtils.countMatches(actionPath, "/")) + "xsd"
					+ uriExt + "?res=";
			return xsdActionPath + StringUtils.removeStart(schemaLocation, "schemas/");
		} catch (Throwable e) {
			// Silently ignored.
			return null;
		}
	}
	
	/**
	 * Produces display text: an Authorization placeholder for protected operations, then the
	 * method and a sample URL. Only POST and PUT add a content type line and a body stub. The XML
	 * root is named after the operation, and the JSON body holds one field per body parameter.
	 */
	private String computeSampleRequest(OperationModel operationModel, Method requestMethod,
			HttpServletRequest request) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (operationModel.isProtected) {
			sb.append("Authorization: WR:xxxxxxx:xxxxxxx\n");
		}
		sb.append(requestMethod.name()).append(" ")
				.append(computeSampleUrl(operationModel, requestMethod, request));
		if (Method.POST == requestMethod || Method.PUT == requestMethod) {
			sb.append('\n');
			ContentType contentType = operationModel.requestContentType;
			if (ContentType.XML == contentType) {
				sb.append(contentType.value).append('\n');
				Document requestDoc = XMLUtils.newDocument();
				Element root = null;
				// The request root borrows the namespace of the first response; with no responses
				// it has no namespace.
				String outputNsUri = operationModel.responses.isEmpty() ? null
						: operationModel.responses.get(0).namespaceUri;
				if (!StringUtils.isBlank(outputNsUri)) {
					root = requestDoc.addElement(normalizeName(operationModel.name), outputNsUri);
				} else {
					root = requestDoc.addElement(normalizeName(operationModel.name));
				}
				RTXManager rtx = getRTXManager();
				RTXService service = rtx.getService(operationModel.id);
				if (service instanceof WebServiceParameterProvider) {
					for (BodyParameter xsdParameter : ((WebServiceParameterProvider) service).getBodyParameters()) {
						// A repeatable parameter is stubbed twice so the sample shows the
						// repetition.
						if (xsdParameter.getMaxCard() != 1) {
							for (int i = 0; i < 2; i++) {
								appendXmlStub(root, xsdParameter);
							}
						} else {
							appendXmlStub(root, xsdParameter);
						}
					}
				}
				// Serialization escapes entities; unescaping makes the sample read as plain text.
				sb.append(StringEscapeUtils.unescapeXml(XMLUtils.toString(requestDoc)));
			} else if (ContentType.JSON == contentType) {
				sb.append(contentType.value).append("\n");
				RTXManager rtx = getRTXManager();
				RTXService service = rtx.getService(operationModel.id);
				ObjectNode root = JsonNodeFactory.instance.objectNode();
				if (service instanceof WebServiceParameterProvider) {
					for (BodyParameter xsdParameter : ((WebServiceParameterProvider) service).getBodyParameters()) {
						if (xsdParameter.getMaxCard() != 1) {
							ArrayNode array = JsonNodeFactory.instance.arrayNode();
							for (int i = 0; i < 2; i++){
								appendJsonStub(array, xsdParameter);
							}
							root.set(xsdParameter.getNodeQName().getName(), array);
						} else {
							appendJsonStub(root, xsdParameter);
						}
					}
				}
				// A body with a single field is printed without its wrapper: {"order": {...}}
				// prints as {...}. Two or more fields print the whole object.
				JsonNode nodeToReturn = root.size() == 1 ? root.get(root.fields().next().getKey()) : root;
				sb.append(JsonDocumentUtils.prettyPrint(nodeToReturn));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Mirrors the request body logic, but uses the response's name, namespace and service id, and
	 * always begins with the status and content type lines.
	 */
	private String computeSampleResponse(ResponseModel responseModel)
			throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("Response Code: ").append(responseModel.statusCode)
				.append(" - ").append(StringUtils.upperCase(HttpStatus.getStatusText(responseModel.statusCode)))
				.append('\n');
		sb.append("Content-Type: ").append(responseModel.contentType.value)
				.append('\n');
		RTXManager rtx = getRTXManager();
		if (ContentType.XML == responseModel.contentType) {
			Document response = XMLUtils.newDocument();
			Element root = null;
			if (!StringUtils.isBlank(responseModel.namespaceUri)) {
				root = response.addElement(normalizeName(responseModel.name), responseModel.namespaceUri);
			} else {
				root = response.addElement(normalizeName(responseModel.name));
			}
			RTXService responseService = rtx.getService(responseModel.id);
			if (responseService instanceof WebServiceParameterProvider) {
				for (BodyParameter xsdParameter : ((WebServiceParameterProvider) responseService).getBodyParameters()) {
					if (xsdParameter.getMaxCard() != 1) {
						for (int i = 0; i < 2; i++){
							appendXmlStub(root, xsdParameter);
						}
					} else {
						appendXmlStub(root, xsdParameter);
					}
				}
			}
			sb.append(StringEscapeUtils.unescapeXml(XMLUtils.toString(response)));
		} else if (ContentType.JSON == responseModel.contentType) {
			ObjectNode root = JsonNodeFactory.instance.objectNode();
			RTXService responseService = rtx.getService(responseModel.id);
			if (responseService instanceof WebServiceParameterProvider) {
				for (BodyParameter xsdParameter : ((WebServiceParameterProvider) responseService).getBodyParameters()) {
					// Any max cardinality other than 1 builds an array.
					if (xsdParameter.getMaxCard() != 1) {
						ArrayNode array = JsonNodeFactory.instance.arrayNode();
						for (int i = 0; i < 2; i++){
							appendJsonStub(array, xsdParameter);
						}
						root.set(xsdParameter.getNodeQName().getName(), array);
					} else {
						appendJsonStub(root, xsdParameter);
					}
				}
			}
			JsonNode nodeToReturn = root.size() == 1 ? root.get(root.fields().next().getKey()) : root;
			sb.append(JsonDocumentUtils.prettyPrint(nodeToReturn));
		}
		return sb.toString();
	}

	/**
	 * Replaces each path segment holding both '{' and '}' with a random string, e.g. port path
	 * "/api" and name "orders/{id}" give "api/orders/<random>/". Empty segments are dropped and a
	 * trailing slash always remains. Each query parameter then gets a random value of its base
	 * type; unlike computeUrl, the result is not decoded.
	 */
	private String computeSampleUrl(OperationModel operationModel,
			Method requestMethod, HttpServletRequest request) throws Exception {
		String path = operationModel.port.path + '/' + operationModel.name;
		StringBuilder sb = new StringBuilder();
		for (String token : StringUtils.split(path, '/')) {
			if (StringUtils.contains(token, '{')
					&& StringUtils.contains(token, '}')) {
				sb.append(RND_VALUE_GENERATOR.generate(XsdBaseType.STRING) + "/");
			} else {
				sb.append(token + "/");
			}
		}
		UriBuilder uriBuilder = Requests.newUriBuilder(request,
				operationModel.port.isSecure);
		uriBuilder.setAbsolute(true);
		uriBuilder.setPath(sb.toString());
		RTXManager rtx = getRTXManager();
		RTXService service = rtx.getService(operationModel.id);
		if (service instanceof WebServiceParameterProvider) {
			for (QueryStringParameter qsParameter : ((WebServiceParameterProvider) service)
					.getQueryStringParameter()) {
				uriBuilder.addParameter(qsParameter.getName(),
						RND_VALUE_GENERATOR.generateString(qsParameter
								.getXsdBaseType()));
			}
		}
		return uriBuilder.build();
	}

	/**
	 * Adds one stub to either an object, under the parameter's local name, or an array, as an
	 * element; any other parent is left unchanged. Without a schema provider the stub is a random
	 * scalar of the base type.
	 */
	private void appendJsonStub(JsonNode root, BodyParameter xsdParameter)
			throws Exception {
		IXsdProvider xsdProvider = xsdParameter.getXsdProvider();
		if (xsdProvider == null) {
			if(root instanceof ObjectNode){
				((ObjectNode) root).put(xsdParameter.getNodeQName().getName(), RND_VALUE_GENERATOR.generateString(xsdParameter
						.getXsdBaseType()));
			} else if(root instanceof ArrayNode){
				((ArrayNode) root).add(RND_VALUE_GENERATOR.generateString(xsdParameter
						.getXsdBaseType()));
			}
		} else {
			try {
				XmlSchemaObject xmlSchemaObj = xsdProvider
						.getXmlSchemaObjectProvider().getXmlSchemaObject(
								xsdParameter.getXsdMapping());
				JsonStubGenerator jsonStubGenerator;
				// Schema objects that are not elements are cast to a type and named by the
				// parameter's QName; any other object fails the cast, and the error is wrapped
				// below.
				if (xmlSchemaObj instanceof XmlSchemaElement) {
					jsonStubGenerator = new JsonStubGenerator(
							(XmlSchemaElement) xmlSchemaObj,
							xsdProvider.getXmlSchemas());
				} else {
					jsonStubGenerator = new JsonStubGenerator(
							xsdParameter.getNodeQName(),
							(XmlSchemaType) xmlSchemaObj,
							xsdProvider.getXmlSchemas());
				}
				JsonNode child = jsonStubGenerator.generate(RND_VALUE_GENERATOR);
				if (root instanceof ObjectNode) {
					((ObjectNode) root).set(xsdParameter.getNodeQName().getName(), child);
				} else if (root instanceof ArrayNode) {
					((ArrayNode) root).add(child);
				}

			} catch (Throwable e) {
				throw new RTXException(
						"Unable to compute sample JSON document for parameter "
								+ xsdParameter, e);
			}
		}
	}

	/**
	 * Same selection as appendJsonStub, but it adds an XML child element. Any error while
	 * generating is rethrown with the parameter in the message.
	 */
	private void appendXmlStub(Element parent, BodyParameter xsdParameter)
			throws RTXException {
		IXsdProvider xsdProvider = xsdParameter.getXsdProvider();
		if (xsdProvider == null) {
			parent.addElement(xsdParameter.getNodeQName()).setText(
					RND_VALUE_GENERATOR.generateString(xsdParameter
							.getXsdBaseType()));
		} else {
			try {
				XmlSchemaObject xmlSchemaObj = xsdProvider
						.getXmlSchemaObjectProvider().getXmlSchemaObject(
								xsdParameter.getXsdMapping());
				XmlStubGenerator xmlStubGenerator;
				if (xmlSchemaObj instanceof XmlSchemaElement) {
					xmlStubGenerator = new XmlStubGenerator(
							(XmlSchemaElement) xmlSchemaObj,
							xsdProvider.getXmlSchemas());
				} else {
					xmlStubGenerator = new XmlStubGenerator(
							xsdParameter.getNodeQName(),
							(XmlSchemaType) xmlSchemaObj,
							xsdProvider.getXmlSchemas());
				}
				Document doc = xmlStubGenerator.generate(RND_VALUE_GENERATOR);
				// The generated root must be detached from its own document before dom4j allows
				// adding it under another parent.
				parent.add(doc.getRootElement().detach());
			} catch (Throwable e) {
				throw new RTXException(
						"Unable to compute sample XML document for parameter "
								+ xsdParameter, e);
			}
		}
	}

	/**
	 * Reduces an operation path to a valid element name: "items/{id}/detail" becomes "detail" and
	 * "orders/{id}" becomes "orders" before class-name conversion.
	 */
	private static String normalizeName(String name) {
		if (name.indexOf("}/") > -1) {
			name = StringUtils.substringAfterLast(name, "}/");
		}
		if (name.endsWith("}")) {
			name = StringUtils.substringBeforeLast(name, "/{");
		}
		return ClassHelper.toValidClassName(name);
	}
	
	/**
	 * Accepts either a javax or a dom4j QName and returns null for anything else. Names in the XML
	 * Schema namespace or in no namespace come back bare, e.g. "string"; others come back as
	 * "{uri}local".
	 */
	private Object toTypeName(Object qname) {
		String name = null;
		String nsUri = null;
		if (qname instanceof QName) {
			name = ((QName) qname).getLocalPart();
			nsUri = ((QName) qname).getNamespaceURI();
		} else if (qname instanceof org.dom4j.QName) {
			name = ((org.dom4j.QName) qname).getName();
			nsUri = ((org.dom4j.QName) qname).getNamespaceURI();
		}
		if (!StringUtils.isBlank(nsUri)
				&& !"http://www.w3.org/2001/XMLSchema".equals(nsUri)) {
			return "{" + nsUri + "}" + name;
		}
		return name;
	}
	
}
