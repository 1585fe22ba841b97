/*
 * Builds the data model behind a REST services summary page from the web services model. For each
 * REST-aware port and operation it gathers descriptive maps (URL, headers, query and form
 * parameters, body inputs, responses) along with generated sample requests and responses.
 * computeData walks the ports and operations and calls computeUrl, computeParameterData,
 * computeSampleRequest, computeSampleResponse and computeErrorResponse. Those methods in turn use
 * computeSampleUrl and the XML and JSON stub appenders. Sample values come from the shared
 * RandomValuesGenerator, so each call can yield different samples. The result is a list of service
 * views sorted by name; each holds its ports, and each port maps an operation path key to a map
 * from HTTP method name to that operation's data.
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
import com.cyderex.rtx.ws.FormDataParameter;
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

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Generator for REST services summary page. 
 */
class RestSummaryGenerator {
    /**
     * Orders port maps by the string "serviceViewName/name", for example "billing/invoices" before
     * "billing/orders". computeData only sorts ports that share one service view, so in practice
     * this orders them by port name. A missing key is concatenated as the text "null" rather than
     * failing.
     */
    private static final Comparator<Map<String, Object>> NAME_COMPARATOR = new Comparator<Map<String, Object>>() {
        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            String n1 = StringUtils.defaultIfEmpty(BeanHelper.asString(o1.get("serviceViewName") + "/" + o1.get("name")), "");
            String n2 = StringUtils.defaultIfEmpty(BeanHelper.asString(o2.get("serviceViewName") + "/" + o2.get("name")), "");
            return n1.compareTo(n2);
        }
    };

    /**
     * Supplies the random strings and typed values used for path variables, query parameters and
     * body stubs.
     */
    private final RandomValuesGenerator valueGenerator;
    /**
     * Source of the scheme, host and context path used to build absolute sample URLs and relative
     * schema links.
     */
    private final HttpServletRequest request;
    /**
     * Read only in computeSchemaUrl, for the action URL extension attribute.
     */
    private final ServletContext servletContext;
    /**
     * Resolves each operation or response id to its RTXService, which may also provide body,
     * header, query and form parameters.
     */
    private final RTXManager rtx;

    /**
     * Constructor.
     * 
     * @param valueGenerator the random values generator.
     * @param request the current servlet request.
     * @param servletCtx the servlet context.
     * @param rtx the rtx manager.
     */
    RestSummaryGenerator(RandomValuesGenerator valueGenerator, HttpServletRequest request, ServletContext servletCtx, RTXManager rtx) {
        this.valueGenerator = valueGenerator;
        this.request = request;
        this.servletContext = servletCtx;
        this.rtx = rtx;
    }

    /**
     * Computes summary data.
     * 
     * @return the summary data.
     * @throws RTXException if the summary data cannot be computed.
     */
    public Object computeData() throws Exception {
        try {
            // Everything runs inside one try block, so any failure from the model, a service
            // lookup or sample generation surfaces as a single RTXException that keeps the cause.
            WebServicesModel wsModel = WSService.get(rtx).getWebServicesModel();
            // The TreeSet keeps service view names unique and in alphabetical order. The
            // MultiValueMap collects every port map under its view name, so several ports can
            // share one view.
            Set<String> serviceViewNames = new TreeSet<String>();
            MultiValueMap portsByServiceView = new MultiValueMap();
            for (PortModel portModel : wsModel.getPorts()) {
                // Ports that are not REST-aware are skipped entirely, so a service view whose
                // ports are all non-REST never shows up in the result.
                if (!portModel.isRestAware)
                    continue;
                serviceViewNames.add(portModel.serviceViewName);
                Map<String, Object> port = new HashMap<String, Object>();
                // The port map is registered before it is filled. The multimap holds this same map
                // object, so the entries added below are visible through it.
                portsByServiceView.put(portModel.serviceViewName, port);
                port.put("id", portModel.id);
                port.put("name", portModel.name);
                port.put("serviceViewName", portModel.serviceViewName);
                port.put("description", portModel.description);

                // Keyed by operation path. Each value maps an HTTP method name to the operation
                // data, so GET and POST on one path end up side by side.
                Map<String, Map<String, Object>> operations = new HashMap<String, Map<String,Object>>();
                for (OperationModel operationModel : portModel.getOperations()) {
                    if (!operationModel.isRestAware)
                        continue;
                    Map<String, Object> operation = new HashMap<String, Object>();
                    Method requestMethod = operationModel.requestMethod;
                    operation.put("id", operationModel.id);
                    operation.put("name", operationModel.name);
                    operation.put("description", operationModel.description);
                    operation.put("method", requestMethod);
                    operation.put("url", computeUrl(operationModel));
                    List<Map<String, Object>> inputs = new ArrayList<Map<String, Object>>();
                    List<Map<String, Object>> headers = new ArrayList<Map<String, Object>>();
                    List<Map<String, Object>> queryParameters = new ArrayList<Map<String, Object>>();
                    List<Map<String, Object>> formDataParameters = new ArrayList<Map<String, Object>>();
                    RTXService service = rtx.getService(operationModel.id);
                    // Parameter details are read only when the service also implements
                    // WebServiceParameterProvider. Otherwise all four lists stay empty but are
                    // still stored, so the page always finds the keys.
                    if (service instanceof WebServiceParameterProvider) {
                        for (BodyParameter xsdParameter : ((WebServiceParameterProvider)service).getBodyParameters()) {
                            // Body parameters are described using the request content type, which
                            // decides whether an XML type name or a JSON type label is produced.
                            inputs.add(computeParameterData(xsdParameter, operationModel.requestContentType));
                        }
                        for(Header header : ((WebServiceParameterProvider)service).getHeaders()) {
                            Map<String, Object> headerMap = new HashMap<String, Object>();
                            headerMap.put("name", header.getName());
                            headerMap.put("defaultValue", header.getDefaultValue());
                            headerMap.put("description", header.getDescription());
                            headers.add(headerMap);
                        }
                        for(QueryStringParameter queryParameter : ((WebServiceParameterProvider)service).getQueryStringParameter()) {
                            Map<String, Object> queryStringParameter = new HashMap<String, Object>();
                            queryStringParameter.put("name", queryParameter.getName());
                            queryStringParameter.put("defaultValue", queryParameter.getDefaultValue());
                            queryStringParameter.put("description", queryParameter.getDescription());
                            queryParameters.add(queryStringParameter);
                        }
                        for(FormDataParameter formDataParam : ((WebServiceParameterProvider) service).getFormDataParameters()) {
                            Map<String, Object> formDataParameter = new HashMap<String, Object>();
                            formDataParameter.put("name", formDataParam.getName());
                            formDataParameter.put("description", formDataParam.getDescription());
                            formDataParameter.put("type", formDataParam.getType().toString());
                            formDataParameters.add(formDataParameter);
                        }
                    }
                    operation.put("inputs", inputs);
                    operation.put("headers", headers);
                    operation.put("queryParameters", queryParameters);
                    operation.put("formDataParameters", formDataParameters);

                    // Built after the parameter lists; it looks up the same service again to
                    // generate the sample body.
                    operation.put("sampleRequest", computeSampleRequest(operationModel, requestMethod));

                    List<Map<String, Object>> responses = new ArrayList<Map<String, Object>>();
                    operation.put("responses", responses);
                    for(ResponseModel responseModel : operationModel.responses) {
                        Map<String, Object> response = new HashMap<String, Object>();
                        response.put("name", responseModel.name);
                        response.put("statusCode", responseModel.statusCode);
                        List<Map<String, Object>> outputs = new ArrayList<Map<String, Object>>();
                        response.put("outputs", outputs);

                        // Each response has its own service id. Its body parameters are described
                        // using the response's own content type, not the request's.
                        RTXService responseService = rtx.getService(responseModel.id);
                        if (responseService instanceof WebServiceParameterProvider) {
                            for (BodyParameter xsdParameter : ((WebServiceParameterProvider)responseService).getBodyParameters()) {
                                outputs.add(computeParameterData(xsdParameter, responseModel.contentType));
                            }
                        }

                        response.put("sample", computeSampleResponse(responseModel));
                        // Normal responses are flagged as not errors and get a full sample body.
                        // Error responses below are flagged true and get only a status and
                        // content-type header.
                        response.put("error", Boolean.FALSE);
                        responses.add(response);
                    }
                    for(ResponseModel responseModel : operationModel.errorResponses) {
                        Map<String, Object> response = new HashMap<String, Object>();
                        response.put("name", responseModel.name);
                        response.put("error", Boolean.TRUE);
                        response.put("statusCode", responseModel.statusCode);

                        List<Map<String, Object>> outputs = new ArrayList<Map<String, Object>>();
                        response.put("outputs", outputs);

                        RTXService errorService = rtx.getService(responseModel.id);
                        if (errorService instanceof WebServiceParameterProvider) {
                            for (BodyParameter xsdParameter : ((WebServiceParameterProvider)errorService).getBodyParameters()) {
                                outputs.add(computeParameterData(xsdParameter, responseModel.contentType));
                            }
                        }

                        response.put("sample", computeErrorResponse(responseModel));
                        responses.add(response);
                    }
                    // Drops everything up to the first '|' and turns the remaining '|' separators
                    // into '/'. For example "svc|orders|{id}" becomes "orders/{id}". If there is
                    // no '|', indexOf gives -1, so the substring starts at 0 and the whole key is
                    // kept.
                    String operationKey = operationModel.key.substring(operationModel.key.indexOf('|') + 1).replace('|', '/');
                    Map<String, Object> methods = operations.get(operationKey);
                    // Creates the method map the first time a path is seen. A later operation with
                    // the same path and the same method name replaces the earlier entry.
                    if (methods == null)
                        operations.put(operationKey, methods = new HashMap<String, Object>());
                    methods.put(requestMethod.name(), operation);
                }
                port.put("operations", operations);
            }
            List<Map<String,Object>> serviceViews = new ArrayList<Map<String,Object>>();
            // Iterating the TreeSet makes the service views come out in alphabetical order.
            for (String serviceViewName : serviceViewNames) {
                Map<String, Object> serviceView = new HashMap<String, Object>();
                serviceView.put("name", serviceViewName);
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> serviceViewPorts = (List<Map<String,Object>>)portsByServiceView.getCollection(serviceViewName);
                Collections.sort(serviceViewPorts, NAME_COMPARATOR);
                serviceView.put("ports", serviceViewPorts);
                serviceViews.add(serviceView);
            }
            return serviceViews;
        }
        catch (Exception e) {
            throw new RTXException("Unable to compute REST Summary data", e);
        }
    }

    /**
     * Computes an example error response for the given {@link ResponseModel}
     * 
     * @param responseModel
     * @return an example error response for the given {@link ResponseModel}
     */
	private Object computeErrorResponse(ResponseModel responseModel) {
		// Produces only a two-line header with no body. For example, status 404 gives "Response
		// Code: 404 - NOT FOUND" and then "Content-Type: " followed by the content type value.
		StringBuilder sb = new StringBuilder();
		sb.append("Response Code: ").append(responseModel.statusCode).append(" - ").append(StringUtils.upperCase(HttpStatus.getStatusText(responseModel.statusCode))).append('\n');
		sb.append("Content-Type: ").append(responseModel.contentType.value);
		return sb.toString();
	}

    /**
     * Computes the URL structure for a given {@link OperationModel}
     * 
     * @param operationModel the {@link OperationModel}
     * @return the URL structure for a given {@link OperationModel}
     * @throws RTXException
     */
	private Object computeUrl(OperationModel operationModel) throws RTXException {
		try {
	        // The scheme and host come from the current request; the port's secure flag is passed
	        // so the builder can choose the secure form.
	        UriBuilder uriBuilder = Requests.newUriBuilder(request, operationModel.port.isSecure);
	        uriBuilder.setAbsolute(true);
	        // The path is the port path plus the operation name, so any brace placeholders in the
	        // name stay in the displayed URL.
	        uriBuilder.setPath(operationModel.port.path + "/" + operationModel.name);
	        // URIUtil.decode turns any percent-escapes in the built URL back into plain
	        // characters, so the shown URL reads like the declared path.
	        return URIUtil.decode(uriBuilder.build());
		} catch (Exception e) {
			throw new RTXException("Unable to compute URL for REST operation" + operationModel, e);
		}
	}

    /**
     * Computes input/output data for a given parameter and a given {@link ContentType}
     * 
     * @param parameter
     * @param contentType
     * @return meta-data for the input/output data (name, description, type, typeUrl)
     * @throws RTXException
     */
    private Map<String, Object> computeParameterData(BodyParameter parameter, ContentType contentType) throws RTXException {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", parameter.getId());
        data.put("name", parameter.getName());
        data.put("description", parameter.getDescription());

        IXsdProvider xsdProvider = parameter.getXsdProvider();
        // For XML with a schema provider, the type is the parameter's node QName plus a schema
        // link. Without a provider, the type is the QName of the plain base type and there is no
        // link. Any content type other than XML or JSON leaves only id, name and description.
        if (ContentType.XML == contentType) {
            if (xsdProvider != null) {
                data.put("type", toTypeName(parameter.getNodeQName()));
                data.put("typeUrl", computeSchemaUrl(parameter));
            }
            else {
                data.put("type", toTypeName(parameter.getXsdBaseType().qName));
            }
        }else if(ContentType.JSON == contentType) {
        	// For JSON, anyType is shown as "JSON Object", or as "JSON Array" when the maximum
        	// cardinality is not 1. Other base types show their name, with " (Array)" appended in
        	// the repeated case, for example a repeated string type gives its name followed by "
        	// (Array)".
        	if (XsdBaseType.ANYTYPE == parameter.getXsdBaseType()) {
        		if (parameter.getMaxCard() != 1)
        			data.put("type", "JSON Array");
        		else
        			data.put("type", "JSON Object");
        	}else {
            	if (parameter.getMaxCard() != 1)
            		data.put("type", parameter.getXsdBaseType().name + " (Array)");
            	else
            		data.put("type", parameter.getXsdBaseType().name);
        	}
        }
        return data;
    }

    /**
     * Computes schema URL for a given {@link BodyParameter}. This is relative to the RTX 
     * Schema Servlet: xsd.do?res=*
     * 
     * @param paramter the {@link BodyParameter}
     * @return the computed Schema URL for a given {@link BodyParameter}
     */
    private String computeSchemaUrl(BodyParameter paramter) {
        IXsdProvider xsdProvider = paramter.getXsdProvider();
        // Document-based providers are served by id through xsd.do, with no path adjustment.
        if (xsdProvider instanceof DocumentBasedXsdProvider)
            return "xsd.do?res=" + xsdProvider.getId();
        try {
            String schemaLocation = xsdProvider.getXmlSchema(paramter.getXsdMapping()).getSourceURI();
            // A source URI containing "://" gives null, so no schema link is shown for it.
            if (schemaLocation.indexOf("://") != -1)
                return null;
            String uriExt = BeanHelper.asString(servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY"));
            String actionPath = StringUtils.removeStart(request.getContextPath(), "/");
            // Climbs one "../" for each '/' left in the context path after its leading slash is
            // removed. For example "/app/sub" becomes "app/sub", which has one '/', so the prefix
            // is "../xsd" plus the extension plus "?res=". A source location of
            // "schemas/orders.xsd" then yields that prefix followed by "orders.xsd".
            String xsdActionPath = StringUtils.repeat("../", StringUtils.countMatches(actionPath, "/")) + "xsd" + uriExt + "?res=";
            return xsdActionPath + StringUtils.removeStart(schemaLocation, "schemas/");
        }
        catch (Throwable t) {
            // Any Throwable, such as a null schema or a null source URI, yields null so the
            // summary still renders, just without a type link.
            return null;
        }
    }

    /**
     * Computes a sample request for a given {@link OperationModel} and a given {@link Method}
     * 
     * @param operationModel
     * @param requestMethod
     * @return a sample request
     * @throws Exception
     */
    private String computeSampleRequest(OperationModel operationModel, Method requestMethod) throws Exception {
        StringBuilder sb = new StringBuilder();
        if(operationModel.isProtected)
        	sb.append("Authorization: WR:xxxxxxx:xxxxxxx\n");
        sb.append(requestMethod.name()).append(" ").append(computeSampleUrl(operationModel, requestMethod));
        // Only POST and PUT get a body. Every other method's sample is just the request line, with
        // an optional Authorization line before it.
        if (Method.POST == requestMethod || Method.PUT == requestMethod) {
        	sb.append('\n');
            ContentType contentType = operationModel.requestContentType;
            if (ContentType.XML == contentType) {
                sb.append(contentType.value).append('\n');
                Document requestDoc = XMLUtils.newDocument();
                Element root = null;
                // The root element is named after the normalized operation name. It borrows the
                // namespace of the first normal response, if that namespace is not blank;
                // otherwise the root has no namespace.
                String outputNsUri = operationModel.responses.isEmpty() ? null : operationModel.responses.get(0).namespaceUri;
                if (!StringUtils.isBlank(outputNsUri))
                    root = requestDoc.addElement(normalizeName(operationModel.name), outputNsUri);
                else
                    root = requestDoc.addElement(normalizeName(operationModel.name));
	            RTXService service = rtx.getService(operationModel.id);
	            if (service instanceof WebServiceParameterProvider) {
	                for (BodyParameter xsdParameter : ((WebServiceParameterProvider)service).getBodyParameters()) {
	                    // A parameter whose maximum cardinality is not 1 gets two generated stubs,
	                    // to show that it repeats.
	                    if (xsdParameter.getMaxCard() != 1) {
	                        for (int i = 0; i < 2; ++i) {
	                            appendXmlStub(root, xsdParameter);
	                        }
	                    }
	                    else {
	                        appendXmlStub(root, xsdParameter);
	                    }
	                }
	            }
	            // Entity references produced while serializing are unescaped, so the sample shows
	            // plain characters.
	            sb.append(StringEscapeUtils.unescapeXml(XMLUtils.toString(requestDoc)));
            }else if(ContentType.JSON == contentType) {
                sb.append(contentType.value).append("\n");
                RTXService service = rtx.getService(operationModel.id);
                ObjectNode root = JsonNodeFactory.instance.objectNode();
	            if (service instanceof WebServiceParameterProvider) {
	                for (BodyParameter xsdParameter : ((WebServiceParameterProvider)service).getBodyParameters()) {
	                    if (xsdParameter.getMaxCard() != 1) {
	                    	ArrayNode array = JsonNodeFactory.instance.arrayNode();
	                        for (int i = 0; i < 2; ++i) {
	                            appendJsonStub(array, xsdParameter);
	                        }
	                        // A repeated parameter becomes an array of two stubs under the local
	                        // name of the parameter's node.
	                        root.set(xsdParameter.getNodeQName().getName(), array);
	                    }
	                    else {
	                        appendJsonStub(root, xsdParameter);
	                    }
	                }
	            }
	            // When the root has exactly one field and that field is an object or array, only
	            // that value is printed, so {"order": {...}} prints as {...}. A single scalar
	            // field, or several fields, keeps the wrapper object.
	            JsonNode nodeToReturn = root.size() == 1 && root.fields().next().getValue().isContainerNode() ? root.get(root.fields().next().getKey()) : root;
	            sb.append(JsonDocumentUtils.prettyPrint(nodeToReturn));
            }
        }
        return sb.toString();
    }

    /**
     * Computes a sample response for a {@link ResponseModel}
     * 
     * @param responseModel
     * @return a sample response for a {@link ResponseModel}
     * @throws Exception
     */
    private String computeSampleResponse(ResponseModel responseModel) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Same status line as error responses, but followed by a newline because a body follows.
        sb.append("Response Code: ").append(responseModel.statusCode).append(" - ").append(StringUtils.upperCase(HttpStatus.getStatusText(responseModel.statusCode))).append('\n');
        sb.append("Content-Type: ").append(responseModel.contentType.value).append('\n');
        if (ContentType.XML == responseModel.contentType) {
            Document response = XMLUtils.newDocument();
            Element root = null;
            // The root element takes the normalized response name, and the response's namespace
            // when that namespace is not blank.
            if (!StringUtils.isBlank(responseModel.namespaceUri))
                root = response.addElement(normalizeName(responseModel.name), responseModel.namespaceUri);
            else
                root = response.addElement(normalizeName(responseModel.name));
            RTXService responseService = rtx.getService(responseModel.id);
            if (responseService instanceof WebServiceParameterProvider) {
                for (BodyParameter xsdParameter : ((WebServiceParameterProvider)responseService).getBodyParameters()) {
                    if (xsdParameter.getMaxCard() != 1) {
                        for (int i = 0; i < 2; ++i) {
                            appendXmlStub(root, xsdParameter);
                        }
                    }
                    else {
                        // Single-valued parameters get exactly one stub under the root element.
                        appendXmlStub(root, xsdParameter);
                    }
                }
            }
            sb.append(StringEscapeUtils.unescapeXml(XMLUtils.toString(response)));
        }
        else if (ContentType.JSON == responseModel.contentType){
        	ObjectNode root = JsonNodeFactory.instance.objectNode();
        	RTXService responseService = rtx.getService(responseModel.id);
            if (responseService instanceof WebServiceParameterProvider) {
                for (BodyParameter xsdParameter : ((WebServiceParameterProvider)responseService).getBodyParameters()) {
                    // Any maximum cardinality other than 1 is rendered as an array.
                    if (xsdParameter.getMaxCard() != 1) {
                    	ArrayNode array = JsonNodeFactory.instance.arrayNode();
                        for (int i = 0; i < 2; ++i) {
                            appendJsonStub(array, xsdParameter);
                        }
                        root.set(xsdParameter.getNodeQName().getName(), array);
                    }
                    else {
                        appendJsonStub(root, xsdParameter);
                    }
                }
            }
            // Unlike the request sample, any single field is unwrapped, even a scalar: {"count":
            // 3} prints as just 3. A response with no body parameters prints as an empty object.
            JsonNode nodeToReturn = root.size() == 1 ? root.get(root.fields().next().getKey()) : root;
            sb.append(JsonDocumentUtils.prettyPrint(nodeToReturn));
        }
        return sb.toString();
    }

    /**
     * Computes an example URL for a given {@link OperationModel} and a {@link Method}
     * @param operationModel the {@link OperationModel}
     * @param requestMethod the {@link Method}
     * @return an example URL
     * @throws Exception
     */
    private String computeSampleUrl(OperationModel operationModel, Method requestMethod) throws Exception {
        String path = operationModel.port.path + "/" + operationModel.name;
        StringBuilder sb = new StringBuilder();
        // path variables ({...}) are replaced with random values
        for (String token : StringUtils.split(path, '/')) {
            if (StringUtils.contains(token, '{') && StringUtils.contains(token, '}')) {
                sb.append(valueGenerator.generate(XsdBaseType.STRING) + "/");
            }
            else {
                sb.append(token + "/");
            }
        }
        // Uses the same base as computeUrl, but the result is not decoded, and query parameters
        // are appended.
        UriBuilder uriBuilder = Requests.newUriBuilder(request, operationModel.port.isSecure);
        uriBuilder.setAbsolute(true);
        uriBuilder.setPath(sb.toString());

        RTXService service = rtx.getService(operationModel.id);
        if (service instanceof WebServiceParameterProvider) {
	        for (QueryStringParameter qsParameter : ((WebServiceParameterProvider)service).getQueryStringParameter()) {
	        	// Each query parameter gets a random value rendered as a string from its base
	        	// type.
	        	uriBuilder.addParameter(qsParameter.getName(), valueGenerator.generateString(qsParameter.getXsdBaseType()));
	        }
        }

        return uriBuilder.build();
    }

    /**
     * Appends a random JSON document to a root node for a given {@link BodyParameter}
     * 
     * @param root the root json node (ObjectNode/ArrayNode)
     * @param xsdParameter the given {@link BodyParameter}
     * @throws Exception
     */
    private void appendJsonStub(JsonNode root, BodyParameter xsdParameter) throws Exception {
        IXsdProvider xsdProvider = xsdParameter.getXsdProvider();
        // Without a schema provider, a scalar base type is written under the node's local name
        // with a generated value. anyType becomes an empty object, set under the name in an object
        // root or added to an array root.
        if (xsdProvider == null) {
        	if(XsdBaseType.ANYTYPE != xsdParameter.getXsdBaseType())
        		JsonDocumentUtils.setValue(root, xsdParameter.getNodeQName().getName(), xsdParameter.getXsdBaseType(), valueGenerator.generate(xsdParameter.getXsdBaseType()));
        	else {
        		if(root instanceof ObjectNode)
        			((ObjectNode)root).set(xsdParameter.getNodeQName().getName(), JsonNodeFactory.instance.objectNode());
        		else if(root instanceof ArrayNode)
        			((ArrayNode)root).add(JsonNodeFactory.instance.objectNode());
        	}
        }
        else {
            try {
                // The schema mapping resolves either to a global element, used directly, or to a
                // type, which needs the node QName to serve as the element name. Any other schema
                // object fails the cast and is reported through the catch below.
                XmlSchemaObject xmlSchemaObj = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdParameter.getXsdMapping());
                JsonStubGenerator jsonStubGenerator;
                if(xmlSchemaObj instanceof XmlSchemaElement) {
                	jsonStubGenerator = new JsonStubGenerator((XmlSchemaElement)xmlSchemaObj, xsdProvider.getXmlSchemas());
                }else {
                	jsonStubGenerator = new JsonStubGenerator(xsdParameter.getNodeQName(), (XmlSchemaType)xmlSchemaObj, xsdProvider.getXmlSchemas());                	
                	
                }
                // For non-anyType parameters, the generated node is a wrapper keyed by the
                // parameter's node name, so only the inner value is inserted. For anyType, the
                // whole generated node is used.
                JsonNode child = jsonStubGenerator.generate(valueGenerator);
                if(root instanceof ObjectNode) {
                	if(XsdBaseType.ANYTYPE == xsdParameter.getXsdBaseType())
                		((ObjectNode)root).set(xsdParameter.getNodeQName().getName(), child);
                	else
                		((ObjectNode)root).set(xsdParameter.getNodeQName().getName(), child.get(xsdParameter.getNodeQName().getName()));
                }else if(root instanceof ArrayNode) {
                	if(XsdBaseType.ANYTYPE == xsdParameter.getXsdBaseType())
                		((ArrayNode)root).add(child);
                	else
                		((ArrayNode)root).add(child.get(xsdParameter.getNodeQName().getName()));
                }
                
            }
            catch (Throwable e) {
                // Any Throwable, including a failed cast or a generator error, is wrapped with the
                // parameter in the message.
                throw new RTXException("Unable to compute sample JSON document for parameter " + xsdParameter, e);
            }
        }
    }
    /**
     * Appends a random XML document to a given root {@link Element} for a given {@link BodyParameter}
     * 
     * @param parent the root element
     * @param xsdParameter the given {@link BodyParameter}
     * @throws RTXException
     */
    private void appendXmlStub(Element parent, BodyParameter xsdParameter) throws RTXException {
        IXsdProvider xsdProvider = xsdParameter.getXsdProvider();
        if (xsdProvider == null) {
            // Without a schema provider, a single element named by the node QName is added, with
            // random text for its base type.
            parent.addElement(xsdParameter.getNodeQName()).setText(valueGenerator.generateString(xsdParameter.getXsdBaseType()));
        }
        else {
            try {
                XmlSchemaObject xmlSchemaObj = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(xsdParameter.getXsdMapping());
                XmlStubGenerator xmlStubGenerator;
                if(xmlSchemaObj instanceof XmlSchemaElement) {
                	xmlStubGenerator = new XmlStubGenerator((XmlSchemaElement)xmlSchemaObj, xsdProvider.getXmlSchemas());
                }else {
                	xmlStubGenerator = new XmlStubGenerator(xsdParameter.getNodeQName(), (XmlSchemaType)xmlSchemaObj, xsdProvider.getXmlSchemas());                	
                	
                }
                // The generated document's root is detached before being added, because a dom4j
                // element can belong to only one parent.
                Document doc = xmlStubGenerator.generate(valueGenerator);
                parent.add(doc.getRootElement().detach());
            }
            catch (Throwable e) {
                throw new RTXException("Unable to compute sample XML document for parameter " + xsdParameter, e);
            }
        }
    }

    /**
     * @param name the name to adjust
     * @return the provided name valid as a java class name
     */
    private static String normalizeName(String name) {
        // Strips path variables from a REST path to get a usable element name. For "a/{x}/b/{y}",
        // the text after the last "}/" is "b/{y}"; that ends with "}", so the part before the last
        // "/{" gives "b". A name without braces goes to ClassHelper unchanged.
        if (name.indexOf("}/") > -1)
            name = StringUtils.substringAfterLast(name, "}/");
        if (name.endsWith("}"))
            name = StringUtils.substringBeforeLast(name, "/{");
        return ClassHelper.toValidClassName(name);
    }

    /**
     * Accepts either a javax or a dom4j QName; any other object yields null.
     */
    private Object toTypeName(Object qname) {
        String name = null;
        String nsUri = null;
        
        if(qname instanceof QName) {
        	name = ((QName)qname).getLocalPart();
        	nsUri = ((QName)qname).getNamespaceURI();
        }else if(qname instanceof org.dom4j.QName) {
        	name = ((org.dom4j.QName)qname).getName();
        	nsUri = ((org.dom4j.QName)qname).getNamespaceURI();
        }
            
        // The namespace is shown in braces unless it is blank or is the XML Schema namespace. So
        // built-in types appear bare, such as "string", while a QName "Order" in namespace "ns"
        // gives "{ns}Order".
        if (!StringUtils.isBlank(nsUri) && !"http://www.w3.org/2001/XMLSchema".equals(nsUri)) {
            return "{" + nsUri + "}" + name;
        }
        return name;
    }
}
