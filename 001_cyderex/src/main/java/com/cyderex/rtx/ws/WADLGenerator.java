/*
 * Builds a WADL XML document that describes the REST-aware operations of the web services model
 * held by the RTXManager. generate() walks the ports twice. The first pass fills the grammars
 * element with schema includes and generated inline schemas for request and response bodies, then
 * appends a fixed error schema. The second pass nests resource elements for service view, port and
 * operation, each with method, request and response descriptions. One namespace-to-prefix map is
 * shared by both passes, so element references in representations use the same prefixes as the
 * generated schemas.
 */
package com.cyderex.rtx.ws;

import static com.cyderex.ws.wadl.WadlConstants.APPLICATION_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.GRAMMARS_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.INCLUDE_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.METHOD_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.PARAM_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.REPRESENTATION_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.REQUEST_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.RESOURCES_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.RESOURCE_QNAME;
import static com.cyderex.ws.wadl.WadlConstants.RESPONSE_QNAME;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.ws.WebServicesModel.PortModel;
import com.cyderex.rtx.ws.WebServicesModel.ResponseModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;
import com.cyderex.xsd.schema.AbstractXsdBuilder;
import com.cyderex.xsd.schema.XsdDocumentBuilder;
import com.cyderex.xsd.schema.XsdElementBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Utility Class used to generate the WADL Document.
 */
public class WADLGenerator {

	/**
	 * Placeholder names, written into generated URIs as "${NAME}" for the caller to substitute;
	 * BASE_URI appears in the resources base attribute and in import locations, and
	 * XSD_RESOURCE_PATH appears in schema locations.
	 */
	public final static String XSD_RESOURCE_PATH = "XSD_SERVLET_PATH";
	public final static String BASE_URI = "BASE_URI";
	public final static String URI_EXT = "URI_EXT";
	public final static String SECURE_BASE_URI = "SECURE_BASE_URI";

	/**
	 * getPrefix builds generated prefixes by appending a counter to this value, while the XML
	 * Schema namespace always keeps the fixed xsd prefix.
	 */
	private static final String NS_PREFIX = "nsx";
	private static final String NS_PREFIX_XSD = "xsd";
	private static final String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";

	private final RTXManager rtx;
	private final WebServicesModel wsModel;

	/**
	 * The model is fetched once here from the WSService bound to rtx, and every later generate()
	 * call reads that same model object.
	 */
	public WADLGenerator(List<OperationModel> operationModels, RTXManager rtx) throws RTXException {
		this.rtx = rtx;
		this.wsModel = WSService.get(rtx).getWebServicesModel();
	}

	/**
	 * Each call builds a fresh document with its own prefix map and include set, so no state
	 * carries over between calls.
	 */
	public Document generate() throws WebServiceException {
		// create xml model
		Document doc = XMLUtils.newDocument();

		Element application = doc.addElement(APPLICATION_QNAME);
		Element grammars = application.addElement(GRAMMARS_QNAME);
		application.addNamespace(NS_PREFIX_XSD, NS_URI_XSD);
		application.addNamespace(NS_PREFIX_XSD, NS_URI_XSD);
		application.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		Element resources = application.addElement(RESOURCES_QNAME);
		// The base attribute holds only a placeholder, so the document is not usable until the
		// caller replaces it.
		resources.addAttribute("base", "${" + BASE_URI + "}");

		// Seeding urn:error with err means getPrefix never generates a prefix for that namespace,
		// and because size() is already 1 the first generated prefix is nsx2.
		Map<String, String> nsUriPrefixes = new HashMap<String, String>();
		nsUriPrefixes.put("urn:error", "err");

		// build grammars, then resources and their methods
		Set<String> xsdResources = new HashSet<String>();
		// Grammars are built before resources so that xsdResources removes duplicate includes
		// across all operations and the prefixes chosen for generated schemas are already in the
		// map when representations refer to them.
		for (PortModel portModel : wsModel.getPorts()) {
			for (OperationModel operationModel : portModel.getOperations()) {
				if (operationModel.isRestAware) {
					configureGrammars(operationModel, grammars, nsUriPrefixes, xsdResources);
				}
			}
		}
		// The error schema defines err:Error, which every error response representation built in
		// addMethod refers to.
		addErrorSchema(grammars);

		// Several ports can share a service view, so an existing resource with the same path is
		// reused instead of a second one being added; local-name() matching ignores the namespace
		// prefix.
		for (PortModel portModel : wsModel.getPorts()) {
			Element serviceViewResource = (Element) resources
					.selectSingleNode("*[local-name()='resource'][@path='" + portModel.serviceViewName + "']");
			if (serviceViewResource == null) {
				serviceViewResource = resources.addElement(RESOURCE_QNAME);
				serviceViewResource.addAttribute("id", portModel.serviceViewId);
				serviceViewResource.addAttribute("path", portModel.serviceViewName);
			}
			// The port resource is added before it is known whether any operation qualifies; the
			// checks below remove it again if it stays empty.
			Element portResource = serviceViewResource.addElement(RESOURCE_QNAME);
			portResource.addAttribute("id", portModel.id);
			portResource.addAttribute("path", portModel.name);

			for (OperationModel operationModel : portModel.getOperations()) {
				if (operationModel.isRestAware) {
					addResource(operationModel, portResource, nsUriPrefixes);
				}
			}
			// Removing the empty port first lets the service view check also drop a view whose
			// only port was just removed, while a reused view that already holds other ports
			// stays.
			if (portResource.elements().isEmpty()) {
				portResource.detach();
			}
			if (serviceViewResource.elements().isEmpty()) {
				serviceViewResource.detach();
			}
		}
		return doc;
	}

	private void configureGrammars(
			OperationModel operationModel,
			Element grammars,
			Map<String, String> nsUriPrefixes,
			Set<String> xsdResources) throws WebServiceException {

		List<BodyParameter> bodyParameters = getBodyParameters(operationModel.id);
		// Only PUT and POST requests carry a body, so other verbs add nothing to grammars for the
		// request side.
		if (Method.PUT == operationModel.requestMethod || Method.POST == operationModel.requestMethod) {
			// XML content forces a wrapping root element even for a single parameter, which makes
			// isCustomElementRequired return true whenever any parameters exist.
			boolean forceRoot = operationModel.requestContentType.isXml();
			if (!isCustomElementRequired(bodyParameters, forceRoot)) {
				for (BodyParameter parameter : bodyParameters) {
					addInclude(parameter, grammars, xsdResources);
				}
			} else {
				// The element name comes from normalizeName, and the namespace falls back to
				// "urn:" plus the id when empty, for example "urn:op7" for id "op7"; addMethod
				// builds the same QName, so references match.
				QName elementQName = QName.get(
						normalizeName(operationModel.name),
						"",
						StringUtils.defaultIfEmpty(operationModel.namespaceUri, "urn:"
								+ operationModel.id));
				createSchema(operationModel.id, elementQName, bodyParameters, grammars, nsUriPrefixes, forceRoot);
			}
		}

		// Query parameters only contribute schema includes, whatever the verb.
		for (QueryStringParameter parameter : getQueryParameters(operationModel.id)) {
			addInclude(parameter, grammars, xsdResources);
		}

		// Error responses are included so that schemas for their body parameters are also declared
		// in grammars.
		List<ResponseModel> responses = new ArrayList<ResponseModel>();
		responses.addAll(operationModel.responses);
		responses.addAll(operationModel.errorResponses);
		for (ResponseModel responseModel : responses) {
			boolean forceRoot = responseModel.contentType.isXml();
			bodyParameters = getBodyParameters(responseModel.id);
			if (isCustomElementRequired(bodyParameters, forceRoot)) {
				QName elementQName = QName.get(
						normalizeName(responseModel.name),
						"",
						StringUtils.defaultIfEmpty(responseModel.namespaceUri, "urn:"
								+ responseModel.id));
				createSchema(responseModel.id, elementQName, bodyParameters, grammars, nsUriPrefixes, forceRoot);
			} else {
				for (BodyParameter parameter : bodyParameters) {
					addInclude(parameter, grammars, xsdResources);
				}
			}
		}
	}

	/**
	 * Callers reach this only when isCustomElementRequired returned true, so parameters is never
	 * empty here. Any failure is wrapped in a WebServiceException naming the element and id.
	 */
	private void createSchema(
			String id,
			QName elementQName,
			List<BodyParameter> parameters,
			Element grammars,
			Map<String, String> nsUriPrefixes,
			boolean forceRoot) throws WebServiceException {
		try {
			String nsUri = elementQName.getNamespaceURI();
			String prefix = getPrefix(nsUri, nsUriPrefixes);
			// The prefix is declared on the document root so that representation element values
			// elsewhere in the document resolve against it.
			grammars.getDocument().getRootElement().addNamespace(prefix, nsUri);

			XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
			// With several parameters or a forced root, the parameters become a sequence inside
			// one named element; otherwise the single parameter is itself the top-level schema
			// element, named after the parameter.
			if (forceRoot || parameters.size() > 1) {
				XsdElementBuilder elementBuilder = xsdDocBuilder.add(XsdObjectType.ELEMENT);
				elementBuilder.setName(elementQName.getName());

				XsdElementBuilder complexElement = elementBuilder.add(XsdObjectType.COMPLEX_TYPE);
				XsdElementBuilder sequenceElement = complexElement.add(XsdObjectType.SEQUENCE);
				for (BodyParameter parameter : parameters) {
					addXsdElement(parameter, sequenceElement, xsdDocBuilder);
				}

			} else {
				// keep only one parameter
				addXsdElement(parameters.get(0), xsdDocBuilder, xsdDocBuilder);
			}

			grammars.addComment(elementQName.getName() + " [id:" + id + "]");
			// Detaching the built schema root is needed before adding it, since a dom4j node
			// cannot belong to two parents.
			grammars.add((Element) xsdDocBuilder.build().getRootElement().detach());

		} catch (Exception e) {
			throw new WebServiceException("Unable to compute schema for " + elementQName.getName()
					+ "[id:" + id + "] parameters", e);
		}
	}

	/**
	 * Builds a fixed schema in urn:error: an Error element whose sequence holds a string Cause and
	 * an anyType Detail.
	 */
	private void addErrorSchema(Element grammars) throws WebServiceException {
		try {
			grammars.getDocument().getRootElement().addNamespace("err", "urn:error");

			XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder("err", "urn:error");
			XsdElementBuilder elementBuilder = xsdDocBuilder.add(XsdObjectType.ELEMENT);
			elementBuilder.setName("Error");

			elementBuilder = elementBuilder.add(XsdObjectType.COMPLEX_TYPE);
			XsdElementBuilder sequenceBuilder = elementBuilder.add(XsdObjectType.SEQUENCE);

			elementBuilder = sequenceBuilder.add(XsdObjectType.ELEMENT);

			elementBuilder.setName("Cause");
			elementBuilder.setType(XsdBaseType.STRING);

			elementBuilder = sequenceBuilder.add(XsdObjectType.ELEMENT);
			elementBuilder.setName("Detail");
			elementBuilder.setType(XsdBaseType.ANYTYPE);

			grammars.addComment("Error Response");
			grammars.add((Element) xsdDocBuilder.build().getRootElement().detach());

		} catch (Exception e) {
			throw new WebServiceException("Unable to compute error schema", e);
		}
	}

	/**
	 * Adds one element for a body parameter under parentBuilder. A mapping ending in the element
	 * suffix becomes a ref to that global element; any other mapping becomes an element named
	 * after the parameter and typed by the mapping.
	 */
	private XsdElementBuilder addXsdElement(
			BodyParameter parameter,
			AbstractXsdBuilder parentBuilder,
			XsdDocumentBuilder xsdDocBuilder) throws WebServiceException {

		XsdElementBuilder elementBuilder = parentBuilder.add(XsdObjectType.ELEMENT);
		String xsdMapping = parameter.getXsdMapping();
		javax.xml.namespace.QName qname = XsdMapping.getQName(xsdMapping);
		boolean isElementRef = xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix);
		if (!isElementRef) {
			// A name is set only for typed elements, because an XSD element that uses ref must not
			// also carry a name.
			elementBuilder.setName(parameter.getName());
		}

		// The prefix comes from the mapping's QName, or xsd when it has none; when a provider
		// exists, the prefix returned by addImport replaces it and the schema location is
		// imported.
		String targetNsPrefix = StringUtils.defaultIfEmpty(qname.getPrefix(), NS_PREFIX_XSD);
		if (parameter.getXsdProvider() != null) {
			targetNsPrefix = xsdDocBuilder.addImport(qname.getNamespaceURI(), computeLocation(parameter.getXsdProvider(), parameter.getXsdMapping()));
		}

		if (isElementRef) {
			elementBuilder.setRef(targetNsPrefix + ":" + qname.getLocalPart());
		} else {
			elementBuilder.setType(targetNsPrefix + ":" + qname.getLocalPart());
		}

		elementBuilder.setCardinality(parameter.getMinCard(), parameter.getMaxCard());
		return elementBuilder;
	}

	/**
	 * Absolute source URIs, meaning those containing "://", are kept; relative ones become
	 * placeholders, so "schemas/a/b.xsd" yields "${BASE_URI}/${XSD_SERVLET_PATH}a/b.xsd". Any
	 * Throwable is wrapped with the mapping in the message.
	 */
	private String computeLocation(IXsdProvider xsdProvider, String xsdMapping) throws WebServiceException {
		try {
			XmlSchema xmlSchema = xsdProvider.getXmlSchema(xsdMapping);
			String schemaLocation = xmlSchema.getSourceURI();
			if (schemaLocation.indexOf("://") == -1) {
				schemaLocation = "${" + BASE_URI + "}/${" + XSD_RESOURCE_PATH + "}" + StringUtils.removeStart(schemaLocation, "schemas/");
			}
			return schemaLocation;
		} catch (Throwable e) {
			throw new WebServiceException("Unable to compute XSD location for " + xsdMapping, e);
		}
	}

	/**
	 * Parameters without a provider, or whose schema is null, add nothing. The shared xsdResources
	 * set keys on the source URI, so each schema is included once for the whole document.
	 */
	private void addInclude(QueryStringParameter parameter, Element grammars, Set<String> xsdResources) throws WebServiceException {
		try {
			IXsdProvider xsdProvider = parameter.getXsdProvider();
			if (xsdProvider == null) {
				return;
			}
			XmlSchema xmlSchema = xsdProvider.getXmlSchema(parameter.getXsdMapping());
			if (xmlSchema != null && !xsdResources.contains(xmlSchema.getSourceURI())) {
				xsdResources.add(xmlSchema.getSourceURI());
				String schemaLocation = xmlSchema.getSourceURI();
				if (schemaLocation.indexOf("://") == -1) {
					// Here the relative location gets only the XSD path placeholder, without
					// BASE_URI, so "schemas/x.xsd" becomes "${XSD_SERVLET_PATH}x.xsd".
					schemaLocation = "${" + XSD_RESOURCE_PATH + "}" + StringUtils.removeStart(schemaLocation, "schemas/");
				}
				Element include = grammars.addElement(INCLUDE_QNAME);
				include.addAttribute("href", schemaLocation);
			}
		} catch (Exception e) {
			throw new WebServiceException("Unable to compute included XML schema for parameter '" + parameter + "'", e);
		}
	}

	/**
	 * Same steps as the query parameter overload, applied to body parameters.
	 */
	private void addInclude(BodyParameter parameter, Element grammars, Set<String> xsdResources) throws WebServiceException {
		try {
			IXsdProvider xsdProvider = parameter.getXsdProvider();
			if (xsdProvider == null) {
				return;
			}

			XmlSchema xmlSchema = xsdProvider.getXmlSchema(parameter.getXsdMapping());
			if (xmlSchema != null && !xsdResources.contains(xmlSchema.getSourceURI())) {
				xsdResources.add(xmlSchema.getSourceURI());
				String schemaLocation = xmlSchema.getSourceURI();
				if (schemaLocation.indexOf("://") == -1) {
					schemaLocation = "${" + XSD_RESOURCE_PATH + "}" + StringUtils.removeStart(schemaLocation, "schemas/");
				}
				Element include = grammars.addElement(INCLUDE_QNAME);
				include.addAttribute("href", schemaLocation);
			}
		} catch (Exception e) {
			throw new WebServiceException("Unable to compute included XML schema for parameter '" + parameter + "'", e);
		}
	}

	/**
	 * Add a nested resource description.
	 */
	private void addResource(OperationModel operationModel, Element parentResource, Map<String, String> nsUriPrefixes) throws WebServiceException {
		// An operation resource with the same path is reused, so operations sharing a name end up
		// as several method elements under one resource.
		Element operationResource = (Element) parentResource
				.selectSingleNode("*[local-name()='resource'][@path='" + operationModel.name + "']");
		if (operationResource == null) {
			operationResource = parentResource.addElement(RESOURCE_QNAME);
			operationResource.addAttribute("id", operationModel.id);
			operationResource.addAttribute("path", operationModel.name);
		}

		addMethod(operationModel, operationResource, nsUriPrefixes);
	}

	/**
	 * Request parameters are written in this order: an Authorization header for protected
	 * operations, declared headers, template path parameters, query parameters, then the body
	 * representation for PUT and POST.
	 */
	private void addMethod(final OperationModel operationModel, Element operationResource, Map<String, String> nsUriPrefixes) throws WebServiceException {
		// add the operation's rest verb
		Element method = operationResource.addElement(METHOD_QNAME);
		method.addAttribute("name", operationModel.requestMethod.name());

		Element request = method.addElement(REQUEST_QNAME);

		if (operationModel.isProtected) {
			request.addElement(PARAM_QNAME)
					.addAttribute("name", "Authorization")
					.addAttribute("style", ParameterStyle.HEADER.getValue());
		}

		// computes headers
		addHeaders(request, operationModel.id);

		// computes path parameters
		for (String pathParameter : operationModel.pathParameters) {
			request.addElement(PARAM_QNAME)
					.addAttribute("name", pathParameter)
					.addAttribute("style", ParameterStyle.TEMPLATE.getValue());
		}

		// computes query parameter
		for (QueryStringParameter parameter : getQueryParameters(operationModel.id)) {
			// Query parameters are always typed xsd:string here, whatever schema was included for
			// them in grammars.
			request.addElement(PARAM_QNAME)
					.addAttribute("name", parameter.getName())
					.addAttribute("style", ParameterStyle.QUERY.getValue())
					.addAttribute("type", NS_PREFIX_XSD + ":string");
		}

		// computes body parameter
		if (Method.PUT == operationModel.requestMethod || Method.POST == operationModel.requestMethod) {
			// add representation element reference
			QName msgQName = QName.get(
					normalizeName(operationModel.name),
					"",
					StringUtils.defaultIfEmpty(operationModel.namespaceUri, "urn:" + operationModel.id));
			// msgQName is built exactly as in configureGrammars, so the prefix and name in the
			// representation match the element produced by createSchema.
			addRepresentation(operationModel.id, msgQName, request, getBodyParameters(operationModel.id), operationModel.requestContentType, nsUriPrefixes);
		}

		// Each success response gets its status code, its headers and a representation derived
		// from its own body parameters.
		for (WebServicesModel.ResponseModel responseModel : operationModel.responses) {
			Element response = method.addElement(RESPONSE_QNAME);
			response.addAttribute("status", Integer.toString(responseModel.statusCode));

			// computes headers
			addHeaders(response, responseModel.id);

			// add representation element reference
			QName elementQName = QName.get(
					normalizeName(responseModel.name),
					"",
					StringUtils.defaultIfEmpty(responseModel.namespaceUri, "urn:" + responseModel.id));
			addRepresentation(responseModel.id, elementQName, response, getBodyParameters(responseModel.id), responseModel.contentType, nsUriPrefixes);
		}

		// Error responses skip the body parameter lookup, and their representation always points
		// to err:Error with the response's media type.
		for (WebServicesModel.ResponseModel responseModel : operationModel.errorResponses) {
			Element response = method.addElement(RESPONSE_QNAME);
			response.addAttribute("status", Integer.toString(responseModel.statusCode));
			// computes headers
			addHeaders(response, responseModel.id);
			// add elements
			Element representation = response.addElement(REPRESENTATION_QNAME);
			representation.addAttribute("mediaType", responseModel.contentType.mediaType);
			representation.addAttribute("element", "err:Error");
		}
	}

	private void addHeaders(Element message, String modelId) throws WebServiceException {
		try {
			// There is no instanceof check here, unlike the parameter getters, so a service of
			// another type fails the cast and the failure is rethrown as a WebServiceException.
			WebServiceParameterProvider parameterProvider = (WebServiceParameterProvider) rtx.getService(modelId);
			for (Header header : parameterProvider.getHeaders()) {
				message.addElement(PARAM_QNAME)
						.addAttribute("name", header.getName())
						.addAttribute("style", ParameterStyle.HEADER.getValue());
			}
		} catch (Throwable e) {
			throw new WebServiceException("Unable to compute headers for service " + modelId, e);
		}
	}

	/**
	 * Adds nothing when there are no body parameters. When a custom element is required, it refers
	 * to the generated element; otherwise it refers directly to the single parameter's node QName.
	 */
	private void addRepresentation(
			String modelId,
			QName msgQName,
			Element messsage,
			List<BodyParameter> parameters,
			ContentType contentType,
			Map<String, String> nsUriPrefixes) throws WebServiceException {

		if (parameters.isEmpty()) {
			return;
		}

		if (isCustomElementRequired(parameters, contentType.isXml())) {
			Element representation = messsage.addElement(REPRESENTATION_QNAME);
			representation.addAttribute("mediaType", contentType.mediaType);

			// For non-XML content with one parameter, createSchema made that parameter the
			// top-level element under its own name, so the reference uses the parameter name
			// rather than msgQName.
			if (!contentType.isXml() && parameters.size() <= 1) {
				representation.addAttribute("element", getPrefix(msgQName.getNamespaceURI(), nsUriPrefixes)
						+ ':'
						+ parameters.get(0).getName());
			} else {
				representation.addAttribute("element", getPrefix(msgQName.getNamespaceURI(), nsUriPrefixes)
						+ ':'
						+ msgQName.getName());
			}
		} else {
			Element representation = messsage.addElement(REPRESENTATION_QNAME);
			representation.addAttribute("mediaType", contentType.mediaType);
			QName qName = parameters.get(0).getNodeQName();
			// A node without a namespace is referenced unprefixed; otherwise its namespace is
			// declared on the root so the prefixed reference resolves.
			if (StringUtils.isBlank(qName.getNamespaceURI())) {
				representation.addAttribute("element", qName.getName());
			} else {
				String prefix = getPrefix(qName.getNamespaceURI(), nsUriPrefixes);
				messsage.getDocument().getRootElement().addNamespace(prefix, qName.getNamespaceURI());
				representation.addAttribute("element", prefix + ':' + qName.getName());
			}
		}
	}

	/**
	 * Returns false for an empty list and true for a forced root or several parameters. For one
	 * parameter it returns true unless its mapping already names a global element, which can then
	 * be referenced without wrapping.
	 */
	private boolean isCustomElementRequired(List<BodyParameter> parameters, boolean forceRoot) throws WebServiceException {
		if (parameters.isEmpty()) {
			return false;
		} else {
			if (forceRoot || parameters.size() > 1) {
				return true;
			} else {
				return !parameters.get(0).getXsdMapping().endsWith(XsdObjectType.ELEMENT.suffix);
			}
		}
	}

	/**
	 * Example: "{a}/orders/{id}" becomes "orders/{id}" after the last "}/", then "orders" after
	 * the trailing "/{" part is cut, and the result then goes through
	 * ClassHelper.toValidClassName.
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
	 * A null URI returns null and the XML Schema namespace always maps to xsd. An unknown URI is
	 * stored with the next counter value, and since entries are never removed the generated
	 * prefixes do not repeat.
	 */
	private static String getPrefix(String nsUri, Map<String, String> nsUriPrefix) {
		if (nsUri == null) {
			return null;
		}

		if (NS_URI_XSD.equals(nsUri)) {
			return NS_PREFIX_XSD;
		}

		String prefix = nsUriPrefix.get(nsUri);
		if (prefix == null) {
			prefix = NS_PREFIX + (nsUriPrefix.size() + 1);
			nsUriPrefix.put(nsUri, prefix);
		}
		return prefix;
	}

	/**
	 * A service that is not a WebServiceParameterProvider yields an empty list, and lookup
	 * failures are wrapped with the service id.
	 */
	private List<QueryStringParameter> getQueryParameters(String serviceId) throws WebServiceException {
		try {
			RTXService service = rtx.getService(serviceId);
			if (service instanceof WebServiceParameterProvider) {
				return ((WebServiceParameterProvider) service).getQueryStringParameter();
			} else {
				return Collections.emptyList();
			}
		} catch (Throwable e) {
			throw new WebServiceException("Unable to compute query string parameters for service '" + serviceId + "'", e);
		}
	}

	/**
	 * Same lookup as getQueryParameters, returning body parameters; an empty list makes
	 * isCustomElementRequired false and addRepresentation a no-op.
	 */
	private List<BodyParameter> getBodyParameters(String serviceId) throws WebServiceException {
		try {
			RTXService service = rtx.getService(serviceId);
			if (service instanceof WebServiceParameterProvider) {
				return ((WebServiceParameterProvider) service).getBodyParameters();
			} else {
				return Collections.emptyList();
			}
		} catch (Throwable e) {
			throw new WebServiceException("Unable to compute body parameters for service '" + serviceId + "'", e);
		}
	}
}
