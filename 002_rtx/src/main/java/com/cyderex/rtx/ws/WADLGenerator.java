/*
 * Turns the runtime's web service, data service and user service models into one WADL XML
 * document. generate() works in two passes over a single dom4j document. The first pass fills the
 * grammars section with include elements for reused schemas, a wrapper schema for each operation
 * that needs one, an error schema, and schemas for data, file and user services when those models
 * are present. The second pass builds nested resource elements carrying methods, request
 * parameters and representations. Both passes share a namespace-to-prefix map, so each element
 * reference in a representation uses the same prefix as its grammar. Schema and base locations are
 * written as ${...} placeholder tokens built from the public key constants, not as concrete URLs.
 */
package com.cyderex.rtx.ws;

import com.google.common.collect.Maps;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.ws.WebServicesModel.PortModel;
import com.cyderex.rtx.ws.WebServicesModel.ResponseModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.ws.wadl.WadlConstants;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.mapping.XsdObjectType;
import com.cyderex.xsd.schema.AbstractXsdBuilder;
import com.cyderex.xsd.schema.XsdDocumentBuilder;
import com.cyderex.xsd.schema.XsdElementBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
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
 * Holds only the models read at construction. Each generate() call creates its own document,
 * prefix map and include set, so prefix numbering restarts on every call.
 */
public class WADLGenerator {

	/**
	 * These public key strings are written as ${KEY} tokens into the base attribute, import
	 * locations and include hrefs.
	 */
	public static final String XSD_RESOURCE_PATH = "XSD_CONTROLLER_PATH";
	public static final String BASE_URI = "BASE_URI";
	public static final String URI_EXT = "URI_EXT";
	public static final String SECURE_BASE_URI = "SECURE_BASE_URI";

	/**
	 * Stem for minted prefixes; getPrefix appends a counter to it, giving nsx2, nsx3 and so on.
	 */
	private static final String NS_PREFIX = "nsx";
	private static final String NS_PREFIX_XSD = "xsd";
	/**
	 * getPrefix always maps this namespace to the fixed "xsd" prefix without using a counter
	 * value.
	 */
	private static final String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Suffixes appended to a class name to form element names and to choose resource shapes, e.g.
	 * the logic class name "Car" plus "List" gives the element reference ds:CarList.
	 */
	private static final String LIST_OPERATION = "List";
	private static final String DETAILS_OPERATION = "Details";
	private static final String OBJECT_IDS_OPERATION = "Oids";
	private static final String CREATE_OR_UPDATE_OPERATION = "CreateOrUpdate";
	private static final String CREATE_OPERATION = "Create";
	/**
	 * The three request constants are also the keys of USER_SERVICES and USER_SERVICES_METHODS.
	 * The response constants only name response elements.
	 */
	private static final String USER_LOGIN_REQUEST = "LoginRequest";
	private static final String USER_LOGIN_RESPONSE = "LoginResponse";
	private static final String USER_REGISTRATION_REQUEST = "RegistrationRequest";
	private static final String USER_UPDATE_REQUEST = "UpdateRequest";
	private static final String USER_REGISTRATION_RESPONSE = "RegistrationResponse";
	private static final String USER_UPDATE_RESPONSE = "UpdateResponse";

	/**
	 * EnumSet iterates in the declaration order of Operation, which fixes the order of the method
	 * elements emitted under each data resource.
	 */
	private static final EnumSet<Operation> PERMISSIONS = EnumSet
			.noneOf(Operation.class);
	/**
	 * Every permission in PERMISSIONS has an entry here; the ClassModel overload of addMethod
	 * calls name() on the looked-up value.
	 */
	private static final EnumMap<Operation, Method> HTTP_METHODS = Maps
			.newEnumMap(Operation.class);
	/**
	 * Maps a user request kind to its resource path segment. The update path is the {userId}
	 * template, which matches the userId template parameter that addUserServicesMethod adds for
	 * PUT.
	 */
	private static final Map<String, String> USER_SERVICES = Maps
			.newHashMap();
	/**
	 * Gives the HTTP verb for each user request kind; the update request's PUT is what triggers
	 * the Authorization and userId parameters.
	 */
	private static final Map<String, Method> USER_SERVICES_METHODS = Maps
			.newHashMap();

	static {
		PERMISSIONS.add(Operation.CREATE);
		PERMISSIONS.add(Operation.READ);
		PERMISSIONS.add(Operation.UPDATE);
		PERMISSIONS.add(Operation.DELETE);

		HTTP_METHODS.put(Operation.CREATE, Method.POST);
		HTTP_METHODS.put(Operation.READ, Method.GET);
		HTTP_METHODS.put(Operation.UPDATE, Method.PUT);
		HTTP_METHODS.put(Operation.DELETE, Method.DELETE);

		USER_SERVICES.put(USER_LOGIN_REQUEST, "login");
		USER_SERVICES.put(USER_REGISTRATION_REQUEST, "register");
		USER_SERVICES.put(USER_UPDATE_REQUEST, "{userId}");

		USER_SERVICES_METHODS.put(USER_LOGIN_REQUEST, Method.POST);
		USER_SERVICES_METHODS.put(USER_REGISTRATION_REQUEST, Method.POST);
		USER_SERVICES_METHODS.put(USER_UPDATE_REQUEST, Method.PUT);
	}

	private final RTXManager rtx;
	/**
	 * Must be non-null: generate() iterates its ports in both passes.
	 */
	private final WebServicesModel wsModel;
	/**
	 * May be null; a null value removes the data and file services from both the grammars and the
	 * resources.
	 */
	private final DataServicesModel dsModel;
	/**
	 * May be null; a null value removes the user services section entirely.
	 */
	private final UserServicesModel usModel;
	private final DomainModel dm;

	/**
	 * Looks up the service models and the domain model once; an RTXException from these lookups
	 * propagates to the caller. Later lookups of services by id go through rtx on each call.
	 */
	public WADLGenerator(List<OperationModel> operations, RTXManager rtx)
			throws RTXException {
		this.rtx = rtx;
		WSService wsService = WSService.get(rtx);
		wsModel = wsService.getWebServicesModel();
		dsModel = wsService.getDataServicesModel();
		usModel = wsService.getUserServicesModel();
		dm = rtx.getModelService().getDomainModel();
	}

	public Document generate() throws WebServiceException {
		Document doc = XMLUtils.newDocument();

		// Element creation order matters only for output layout. Grammars come first, and
		// resources are appended after them under the application root.
		Element application = doc.addElement(WadlConstants.APPLICATION_QNAME);
		Element grammars = application.addElement(WadlConstants.GRAMMARS_QNAME);
		application.addNamespace(NS_PREFIX_XSD, NS_URI_XSD);
		application.addNamespace(NS_PREFIX_XSD, NS_URI_XSD);
		application.addNamespace("xsi",
				"http://www.w3.org/2001/XMLSchema-instance");
		Element resources = application
				.addElement(WadlConstants.RESOURCES_QNAME);
		// The base is left as the ${BASE_URI} token, so every resource path below is relative to
		// whatever that token becomes.
		resources.addAttribute("base", "${" + BASE_URI + "}");

		// Keys are looked up as namespace URIs by getPrefix. This seeded entry makes the map start
		// at size one, so the first prefix getPrefix mints is nsx2.
		Map<String, String> nsUriPrefixes = new HashMap<String, String>();
		nsUriPrefixes.put("err", "urn:error");
		// Holds the source URIs already emitted as include elements, so a schema shared by several
		// parameters or operations is included only once.
		Set<String> xsdResources = new HashSet<String>();
		// ws
		for (PortModel portModel : wsModel.getPorts()) {
			for (OperationModel operationModel : portModel.getOperations()) {
				// Only REST-aware operations add grammars; the same filter is applied when
				// resources are built, so the grammars and methods stay in step.
				if (operationModel.isRestAware) {
					configureGrammars(operationModel, grammars, nsUriPrefixes,
							xsdResources);
				}
			}
		}
		// error
		addErrorSchema(grammars);
		
		// ds and us
		if (dsModel != null || usModel != null) {
			// The file upload schema is tied to data services because the files resource is only
			// emitted under the same condition. The error schema was already added unconditionally
			// just above this block.
			if (dsModel != null){
				// ds
				addDataServicesSchema(grammars, nsUriPrefixes, xsdResources);
				
				// fl
				addFileUploadSchema(grammars, nsUriPrefixes, xsdResources);
			}
			if (usModel != null){
				// us
				addUserServicesSchema(grammars, nsUriPrefixes, xsdResources);
			}
		}

		// Second pass over the ports. It runs after all grammars exist, so the prefixes registered
		// (and declared on the root by createSchema) are reused by the representation references
		// built here.
		for (PortModel portModel : wsModel.getPorts()) {
			// The lookup matches by local name, which ignores the WADL namespace. Ports that share
			// a serviceViewName are grouped under one resource element, and the id of the first
			// such port is kept.
			Element serviceViewResource = (Element) resources
					.selectSingleNode("*[local-name()='resource']"
							+ "[@path='" + portModel.serviceViewName + "']");
			if (serviceViewResource == null) {
				serviceViewResource = resources
						.addElement(WadlConstants.RESOURCE_QNAME);
				serviceViewResource
						.addAttribute("id", portModel.serviceViewId);
				serviceViewResource.addAttribute("path",
						portModel.serviceViewName);
			}

			Element portResource = serviceViewResource
					.addElement(WadlConstants.RESOURCE_QNAME);
			// A fresh port resource is always added, even when an earlier port used the same name,
			// so two ports with equal names under one view yield sibling resources.
			portResource.addAttribute("id", portModel.id);
			portResource.addAttribute("path", portModel.name);

			for (OperationModel operationModel : portModel.getOperations()) {
				if (operationModel.isRestAware) {
					addResource(operationModel, portResource, nsUriPrefixes);
				}
			}
			// Removes a port with no REST-aware operations, then removes its view if nothing else
			// remains. A later port with the same view name will then create the view again.
			if (portResource.elements().isEmpty()) {
				portResource.detach();
			}
			if (serviceViewResource.elements().isEmpty()) {
				serviceViewResource.detach();
			}
		}

		if (this.dsModel != null) {
			Element dataServicesResource = resources
					.addElement(WadlConstants.RESOURCE_QNAME);
			dataServicesResource.addAttribute("id", "data");
			dataServicesResource.addAttribute("path", "data");
			// For a class "Car" with READ allowed, the List and Oids calls both add GET methods to
			// resource "Car". The Details call adds a GET to "Car/{objectId}".
			for (ClassModel classModel : dm.getClassModels()) {
				for (Operation permission : PERMISSIONS) {
					if (dsModel.isOperationAllowedForAnyRole(classModel,
							permission)) {
						if (Operation.READ == permission) {
							addDataServicesResource(classModel, permission,
									dataServicesResource, nsUriPrefixes,
									LIST_OPERATION);
							addDataServicesResource(classModel, permission,
									dataServicesResource, nsUriPrefixes,
									OBJECT_IDS_OPERATION);
							addDataServicesResource(classModel, permission,
									dataServicesResource, nsUriPrefixes,
									DETAILS_OPERATION);
						} else if (Operation.CREATE == permission) {
							// CREATE targets the collection path "Car" with POST.
							addDataServicesResource(classModel, permission,
									dataServicesResource, nsUriPrefixes,
									CREATE_OPERATION);
						} else {
							// An empty result type gives UPDATE (PUT) and DELETE the path
							// "Car/{objectId}", both on the same resource element.
							addDataServicesResource(classModel, permission,
									dataServicesResource, nsUriPrefixes, "");
						}
					}
				}
			}
			// The files resource is emitted only when at least one class exposes a data operation;
			// otherwise the empty data resource is dropped.
			if (dataServicesResource.elements().isEmpty()) {
				dataServicesResource.detach();
			} else {
				Element fileServicesResource = resources
						.addElement(WadlConstants.RESOURCE_QNAME);
				fileServicesResource.addAttribute("id", "files");
				fileServicesResource.addAttribute("path", "files");
				addFilesDownloadResource(fileServicesResource, nsUriPrefixes);
				addFilesUploadResource(fileServicesResource, nsUriPrefixes);
			}
		}

		if (this.usModel != null) {
			Element userServicesResource = resources
					.addElement(WadlConstants.RESOURCE_QNAME);
			userServicesResource.addAttribute("id", "users");
			userServicesResource.addAttribute("path", "users");
			// The same user class backs all three user operations; each enabled flag adds one
			// resource with one method.
			ClassModel userClassModel = this.usModel.getUserClass();
			if (this.usModel.isLoginAllowed()) {
				addUserServicesResource(userClassModel, userServicesResource,
						nsUriPrefixes, USER_LOGIN_REQUEST);
			}
			if (this.usModel.isRegistrationAllowed()) {
				addUserServicesResource(userClassModel, userServicesResource,
						nsUriPrefixes, USER_REGISTRATION_REQUEST);
			}
			if (this.usModel.isUpdateAllowed()) {
				addUserServicesResource(userClassModel, userServicesResource,
						nsUriPrefixes, USER_UPDATE_REQUEST);
			}
			if (userServicesResource.elements().isEmpty()) {
				userServicesResource.detach();
			}
		}

		return doc;
	}

	/**
	 * Builds a single schema in urn:userservices. For each enabled operation it declares a request
	 * element and a response element, and each element's type is imported from its own
	 * per-operation schema location. The "us" prefix is declared on the WADL root so that the
	 * us:... element references in the user methods resolve.
	 */
	private void addUserServicesSchema(Element grammars,
			Map<String, String> nsUriPrefixes, Set<String> xsdResources)
			throws WebServiceException {
		try {
			grammars.getDocument().getRootElement()
					.addNamespace("us", "urn:userservices");
			XsdDocumentBuilder parentXsdDocBuilder = new XsdDocumentBuilder(
					"us", "urn:userservices");
			grammars.addComment("User Services");
			QName elementQName;
			String nsUri;
			String prefix;
			XsdDocumentBuilder xsdDocBuilder;

			ClassModel userClassModel = this.usModel.getUserClass();
			// The namespace URI taken from this QName is the value registered with getPrefix; the
			// per-element imports are computed inside addUserServicesXsdElement.
			elementQName = QName.get(userClassModel.getLogicClassName(),
					"urn:" + userClassModel.getId(), "");
			nsUri = elementQName.getNamespaceURI();
			prefix = getPrefix(nsUri, nsUriPrefixes);
			if (this.usModel.isLoginAllowed()) {
				xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
				addUserServicesXsdElement(userClassModel, USER_LOGIN_REQUEST,
						parentXsdDocBuilder, xsdDocBuilder);
				xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
				addUserServicesXsdElement(userClassModel, USER_LOGIN_RESPONSE,
						parentXsdDocBuilder, xsdDocBuilder);
			}
			if (this.usModel.isRegistrationAllowed()) {
				xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
				addUserServicesXsdElement(userClassModel,
						USER_REGISTRATION_REQUEST, parentXsdDocBuilder,
						xsdDocBuilder);
				xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
				addUserServicesXsdElement(userClassModel,
						USER_REGISTRATION_RESPONSE, parentXsdDocBuilder,
						xsdDocBuilder);
			}
			if (this.usModel.isUpdateAllowed()) {
				xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
				addUserServicesXsdElement(userClassModel, USER_UPDATE_REQUEST,
						parentXsdDocBuilder, xsdDocBuilder);
				xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
				addUserServicesXsdElement(userClassModel, USER_UPDATE_RESPONSE,
						parentXsdDocBuilder, xsdDocBuilder);
			}

			// The built root is detached because dom4j refuses to add a node that still has a
			// parent in another document.
			Element userServicesSchema = (Element) parentXsdDocBuilder.build()
					.getRootElement().detach();
			grammars.add(userServicesSchema);
		} catch (Exception e) {
			throw new WebServiceException(
					"Unable to compute user services schema", e);
		}
	}

	/**
	 * Decides, for one operation, whether its request and response bodies can reuse existing
	 * schemas through include elements or need a generated wrapper schema. Query string parameters
	 * always go through includes.
	 */
	private void configureGrammars(OperationModel operationModel,
			Element grammars, Map<String, String> nsUriPrefixes,
			Set<String> xsdResources) throws WebServiceException {
		List<BodyParameter> bodyParameters = getBodyParameters(operationModel.id);

		// request
		if (Method.PUT == operationModel.requestMethod
				|| Method.POST == operationModel.requestMethod) {
			// XML bodies always get a wrapper root element, even for a single parameter; JSON
			// bodies get one only when isCustomElementRequired says so.
			boolean forceRoot = operationModel.requestContentType.isXml();
			if (!isCustomElementRequired(bodyParameters, forceRoot)) {
				for (BodyParameter parameter : bodyParameters) {
					addInclude(parameter, grammars, xsdResources);
				}
			} else {
				// The wrapper's namespace falls back to "urn:" plus the operation id when the
				// operation has no namespace URI. addMethod builds the same QName, so the
				// representation prefix matches this schema.
				QName elementQName = QName.get(
						normalizeName(operationModel.name),
						"",
						StringUtils.defaultIfEmpty(
								operationModel.namespaceUri,
								"urn:" + operationModel.id));
				createSchema(operationModel.id, elementQName, bodyParameters,
						grammars, nsUriPrefixes, forceRoot);
			}
		}
		// query string
		for (QueryStringParameter parameter : getQueryParameters(operationModel.id)) {
			addInclude(parameter, grammars, xsdResources);
		}

		// responses
		List<ResponseModel> responses = new ArrayList<ResponseModel>();
		// Error responses go through the same schema logic as normal responses, although addMethod
		// always references err:Error for them.
		responses.addAll(operationModel.responses);
		responses.addAll(operationModel.errorResponses);
		for (ResponseModel responseModel : responses) {
			boolean forceRoot = responseModel.contentType.isXml();
			bodyParameters = getBodyParameters(responseModel.id);
			if (isCustomElementRequired(bodyParameters, forceRoot)) {
				QName elementQName = QName.get(
						normalizeName(responseModel.name),
						"",
						StringUtils.defaultIfEmpty(responseModel.namespaceUri,
								"urn:" + responseModel.id));
				createSchema(responseModel.id, elementQName, bodyParameters,
						grammars, nsUriPrefixes, forceRoot);
			} else {
				for (BodyParameter parameter : bodyParameters) {
					addInclude(parameter, grammars, xsdResources);
				}
			}
		}
	}

	/**
	 * Builds one standalone schema in elementQName's namespace and appends it under grammars. The
	 * prefix is registered in the shared map and also declared on the WADL root, so representation
	 * references to it resolve.
	 */
	private void createSchema(String id, QName elementQName,
			List<BodyParameter> parameters, Element grammars,
			Map<String, String> nsUriPrefixes, boolean forceRoot)
			throws WebServiceException {
		try {
			String nsUri = elementQName.getNamespaceURI();
			String prefix = getPrefix(nsUri, nsUriPrefixes);
			grammars.getDocument().getRootElement().addNamespace(prefix, nsUri);
			XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder(prefix,
					nsUri);
			// With forceRoot or two or more parameters, the parameters become a sequence inside a
			// complex type of a wrapper element. For example, JSON parameters a and b give a
			// wrapper element holding the sequence a, b.
			if (forceRoot || parameters.size() > 1) {
				XsdElementBuilder elementBuilder = xsdDocBuilder
						.add(XsdObjectType.ELEMENT);
				elementBuilder.setName(elementQName.getName());
				XsdElementBuilder complexElement = elementBuilder
						.add(XsdObjectType.COMPLEX_TYPE);
				XsdElementBuilder sequenceElement = complexElement
						.add(XsdObjectType.SEQUENCE);
				for (BodyParameter parameter : parameters) {
					addXsdElement(parameter, sequenceElement, xsdDocBuilder);
				}
			} else {
				// Otherwise exactly one parameter exists, since callers only reach here when
				// isCustomElementRequired returned true. It becomes a top-level element of the
				// schema without a wrapper.
				addXsdElement(parameters.get(0), xsdDocBuilder, xsdDocBuilder);
			}
			// The comment labels the schema in the output with its element name and model id, so
			// each generated schema can be traced back to its source model.
			grammars.addComment(elementQName.getName() + " [id:" + id + "]");
			grammars.add((Element) xsdDocBuilder.build().getRootElement()
					.detach());
		} catch (Exception e) {
			throw new WebServiceException("Unable to compute schema for "
					+ elementQName.getName() + "[id:" + id + "] parameters", e);
		}
	}

	/**
	 * Emits the shared error schema: an element Error whose sequence holds a string Cause and an
	 * anyType Detail. Every error response method references it as err:Error, which is why
	 * generate() adds it unconditionally.
	 */
	private void addErrorSchema(Element grammars) throws WebServiceException {
		try {
			grammars.getDocument().getRootElement()
					.addNamespace("err", "urn:error");
			XsdDocumentBuilder xsdDocBuilder = new XsdDocumentBuilder("err",
					"urn:error");
			XsdElementBuilder elementBuilder = xsdDocBuilder
					.add(XsdObjectType.ELEMENT);
			elementBuilder.setName("Error");
			elementBuilder = elementBuilder
					.add(XsdObjectType.COMPLEX_TYPE);
			XsdElementBuilder sequenceBuilder = elementBuilder
					.add(XsdObjectType.SEQUENCE);
			elementBuilder = sequenceBuilder
					.add(XsdObjectType.ELEMENT);
			elementBuilder.setName("Cause");
			elementBuilder.setType(XsdBaseType.STRING);
			elementBuilder = sequenceBuilder
					.add(XsdObjectType.ELEMENT);
			elementBuilder.setName("Detail");
			elementBuilder.setType(XsdBaseType.ANYTYPE);

			grammars.addComment("Error Response");
			grammars.add((Element) xsdDocBuilder.build().getRootElement()
					.detach());
		} catch (Exception e) {
			throw new WebServiceException("Unable to compute error schema", e);
		}
	}

	/**
	 * Builds one schema in urn:dataservices that declares, for each class, elements typed from
	 * that class's imported schema. Classes with READ get Details, List and Oids elements. Classes
	 * with CREATE or UPDATE get the bare element and a CreateOrUpdate element.
	 */
	private void addDataServicesSchema(Element grammars,
			Map<String, String> nsUriPrefixes, Set<String> xsdResources)
			throws WebServiceException {
		try {
			grammars.getDocument().getRootElement()
					.addNamespace("ds", "urn:dataservices");
			XsdDocumentBuilder parentXsdDocBuilder = new XsdDocumentBuilder(
					"ds", "urn:dataservices");
			grammars.addComment("Data Services");
			for (ClassModel classModel : dm.getClassModels()) {
				QName elementQName = null;
				XsdDocumentBuilder xsdDocBuilder = null;
				String nsUri = null;
				String prefix = null;

				// The URI from this QName is registered in the shared prefix map, so its number is
				// reserved before the resource pass runs.
				elementQName = QName.get(classModel.getLogicClassName(),
						"urn:" + classModel.getId(), "");
				nsUri = elementQName.getNamespaceURI();
				prefix = getPrefix(nsUri, nsUriPrefixes);
				xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
				if (this.dsModel.isOperationAllowedForAnyRole(classModel,
						Operation.READ)) {
					addDataServicesXsdElement(classModel, DETAILS_OPERATION,
							parentXsdDocBuilder, xsdDocBuilder);
					addDataServicesXsdElement(classModel, LIST_OPERATION,
							parentXsdDocBuilder, xsdDocBuilder);
					addDataServicesXsdElement(classModel, OBJECT_IDS_OPERATION,
							parentXsdDocBuilder, xsdDocBuilder);
				}
				if (this.dsModel.isOperationAllowedForAnyRole(classModel,
						Operation.CREATE)
						|| this.dsModel.isOperationAllowedForAnyRole(
								classModel, Operation.UPDATE)) {
					addDataServicesXsdElement(classModel, "",
							parentXsdDocBuilder, xsdDocBuilder);
					addDataServicesXsdElement(classModel,
							CREATE_OR_UPDATE_OPERATION, parentXsdDocBuilder,
							xsdDocBuilder);
				}
			}
			Element dataServicesSchema = (Element) parentXsdDocBuilder.build()
					.getRootElement().detach();
			grammars.add(dataServicesSchema);
		} catch (Exception e) {
			throw new WebServiceException(
					"Unable to compute data services schema", e);
		}
	}
	
	/**
	 * Declares the single FilesUploadResponse element in urn:fileservices, which the upload
	 * method's response references as fl:FilesUploadResponse.
	 */
	private void addFileUploadSchema(Element grammars,
			Map<String, String> nsUriPrefixes, Set<String> xsdResources)
			throws WebServiceException {
		try {
			grammars.getDocument().getRootElement()
					.addNamespace("fl", "urn:fileservices");
			XsdDocumentBuilder parentXsdDocBuilder = new XsdDocumentBuilder(
					"fl", "urn:fileservices");
			grammars.addComment("File Services");
			QName elementQName = null;
			XsdDocumentBuilder xsdDocBuilder = null;
			String nsUri = null;
			String prefix = null;

			elementQName = QName.get("FilesUploadRequest", "urn:filesupload", "");
			nsUri = elementQName.getNamespaceURI();
			prefix = getPrefix(nsUri, nsUriPrefixes);
			xsdDocBuilder = new XsdDocumentBuilder(prefix, nsUri);
			addFileServicesXsdElement(parentXsdDocBuilder, xsdDocBuilder);
			
			Element fileServicesSchema = (Element) parentXsdDocBuilder.build()
					.getRootElement().detach();
			grammars.add(fileServicesSchema);
		} catch (Exception e) {
			throw new WebServiceException(
					"Unable to compute data services schema", e);
		}
	}

	/**
	 * Adds one schema element for a body parameter under parentBuilder, which is either the schema
	 * root or a wrapper sequence. An xsdMapping that ends with the element suffix becomes a ref,
	 * which takes its name from the target. Any other mapping becomes a named element with a type.
	 */
	private XsdElementBuilder addXsdElement(BodyParameter parameter,
			AbstractXsdBuilder parentBuilder, XsdDocumentBuilder xsdDocBuilder)
			throws WebServiceException {
		XsdElementBuilder elementBuilder = parentBuilder
				.add(XsdObjectType.ELEMENT);

		String xsdMapping = parameter.getXsdMapping();
		javax.xml.namespace.QName qname = XsdMapping.getQName(xsdMapping);
		boolean isElementRef = xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix);
		if (!isElementRef) {
			elementBuilder.setName(parameter.getName());
		}
		// Without a provider, an unprefixed mapping type is treated as a built-in XSD type, for
		// example xsd:string. With a provider, the prefix comes from the import that addImport
		// registers on the document.
		String targetNsPrefix = StringUtils.defaultIfEmpty(qname.getPrefix(),
				NS_PREFIX_XSD);
		if (parameter.getXsdProvider() != null) {
			targetNsPrefix = xsdDocBuilder.addImport(qname.getNamespaceURI(),
					computeLocation(parameter.getXsdProvider(),
							parameter.getXsdMapping()));
		}
		if (isElementRef) {
			elementBuilder.setRef(targetNsPrefix + ":" + qname.getLocalPart());
		} else {
			elementBuilder
					.setType(targetNsPrefix + ":" + qname.getLocalPart());
		}
		// Cardinality is copied as-is from the parameter's min and max values.
		elementBuilder.setCardinality(parameter.getMinCard(),
				parameter.getMaxCard());
		return elementBuilder;
	}

	/**
	 * Builds a Clark-style mapping "{urn:<id>}<SimpleName><resultType>" plus the element suffix.
	 * For id c1, simple name Car and resultType List, it declares element CarList with type
	 * <prefix>:CarList, imported from ${BASE_URI}/${XSD_CONTROLLER_PATH}c1.
	 */
	private XsdElementBuilder addDataServicesXsdElement(
			ClassModel classModel, String resultType,
			XsdDocumentBuilder parentBuilder, XsdDocumentBuilder xsdDocBuilder)
			throws WebServiceException {
		XsdElementBuilder elementBuilder = parentBuilder
				.add(XsdObjectType.ELEMENT);

		String xsdMapping = "{urn:" + classModel.getId() + "}"
				+ classModel.getBeanClass().getSimpleName() + resultType
				+ XsdObjectType.ELEMENT.suffix;
		javax.xml.namespace.QName qname = XsdMapping.getQName(xsdMapping);
		elementBuilder.setName(classModel.getBeanClass().getSimpleName()
				+ resultType);
		String targetNsPrefix = StringUtils.defaultIfEmpty(qname.getPrefix(),
				"ds");
		elementBuilder.setCardinality(1, 1);
		// The location ignores resultType, so every element of one class imports the same class
		// schema. The prefix actually used is the one addImport returns.
		targetNsPrefix = parentBuilder.addImport(qname.getNamespaceURI(),
				computeLocation(classModel, ""));
		elementBuilder
				.setType(targetNsPrefix + ":" + qname.getLocalPart());
		return elementBuilder;
	}
	
	/**
	 * Same pattern as the data services element, with a fixed urn:filesupload namespace and a
	 * fixed filesupload location.
	 */
	private XsdElementBuilder addFileServicesXsdElement(
			XsdDocumentBuilder parentBuilder, XsdDocumentBuilder xsdDocBuilder)
			throws WebServiceException {
		XsdElementBuilder elementBuilder = parentBuilder
				.add(XsdObjectType.ELEMENT);

		String xsdMapping = "{urn:filesupload}" + "FilesUploadResponse"
				+ XsdObjectType.ELEMENT.suffix;
		javax.xml.namespace.QName qname = XsdMapping.getQName(xsdMapping);
		elementBuilder.setName("FilesUploadResponse");
		String targetNsPrefix = StringUtils.defaultIfEmpty(qname.getPrefix(),
				"fl");
		elementBuilder.setCardinality(1, 1);
		targetNsPrefix = parentBuilder.addImport(qname.getNamespaceURI(),
				computeFilesUploadElementLocation());
		elementBuilder
				.setType(targetNsPrefix + ":" + qname.getLocalPart());
		return elementBuilder;
	}

	/**
	 * Unlike the data services elements, the resultType is folded into both the namespace and the
	 * location. Id u1 with LoginRequest imports namespace urn:u1LoginRequest from
	 * ${BASE_URI}/${XSD_CONTROLLER_PATH}u1LoginRequest, so each request and response type has its
	 * own schema.
	 */
	private XsdElementBuilder addUserServicesXsdElement(ClassModel classModel,
			String resultType, XsdDocumentBuilder parentBuilder,
			XsdDocumentBuilder xsdDocBuilder) throws WebServiceException {
		XsdElementBuilder elementBuilder = parentBuilder
				.add(XsdObjectType.ELEMENT);

		String xsdMapping = "{urn:" + classModel.getId() + resultType + "}"
				+ classModel.getBeanClass().getSimpleName() + resultType
				+ XsdObjectType.ELEMENT.suffix;
		javax.xml.namespace.QName qname = XsdMapping.getQName(xsdMapping);
		elementBuilder.setName(classModel.getBeanClass().getSimpleName()
				+ resultType);
		String targetNsPrefix = StringUtils.defaultIfEmpty(qname.getPrefix(),
				"us");
		elementBuilder.setCardinality(1, 1);
		targetNsPrefix = parentBuilder.addImport(qname.getNamespaceURI(),
				computeLocation(classModel, resultType));
		elementBuilder
				.setType(targetNsPrefix + ":" + qname.getLocalPart());
		return elementBuilder;
	}

	/**
	 * A source URI without "://" is treated as relative. "schemas/car.xsd" becomes
	 * ${BASE_URI}/${XSD_CONTROLLER_PATH}car.xsd, while absolute URIs pass through unchanged. Every
	 * failure, including a Throwable from the provider, is wrapped.
	 */
	private String computeLocation(XsdProvider xsdProvider, String xsdMapping)
			throws WebServiceException {
		try {
			XmlSchema xmlSchema = xsdProvider.getXmlSchema(xsdMapping);
			String schemaLocation = xmlSchema.getSourceURI();
			
			if (schemaLocation.indexOf("://") == -1) {
				schemaLocation = "${" + BASE_URI + "}/${" + XSD_RESOURCE_PATH
						+ "}"
						+ StringUtils.removeStart(schemaLocation, "schemas/");
			}
			return schemaLocation;
		} catch (Throwable e) {
			throw new WebServiceException(
					"Unable to compute XSD location for " + xsdMapping, e);
		}
	}

	/**
	 * The result is just the id followed by the resultType under the placeholder tokens, e.g. id
	 * c1 and an empty resultType give ...${XSD_CONTROLLER_PATH}c1.
	 */
	private String computeLocation(ClassModel classModel, String resultType)
			throws WebServiceException {
		try {
			return "${" + BASE_URI + "}/${" + XSD_RESOURCE_PATH + "}"
					+ classModel.getId() + resultType;
		} catch (Throwable e) {
			throw new WebServiceException(
					"Unable to compute XSD location for " + classModel, e);
		}
	}
	
	private String computeFilesUploadElementLocation() throws WebServiceException {
		return "${" + BASE_URI + "}/${" + XSD_RESOURCE_PATH + "}"
				+ "filesupload";
	}

	/**
	 * Emits at most one include per schema source URI across the whole document. It does nothing
	 * when the parameter has no provider or the provider returns no schema.
	 */
	private void addInclude(QueryStringParameter parameter, Element grammars,
			Set<String> xsdResources) throws WebServiceException {
		try {
			XsdProvider xsdProvider = parameter.getXsdProvider();
			if (xsdProvider != null) {
				XmlSchema xmlSchema = xsdProvider.getXmlSchema(parameter
						.getXsdMapping());
				if (xmlSchema != null
						&& !xsdResources.contains(xmlSchema.getSourceURI())) {
					xsdResources.add(xmlSchema.getSourceURI());
					String schemaLocation = xmlSchema.getSourceURI();
					// Relative include hrefs get only the ${XSD_CONTROLLER_PATH} token, not the
					// ${BASE_URI} prefix used by import locations. For example, "schemas/a.xsd"
					// becomes ${XSD_CONTROLLER_PATH}a.xsd.
					if (schemaLocation.indexOf("://") == -1) {
						schemaLocation = "${" + XSD_RESOURCE_PATH + "}"
								+ StringUtils.removeStart(schemaLocation, "schemas/");
					}
					Element include = grammars
							.addElement(WadlConstants.INCLUDE_QNAME);
					include.addAttribute("href", schemaLocation);
				}
			}
		} catch (Exception e) {
			throw new WebServiceException(
					"Unable to compute included XML schema for parameter '"
							+ parameter + "'", e);
		}
	}

	/**
	 * Same logic as the query parameter overload, applied to body parameters; both share the
	 * xsdResources set, so they never include the same source twice.
	 */
	private void addInclude(BodyParameter parameter, Element grammars,
			Set<String> xsdResources) throws WebServiceException {
		try {
			XsdProvider xsdProvider = parameter.getXsdProvider();
			if (xsdProvider != null) {
				XmlSchema xmlSchema = xsdProvider.getXmlSchema(parameter
						.getXsdMapping());
				if (xmlSchema != null
						&& !xsdResources.contains(xmlSchema.getSourceURI())) {
					xsdResources.add(xmlSchema.getSourceURI());
					String schemaLocation = xmlSchema.getSourceURI();
					if (schemaLocation.indexOf("://") == -1) {
						schemaLocation = "${" + XSD_RESOURCE_PATH + "}"
								+ StringUtils.removeStart(schemaLocation, "schemas/");
					}
					Element include = grammars
							.addElement(WadlConstants.INCLUDE_QNAME);
					include.addAttribute("href", schemaLocation);
				}
			}
		} catch (Exception e) {
			throw new WebServiceException(
					"Unable to compute included XML schema for parameter '"
							+ parameter + "'", e);
		}
	}

	/**
	 * Operations whose names match share one resource element under the port and become separate
	 * method elements; the id comes from the first such operation.
	 */
	private void addResource(OperationModel operationModel,
			Element parentResource, Map<String, String> nsUriPrefixes)
			throws WebServiceException {
		Element operationResource = (Element) parentResource
				.selectSingleNode("*[local-name()='resource']" + "[@path='"
						+ operationModel.name + "']");
		if (operationResource == null) {
			operationResource = parentResource
					.addElement(WadlConstants.RESOURCE_QNAME);
			operationResource.addAttribute("id", operationModel.id);
			operationResource.addAttribute("path", operationModel.name);
		}
		addMethod(operationModel, operationResource, nsUriPrefixes);
	}

	/**
	 * Blank and Details result types address a single object, so the path gains "/{objectId}";
	 * List, Oids and Create use the bare class path. The XPath lookup lets several calls share a
	 * resource.
	 */
	private void addDataServicesResource(ClassModel classModel,
			Operation permission, Element parentResource,
			Map<String, String> nsUriPrefixes, String resultType)
			throws WebServiceException {
		String parameterSuffix = StringUtils.isBlank(resultType)
				|| DETAILS_OPERATION.equals(resultType) ? "/{objectId}" : "";
		Element classModelResource = (Element) parentResource
				.selectSingleNode("*[local-name()='resource']" + "[@path='"
						+ classModel.getLogicClassName() + parameterSuffix
						+ "']");
		if (classModelResource == null) {
			classModelResource = parentResource
					.addElement(WadlConstants.RESOURCE_QNAME);
			classModelResource.addAttribute("id", classModel.getId());
			classModelResource.addAttribute("path",
					classModel.getLogicClassName() + parameterSuffix);
		}
		addMethod(classModel, permission, classModelResource, nsUriPrefixes,
				resultType);
	}

	/**
	 * Fixed download endpoint: a GET on download/{fileId} that needs Authorization and returns
	 * octet-stream with status 200.
	 */
	private void addFilesDownloadResource(Element parentResource,
			Map<String, String> nsUriPrefixes) throws WebServiceException {
		Element filesDownloadResource = parentResource
				.addElement(WadlConstants.RESOURCE_QNAME);
		filesDownloadResource.addAttribute("id", "filesdownload");
		filesDownloadResource.addAttribute("path", "download/{fileId}");
		addFilesDownloadMethod(filesDownloadResource, nsUriPrefixes);
	}
	
	/**
	 * Fixed upload endpoint: a POST on upload/{fileId} with a name query parameter and an
	 * octet-stream body. It answers with JSON typed by the fl:FilesUploadResponse element.
	 */
	private void addFilesUploadResource(Element parentResource,
			Map<String, String> nsUriPrefixes) throws WebServiceException {
		Element filesDownloadResource = parentResource
				.addElement(WadlConstants.RESOURCE_QNAME);
		filesDownloadResource.addAttribute("id", "filesupload");
		filesDownloadResource.addAttribute("path", "upload/{fileId}");
		addFilesUploadMethod(filesDownloadResource, nsUriPrefixes);
	}

	private void addFilesDownloadMethod(Element filesDownloadResource,
			Map<String, String> nsUriPrefixes) {
		Element method = filesDownloadResource
				.addElement(WadlConstants.METHOD_QNAME);
		Method httpMethod = Method.GET;
		method.addAttribute("name", httpMethod.name());

		Element request = method.addElement(WadlConstants.REQUEST_QNAME);
		request.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "Authorization")
				.addAttribute("style", ParameterStyle.HEADER.getValue());
		request.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "fileId")
				.addAttribute("style", ParameterStyle.TEMPLATE.getValue());

		Element filesDownloadResponse = method
				.addElement(WadlConstants.RESPONSE_QNAME);
		filesDownloadResponse.addAttribute("status", "200");
		filesDownloadResponse.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "Content-Type")
				.addAttribute("style", ParameterStyle.HEADER.getValue());
		Element representation = filesDownloadResponse
				.addElement(WadlConstants.REPRESENTATION_QNAME);
		representation.addAttribute("mediaType",
				ContentType.OCTET_STREAM.mediaType);
	}
	
	private void addFilesUploadMethod(Element filesDownloadResource,
			Map<String, String> nsUriPrefixes) {
		Element method = filesDownloadResource
				.addElement(WadlConstants.METHOD_QNAME);
		Method httpMethod = Method.POST;
		method.addAttribute("name", httpMethod.name());

		Element request = method.addElement(WadlConstants.REQUEST_QNAME);
		request.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "Authorization")
				.addAttribute("style", ParameterStyle.HEADER.getValue());
		request.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "fileId")
				.addAttribute("style", ParameterStyle.TEMPLATE.getValue());
		request.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "name")
				.addAttribute("style", ParameterStyle.QUERY.getValue());
		Element requestRepresentation = request.addElement(WadlConstants.REPRESENTATION_QNAME);
		requestRepresentation.addAttribute("mediaType",
				ContentType.OCTET_STREAM.mediaType);

		Element filesUploadResponse = method
				.addElement(WadlConstants.RESPONSE_QNAME);
		filesUploadResponse.addAttribute("status", "200");
		filesUploadResponse.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "Content-Type")
				.addAttribute("style", ParameterStyle.HEADER.getValue());
		Element responseRepresentation = filesUploadResponse
				.addElement(WadlConstants.REPRESENTATION_QNAME);
		responseRepresentation.addAttribute("mediaType",
				ContentType.JSON.mediaType);
		responseRepresentation.addAttribute("element",
				"fl:FilesUploadResponse");
	}

	/**
	 * The resultType is always one of the three request keys passed by generate(), so the path
	 * lookup yields login, register or {userId}.
	 */
	private void addUserServicesResource(ClassModel userClassModel,
			Element parentResource, Map<String, String> nsUriPrefixes,
			String resultType) throws WebServiceException {
		Element userServiceResource = parentResource
				.addElement(WadlConstants.RESOURCE_QNAME);
		String operation = USER_SERVICES.get(resultType);
		userServiceResource.addAttribute("id", operation);
		userServiceResource.addAttribute("path", operation);
		addUserServicesMethod(userClassModel, userServiceResource,
				nsUriPrefixes, resultType);
	}

	/**
	 * Only the PUT update requires Authorization and the userId template; login and register send
	 * just Content-Type. The request element is us:<LogicClassName><resultType>, e.g.
	 * us:UserLoginRequest.
	 */
	private void addUserServicesMethod(ClassModel userClassModel,
			Element operationResource, Map<String, String> nsUriPrefixes,
			String resultType) throws WebServiceException {
		Element method = operationResource
				.addElement(WadlConstants.METHOD_QNAME);
		Method httpMethod = USER_SERVICES_METHODS.get(resultType);
		method.addAttribute("name", httpMethod.name());

		Element request = method.addElement(WadlConstants.REQUEST_QNAME);
		if (Method.PUT == httpMethod) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "Authorization")
					.addAttribute("style", ParameterStyle.HEADER.getValue());
		}
		request.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "Content-Type")
				.addAttribute("style", ParameterStyle.HEADER.getValue());
		if (Method.PUT == httpMethod) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "userId")
					.addAttribute("style", ParameterStyle.TEMPLATE.getValue());
		}
		addRepresentation(userClassModel, null, resultType, request, ContentType.JSON,
				nsUriPrefixes, "us:");

		Element response = method.addElement(WadlConstants.RESPONSE_QNAME);
		// Registration answers 201, while login and update answer 200.
		response.addAttribute(
				"status",
				USER_REGISTRATION_REQUEST.equals(resultType) ? "201" : "200");
		response.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "Content-Type")
				.addAttribute("style", ParameterStyle.HEADER.getValue());
		// Each request kind is paired with its response suffix, so LoginRequest is answered by
		// us:<LogicClassName>LoginResponse.
		if (USER_LOGIN_REQUEST.equals(resultType)) {
			addRepresentation(userClassModel, null, USER_LOGIN_RESPONSE,
					response, ContentType.JSON, nsUriPrefixes, "us:");
		} else if (USER_REGISTRATION_REQUEST.equals(resultType)) {
			addRepresentation(userClassModel, null,
					USER_REGISTRATION_RESPONSE, response, ContentType.JSON,
					nsUriPrefixes, "us:");
		} else if (USER_UPDATE_REQUEST.equals(resultType)) {
			addRepresentation(userClassModel, null, USER_UPDATE_RESPONSE,
					response, ContentType.JSON, nsUriPrefixes, "us:");
		}
	}

	/**
	 * Builds the method for one class and CRUD permission. Authorization is always required, and
	 * the other parameters depend on the verb and resultType. Content-Type is added for POST and
	 * PUT. X-Props is added for an Oids GET. The objectId template is added for PUT, DELETE and a
	 * Details GET. A delta query of type xsd:dateTime is added for a List GET.
	 */
	private void addMethod(ClassModel classModel, Operation permission,
			Element operationResource, Map<String, String> nsUriPrefixes,
			String resultType) throws WebServiceException {
		Element method = operationResource
				.addElement(WadlConstants.METHOD_QNAME);
		Method httpMethod = HTTP_METHODS.get(permission);
		method.addAttribute("name", httpMethod.name());

		Element request = method.addElement(WadlConstants.REQUEST_QNAME);
		request.addElement(WadlConstants.PARAM_QNAME)
				.addAttribute("name", "Authorization")
				.addAttribute("style", ParameterStyle.HEADER.getValue());
		if (Method.POST == httpMethod || Method.PUT == httpMethod) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "Content-Type")
					.addAttribute("style", ParameterStyle.HEADER.getValue());
		} else if (Method.GET == httpMethod
				&& OBJECT_IDS_OPERATION.equals(resultType)) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "X-Props")
					.addAttribute("style", ParameterStyle.HEADER.getValue());
		}

		if (Method.PUT == httpMethod
				|| Method.DELETE == httpMethod
				|| (Method.GET == httpMethod && DETAILS_OPERATION
						.equals(resultType))) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "objectId")
					.addAttribute("style", ParameterStyle.TEMPLATE.getValue());
		}

		if (Method.GET == httpMethod && LIST_OPERATION.equals(resultType)) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "delta")
					.addAttribute("style", ParameterStyle.QUERY.getValue())
					.addAttribute("type", "xsd:dateTime");
		}

		// POST and PUT bodies always use the CreateOrUpdate element, e.g. ds:CarCreateOrUpdate.
		if (Method.PUT == httpMethod || Method.POST == httpMethod) {
			QName msgQName = QName.get(classModel.getLogicClassName(), "",
					classModel.getId());
			addRepresentation(classModel, msgQName, CREATE_OR_UPDATE_OPERATION,
					request, ContentType.JSON, nsUriPrefixes, "ds:");
		}

		// A GET answers 200 with an element named after its result type, e.g. ds:CarList or
		// ds:CarOids.
		if (Method.GET == httpMethod) {
			Element detailsResponse = method
					.addElement(WadlConstants.RESPONSE_QNAME);
			detailsResponse.addAttribute("status", "200");
			detailsResponse.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "Content-Type")
					.addAttribute("style", ParameterStyle.HEADER.getValue());
			QName detailsElementQName = QName.get(
					classModel.getLogicClassName() + resultType, "",
					classModel.getId() + resultType);
			addRepresentation(classModel, detailsElementQName, resultType,
					detailsResponse, ContentType.JSON, nsUriPrefixes, "ds:");
		} else if (Method.POST == httpMethod || Method.PUT == httpMethod) {
			// POST answers 201 and PUT answers 200, both returning the bare element
			// ds:<LogicClassName>.
			Element detailsResponse = method
					.addElement(WadlConstants.RESPONSE_QNAME);
			detailsResponse.addAttribute("status",
					Method.POST == httpMethod ? "201" : "200");
			detailsResponse.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "Content-Type")
					.addAttribute("style", ParameterStyle.HEADER.getValue());
			QName detailsElementQName = QName.get(
					classModel.getLogicClassName() + DETAILS_OPERATION, "",
					classModel.getId() + "simpleDet");
			addRepresentation(classModel, detailsElementQName, "",
					detailsResponse, ContentType.JSON, nsUriPrefixes, "ds:");
		} else {
			// The only remaining verb is DELETE, which answers 204 with no representation.
			Element deleteResponse = method
					.addElement(WadlConstants.RESPONSE_QNAME);
			deleteResponse.addAttribute("status", "204");
		}

	}

	/**
	 * Builds the method for a web service operation from its model. Authorization is added only
	 * for protected operations, followed by headers declared by the service, template parameters
	 * and query parameters. A body representation is added for PUT and POST, and one response
	 * element is added for each success or error response.
	 */
	private void addMethod(OperationModel operationModel,
			Element operationResource, Map<String, String> nsUriPrefixes)
			throws WebServiceException {
		Element method = operationResource
				.addElement(WadlConstants.METHOD_QNAME);
		method.addAttribute("name", operationModel.requestMethod.name());

		Element request = method.addElement(WadlConstants.REQUEST_QNAME);
		if (operationModel.isProtected) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", "Authorization")
					.addAttribute("style", ParameterStyle.HEADER.getValue());
		}
		addHeaders(request, operationModel.id);
		for (String pathParameter : operationModel.pathParameters) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", pathParameter)
					.addAttribute("style", ParameterStyle.TEMPLATE.getValue());
		}
		// Query parameters are always typed xsd:string here, whatever their schema mapping says.
		for (QueryStringParameter parameter : getQueryParameters(operationModel.id)) {
			request.addElement(WadlConstants.PARAM_QNAME)
					.addAttribute("name", parameter.getName())
					.addAttribute("style", ParameterStyle.QUERY.getValue())
					.addAttribute("type", "xsd:string");
		}
		if (Method.PUT == operationModel.requestMethod
				|| Method.POST == operationModel.requestMethod) {
			// This must build the same QName as configureGrammars so the prefix from getPrefix
			// matches the declared wrapper schema.
			QName msgQName = QName.get(normalizeName(operationModel.name), "",
					StringUtils.defaultIfEmpty(operationModel.namespaceUri, "urn:"
							+ operationModel.id));
			addRepresentation(operationModel.id, msgQName, request, getBodyParameters(operationModel.id),
					operationModel.requestContentType, nsUriPrefixes);
		}
		for (ResponseModel responseModel : operationModel.responses) {
			Element response = method
					.addElement(WadlConstants.RESPONSE_QNAME);
			response.addAttribute("status",
					Integer.toString(responseModel.statusCode));
			addHeaders(response, responseModel.id);
			QName elementQName = QName
					.get(normalizeName(responseModel.name),
							"",
							StringUtils.defaultIfEmpty(responseModel.namespaceUri,
									"urn:" + responseModel.id));
			addRepresentation(responseModel.id, elementQName, response, getBodyParameters(responseModel.id),
					responseModel.contentType, nsUriPrefixes);
		}
		// Error responses keep their own status code, headers and media type, but always point at
		// the shared err:Error element.
		for (ResponseModel responseModel : operationModel.errorResponses) {
			Element response = method
					.addElement(WadlConstants.RESPONSE_QNAME);
			response.addAttribute("status",
					Integer.toString(responseModel.statusCode));
			addHeaders(response, responseModel.id);
			Element representation = response
					.addElement(WadlConstants.REPRESENTATION_QNAME);
			representation.addAttribute("mediaType",
					responseModel.contentType.mediaType);
			representation.addAttribute("element", "err:Error");
		}
	}

	/**
	 * The service is cast without a type check. A service that is not a
	 * WebServiceParameterProvider therefore fails with a ClassCastException, which is wrapped like
	 * any other failure. The parameter getters below instead return empty lists for such services.
	 */
	private void addHeaders(Element message, String modelId)
			throws WebServiceException {
		try {
			WebServiceParameterProvider parameterProvider = (WebServiceParameterProvider) rtx
					.getService(modelId);
			for (Header header : parameterProvider.getHeaders()) {
				message.addElement(WadlConstants.PARAM_QNAME)
						.addAttribute("name", header.getName())
						.addAttribute("style", ParameterStyle.HEADER.getValue());
			}
		} catch (Throwable e) {
			throw new WebServiceException(
					"Unable to compute headers for service " + modelId, e);
		}
	}

	/**
	 * Adds nothing when there are no parameters, such as a bodiless response, so the response has
	 * no representation. Otherwise it mirrors the choice configureGrammars made, so the element
	 * named here is the one that was declared or included.
	 */
	private void addRepresentation(String modelId, QName msgQName,
			Element message, List<BodyParameter> parameters,
			ContentType contentType, Map<String, String> nsUriPrefixes)
			throws WebServiceException {
		if (parameters.isEmpty()) {
			return;
		}
		// Without a wrapper there is exactly one element-mapped parameter, which is referenced
		// under its own QName.
		if (isCustomElementRequired(parameters, contentType.isXml())) {
			Element representation = message
					.addElement(WadlConstants.REPRESENTATION_QNAME);
                	representation.addAttribute("mediaType", contentType.mediaType);
				// In this branch the wrapper is named after the single parameter in the msgQName
				// namespace. Otherwise it is named after msgQName, as built by
				// createSchema.
				if(!contentType.isXml() && parameters.size() <= 1){
					representation.addAttribute(
							"element",
							getPrefix(msgQName.getNamespaceURI(), nsUriPrefixes) + ':'
							+ parameters.get(0).getName());
				}else{
						representation.addAttribute(
							"element",
							getPrefix(msgQName.getNamespaceURI(), nsUriPrefixes) + ':'
							+ msgQName.getName());
					}
		} else {
			Element representation = message
					.addElement(WadlConstants.REPRESENTATION_QNAME);
			representation.addAttribute("mediaType", contentType.mediaType);
			QName qName = parameters.get(0).getQName();
			// A blank namespace gives an unprefixed element name instead of a minted prefix.
			if (StringUtils.isBlank(qName.getNamespaceURI())) {
				representation.addAttribute("element", qName.getName());
			} else {
				representation.addAttribute("element",
						getPrefix(qName.getNamespaceURI(), nsUriPrefixes) + ':'
								+ qName.getName());
			}
		}
	}

	/**
	 * The element is simply nsPrefix plus the logic class name plus resultType, e.g. "ds:" + "Car"
	 * + "Details" gives ds:CarDetails.
	 */
	private void addRepresentation(ClassModel classModel, QName msgQName,
			String resultType, Element message, ContentType contentType,
			Map<String, String> nsUriPrefixes, String nsPrefix)
			throws WebServiceException {
		Element representation = message
				.addElement(WadlConstants.REPRESENTATION_QNAME);
		representation.addAttribute("mediaType", contentType.mediaType);
		representation.addAttribute("element", nsPrefix
				+ classModel.getLogicClassName() + resultType);
	}

	/**
	 * Returns false when there are no parameters. Returns true for forceRoot or for two or more
	 * parameters. For a single non-forced parameter, it returns true only when its mapping is a
	 * type rather than an element, since a bare type needs an element to appear in a body.
	 */
	private boolean isCustomElementRequired(List<BodyParameter> parameters,
			boolean forceRoot) throws WebServiceException {
		if (parameters.isEmpty()) {
			return false;
		} else if (!forceRoot && parameters.size() <= 1) {
			return !parameters.get(0).getXsdMapping()
					.endsWith(XsdObjectType.ELEMENT.suffix);
		} else {
			return true;
		}
	}

	/**
	 * Strips everything up to the last "}/" and then a trailing "/{...}" template. For example,
	 * "{base}/cars/{id}" becomes "cars/{id}" and then "cars", before ClassHelper turns it into a
	 * valid class name.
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
	 * Returns null for a null URI and "xsd" for the XSD namespace. It reuses a known prefix, and
	 * otherwise mints nsx plus the map size plus one and records it. With the seeded map of size
	 * one, the first new URI gets nsx2 and the next gets nsx3.
	 */
	private static String getPrefix(String nsUri,
			Map<String, String> nsUriPrefixes) {
		if (nsUri == null) {
			return null;
		}
		if (NS_URI_XSD.equals(nsUri)) {
			return NS_PREFIX_XSD;
		}
		String prefix = nsUriPrefixes.get(nsUri);
		if (prefix == null) {
			prefix = NS_PREFIX + (nsUriPrefixes.size() + 1);
			nsUriPrefixes.put(nsUri, prefix);
		}
		return prefix;
	}

	/**
	 * A service that does not provide parameters yields an empty immutable list. A failed lookup
	 * is wrapped with the service id.
	 */
	private List<QueryStringParameter> getQueryParameters(String serviceId)
			throws WebServiceException {
		try {
			Service service = rtx.getService(serviceId);
			if (service instanceof WebServiceParameterProvider) {
				return ((WebServiceParameterProvider) service)
						.getQueryStringParameter();
			} else {
				return Collections.emptyList();
			}
		} catch (Throwable e) {
			throw new WebServiceException(
					"Unable to compute query string parameters for service '"
							+ serviceId + "'", e);
		}
	}

	/**
	 * Same contract as getQueryParameters: an empty immutable list when the service is not a
	 * parameter provider, and a wrapped exception when the lookup fails.
	 */
	private List<BodyParameter> getBodyParameters(String serviceId)
			throws WebServiceException {
		try {
			Service service = rtx.getService(serviceId);
			if (service instanceof WebServiceParameterProvider) {
				return ((WebServiceParameterProvider) service)
						.getBodyParameters();
			} else {
				return Collections.emptyList();
			}
		} catch (Throwable e) {
			throw new WebServiceException(
					"Unable to compute body parameters for service '"
							+ serviceId + "'", e);
		}
	}
}
