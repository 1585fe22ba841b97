/*
 * Builds a WSDL 1.1 Definition through the javax.wsdl API from a list of operation models, each of
 * which names the port model it belongs to. generate() runs fixed passes in order: schema imports,
 * one set of messages per operation, one port type per port, then one binding and one service per
 * port and SOAP version. Each pass reads maps filled by an earlier pass (opMsgsByModel,
 * operations, portTypes, bindings), so the pass order must be kept. Body parameters and SOAP
 * headers come from services looked up in RTXManager by id. Schema locations and endpoint
 * addresses are written as ${...} placeholders built from the public constants.
 */
package com.cyderex.rtx.ws;

import com.ibm.wsdl.extensions.schema.SchemaConstants;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ibm.wsdl.extensions.soap12.SOAP12Constants;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.ws.WebServicesModel.PortModel;
import com.cyderex.rtx.ws.WebServicesModel.ResponseModel;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.ws.WebServiceException;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.mapping.XsdObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class WSDLGenerator {

	/**
	 * Fake URL path for placeholder interpolation
	 */
	public static final String XSD_RESOURCE_PATH = "XSD_CONTROLLER_PATH";

	/**
	 * Fake file path for placeholder interpolation
	 */
	public static final String BASE_URI = "BASE_URI";

	/**
	 * Fake file_suffix for placeholder interpolation
	 */
	public static final String URI_EXT = "URI_EXT";

	/**
	 * Fake file path for placeholder interpolation
	 */
	public static final String SECURE_BASE_URI = "SECURE_BASE_URI";

	/**
	 * Stem for generated namespace prefixes; getPrefix appends a running counter to it, giving
	 * nsx1, nsx2 and so on.
	 */
	private static final String NS_PREFIX = "nsx";

	private static final String NS_PREFIX_XSD = "xsd";

	private static final String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";

	/**
	 * HTTP transport URI set on every binding, for both SOAP 1.1 and SOAP 1.2.
	 */
	private static final String SOAP_TRANSPORT_URI = "http://schemas.xmlsoap.org/soap/http";

	/**
	 * Messages built for one operation. The input is always set, while output and fault stay null
	 * when the responses or error responses yield no body parameters.
	 */
	private static class OpMessages {
		public Message input;
		
		public Message output;
		
		public Message fault;
	}
	
	private final RTXManager rtx;

	private final WSDLFactory factory;
	
	private final ExtensionRegistry extRegistry;
	
	/**
	 * Created by generate(); every add* method writes into it, so they can only run after
	 * generate() has replaced it.
	 */
	private Definition definition;
	
	/**
	 * The xsd:schema element under wsdl:types, created on the first schema import; it stays null
	 * when no part resolves to a schema, and then no types section is added.
	 */
	private Element schemaElement;
	
	/**
	 * Insertion order follows the first appearance of each port in the operation list, which fixes
	 * the order of port types, bindings and services in the output.
	 */
	private Set<PortModel> portModels;
	
	private Map<PortModel, PortType> portTypes;
	
	/**
	 * Acts as a filter: a port may hold more operations than this list, but only those listed are
	 * emitted.
	 */
	private List<OperationModel> operationModels;

	private Map<OperationModel, Operation> operations;
	
	private Map<OperationModel, OpMessages> opMsgsByModel;
	
	/**
	 * Keyed by port, then by SOAP version; filled by addBinding and read by addService.
	 */
	private Map<PortModel, Map<SoapVersion, Binding>> bindings;
	
	/**
	 * Maps namespace URI to generated prefix; its size drives the number of the next prefix.
	 */
	private Map<String, String> nsUriPrefixes;
	
	private String targetNamespace = "http://www.webml.org/webservices/wsdl";

	/**
	 * Create a new instance of {@link WSDLGenerator} 
	 * 
	 * @param operationModels
	 * @param rtx
	 * @throws WSDLException 
	 */
	public WSDLGenerator(List<OperationModel> operationModels, RTXManager rtx) throws WSDLException {
		this.rtx = rtx;
		this.factory = WSDLFactory.newInstance();
		// The populated registry provides the SOAP, SOAP 1.2 and schema extension types that the
		// createExtension calls cast to.
		this.extRegistry = factory.newPopulatedExtensionRegistry();
		this.portModels = new LinkedHashSet<PortModel>();
		this.portTypes = new HashMap<PortModel, PortType>();
		this.operationModels = operationModels;
		this.operations = new HashMap<OperationModel, Operation>();
		this.opMsgsByModel = new HashMap<OperationModel, OpMessages>();
		this.bindings = new HashMap<PortModel, Map<SoapVersion,Binding>>();
		this.nsUriPrefixes = new HashMap<String, String>();
		// Ports are collected from the operations, so a port shared by several operations appears
		// once.
		for (OperationModel operationModel : operationModels) {
			this.portModels.add(operationModel.port);
		}
	}

	/**
	 * Update the {@link #targetNamespace} (default is: {@code http://www.webml.org/webservices/wsdl})
	 * 
	 * @param targetNamespace
	 */
	public void setTargetNamespace(String targetNamespace) {
		// Null or empty input falls back to the default; a blank string such as " " is not empty
		// and is kept as given.
		this.targetNamespace = StringUtils.defaultIfEmpty(targetNamespace, "http://www.webml.org/webservices/wsdl");
	}
	
	/**
	 * Create a new instance of {@link WSDLWriter}
	 * 
	 * @return new instance of {@link WSDLWriter}
	 */
	public WSDLWriter newWSDLWriter() {
		return factory.newWSDLWriter();
	}
	
	/**
	 * Generate the service {@link Definition} for the provided {@code List<}{@link OperationModel}{@code>}
	 * 
	 * @return the generated {@link Definition}
	 * @throws WSDLException
	 * @throws WebServiceException
	 */
	public Definition generate() throws Exception {
		// Union of SOAP versions over all ports, used only to decide which soap namespace prefixes
		// to declare.
		Set<SoapVersion> soapVersions = new HashSet<SoapVersion>();
		for (PortModel portModel : portModels) {
			soapVersions.addAll(portModel.soapVersions);
		}
		definition = factory.newDefinition();
		definition.addNamespace(NS_PREFIX_XSD, NS_URI_XSD);
		definition.addNamespace("tns", targetNamespace);
		definition.setTargetNamespace(targetNamespace);
		if (soapVersions.contains(SoapVersion.SOAP_11)) {
			definition.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
		}
		if (soapVersions.contains(SoapVersion.SOAP_12)) {
			definition.addNamespace("soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
		}
		// Shared across all operations so that a schema source URI seen once is not imported again
		// by a later part.
		Set<String> xsdResources = new HashSet<String>();
		for (OperationModel operationModel : operationModels) {
			addImports(operationModel, xsdResources);
		}
		// Messages must exist before port types, because addPortType reads them from
		// opMsgsByModel.
		for (OperationModel operationModel : operationModels) {
			addMessages(operationModel);
		}
		for (PortModel portModel : portModels) {
			addPortType(portModel);
		}
		// Bindings need the port types stored by addPortType, and services below need the bindings
		// stored here.
		for (PortModel portModel : portModels) {
			for (SoapVersion soapVersion : portModel.soapVersions) {
				addBinding(portModel, soapVersion);
			}
		}
		for (PortModel portModel : portModels) {
			for (SoapVersion soapVersion : portModel.soapVersions) {
				addService(portModel, soapVersion);
			}
		}
		return definition;
	}

	/**
	 * Covers the request body parameters and headers, then the body parameters of every response
	 * and error response; each response id is itself looked up as a service id.
	 */
	private void addImports(OperationModel operationModel, Set<String> xsdResources) throws WSDLException, WebServiceException {
		for (BodyParameter xsdParameter : getBodyParameters(operationModel.id)) {
			addImport(xsdParameter, xsdResources);
		}
		for (SoapHeader soapHeader : getSoapHeaders(operationModel.id)) {
			addImport(soapHeader, xsdResources);
		}
		for (ResponseModel response : operationModel.responses) {
			for (BodyParameter xsdParameter : getBodyParameters(response.id)) {
				addImport(xsdParameter, xsdResources);
			}
		}
		for (ResponseModel response : operationModel.errorResponses) {
			for (BodyParameter xsdParameter : getBodyParameters(response.id)) {
				addImport(xsdParameter, xsdResources);
			}
		}
	}
	
	/**
	 * Adds one xsd:import per distinct schema. It returns early when the part has no provider, the
	 * provider has no schema, or the schema's source URI was already imported. A schema with a
	 * blank target namespace gets "urn:" plus the part id, so a part with id p1 yields urn:p1,
	 * declared with the next nsx prefix.
	 */
	private void addImport(TypedPart typedPart, Set<String> xsdResources) throws WSDLException {
		try {
			XsdProvider xsdProvider = typedPart.getXsdProvider();
			if (xsdProvider == null) {
				return;
			}
			XmlSchema xmlSchema = xsdProvider.getXmlSchema(typedPart.getXsdMapping());
			if (xmlSchema == null || xsdResources.contains(xmlSchema.getSourceURI())) {
				return;
			}
			xsdResources.add(xmlSchema.getSourceURI());
			String nsUri = xmlSchema.getTargetNamespace();
			if (StringUtils.isBlank(nsUri)) {
				nsUri = new StringBuilder("urn:").append(typedPart.getId()).toString();
			}
			definition.addNamespace(getPrefix(nsUri), nsUri);
			// The first import creates the types section and a schema element held in a fresh DOM
			// document; later imports reuse it.
			if (schemaElement == null) {
				Types types = definition.createTypes();
				definition.setTypes(types);
				// Binds the xsd prefix to the 2001 schema namespace taken from SchemaConstants.
				definition.addNamespace(NS_PREFIX_XSD, SchemaConstants.Q_ELEM_XSD_2001.getNamespaceURI());
				Schema schema = (Schema) extRegistry.createExtension(Types.class, SchemaConstants.Q_ELEM_XSD_2001);
				try {
					schemaElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS(
							SchemaConstants.Q_ELEM_XSD_2001.getNamespaceURI(), 
							new StringBuilder(NS_PREFIX_XSD).append(":").append(SchemaConstants.Q_ELEM_XSD_2001.getLocalPart()).toString());
					schema.setElement(schemaElement);
					types.addExtensibilityElement(schema);
				} catch (Exception e) {
					// Parser configuration failures are reported as a WSDLException, which the
					// outer catch then wraps again with the part.
					throw new WSDLException("CONFIGURATION_ERROR", e.getMessage());
				}
			}
			if (schemaElement != null) {
				String schemaLocation = xmlSchema.getSourceURI();
				// A source URI without a scheme is made relative to the XSD placeholder:
				// "schemas/order.xsd" becomes "${XSD_CONTROLLER_PATH}order.xsd". Absolute URLs are
				// kept unchanged.
				if (schemaLocation.indexOf("://") == -1) {
					schemaLocation = new StringBuilder("${")
							.append(XSD_RESOURCE_PATH)
							.append("}")
							.append(StringUtils.removeStart(schemaLocation, "schemas/"))
							.toString();
				}
				// The import element is created in the schema element's own document, because DOM
				// rejects appending a node that belongs to another document.
				Element importDef = schemaElement.getOwnerDocument().createElementNS(
						SchemaConstants.Q_ELEM_XSD_2001.getNamespaceURI(), 
						new StringBuilder(NS_PREFIX_XSD).append(":").append(SchemaConstants.Q_ELEM_IMPORT_XSD_2001.getLocalPart()).toString());
				schemaElement.appendChild(importDef);
				importDef.setAttribute("schemaLocation", schemaLocation);
				importDef.setAttribute("namespace", nsUri);
			}
		} catch (Exception e) {
			// Any failure is rethrown with the part in the message, including the WSDLException
			// raised above.
			throw new WSDLException("CONFIGURATION_ERROR", new StringBuilder("Unable to resolve import '").append(typedPart).append("'").toString(), e);
		}
	}
	
	/**
	 * Creates the input, output and fault messages for one operation and stores them for
	 * addPortType and addBinding. The input is always added, even with no parts. The output merges
	 * the body parameters of all responses into one message, and the fault does the same for the
	 * error responses.
	 */
	private void addMessages(OperationModel operationModel) throws WSDLException, WebServiceException {
		OpMessages messages = new OpMessages();
		opMsgsByModel.put(operationModel, messages);
		{ // input message
			Message inputMsg = definition.createMessage();
			inputMsg.setUndefined(false);
			// The input message is named after the operation; the SOAP header bindings in
			// addBinding point back to this same QName.
			inputMsg.setQName(new QName(targetNamespace, operationModel.name));
			messages.input = inputMsg;
			for (BodyParameter parameter : getBodyParameters(operationModel.id)) {
				Part part = definition.createPart();
				configurePart(part, parameter);
				// Body parameters are added before headers, so both share the one input message.
				inputMsg.addPart(part);
			}
			for (SoapHeader header : getSoapHeaders(operationModel.id)) {
				Part part = definition.createPart();
				configurePart(part, header);
				inputMsg.addPart(part);
			}
			definition.addMessage(inputMsg);
		}
		{ // output message
			List<BodyParameter> parameters = new ArrayList<BodyParameter>();
			for (ResponseModel response : operationModel.responses) {
				parameters.addAll(getBodyParameters(response.id));
			}
			// No output message is made when the responses have no body parameters, even if
			// responses exist; the operation then gets no output in its port type.
			if (!parameters.isEmpty()) {
				Message outMsg = definition.createMessage();
				outMsg.setUndefined(false);
				// get(0) cannot fail here, because a non-empty parameter list means at least one
				// response exists. The message takes the first response's name.
				outMsg.setQName(new QName(targetNamespace, operationModel.responses.get(0).name));
				messages.output = outMsg;
				for (BodyParameter parameter : parameters) {
					Part part = definition.createPart();
					configurePart(part, parameter);
					outMsg.addPart(part);
				}
				definition.addMessage(outMsg);
			}
		}
		{ // fault message
			List<BodyParameter> parameters = new ArrayList<BodyParameter>();
			for (ResponseModel response : operationModel.errorResponses) {
				parameters.addAll(getBodyParameters(response.id));
			}
			if (!parameters.isEmpty()) {
				Message faultMsg = definition.createMessage();
				faultMsg.setUndefined(false);
				faultMsg.setQName(new QName(targetNamespace, operationModel.errorResponses.get(0).name));
				messages.fault = faultMsg;
				for (BodyParameter parameter : parameters) {
					Part part = definition.createPart();
					configurePart(part, parameter);
					faultMsg.addPart(part);
				}
				definition.addMessage(faultMsg);
			}
		}
	}

	/**
	 * The xsd mapping holds a QName string such as {urn:a}Order followed by an XsdObjectType
	 * suffix. The suffix is stripped, the QName is parsed and given a prefix, and the ELEMENT
	 * suffix selects element= while any other suffix selects type=. A blank mapping falls back to
	 * xsd:anyType.
	 */
	private void configurePart(Part part, TypedPart typedPart) throws WebServiceException {
		try {
			part.setName(typedPart.getName());
			String xsdMapping = typedPart.getXsdMapping(); 
			if (!StringUtils.isBlank(xsdMapping)) {
				QName qName = QName.valueOf(XsdObjectType.removeSuffix(xsdMapping));
				// getPrefix also hands out an nsx prefix for an empty namespace URI, but it is
				// declared only when the URI is non-blank.
				qName = new QName(qName.getNamespaceURI(), qName.getLocalPart(), getPrefix(qName.getNamespaceURI()));
				if (!StringUtils.isBlank(qName.getNamespaceURI())) {
					definition.addNamespace(qName.getPrefix(), qName.getNamespaceURI());
				}
				if (xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix)) {
					part.setElementName(qName);
				} else {
					part.setTypeName(qName);
				}
			} else {
				part.setTypeName(XsdBaseType.ANYTYPE.qName);
			}
		} catch (Throwable e) {
			// Any Throwable, including a malformed QName string, is wrapped with the part name.
			throw new WebServiceException(new StringBuilder("Unable to create part ").append(part.getName()).toString(),e);
		}
	}

	/**
	 * Builds the port type "<port name>Type". Each listed operation gets the stored input, plus an
	 * output and a fault only when those messages exist. The fault is named after its message's
	 * local part. Each Operation is stored for addBinding.
	 */
	private void addPortType(PortModel portModel) {
		PortType portType = definition.createPortType();
		portType.setUndefined(false);
		// String.valueOf turns a null port name into "null" rather than failing.
		portType.setQName(new QName(targetNamespace, new StringBuilder(String.valueOf(portModel.name)).append("Type").toString()));
		for (OperationModel operationModel : portModel.getOperations()) {
			if (!operationModels.contains(operationModel)) {
				continue;
			}
			Operation operation = definition.createOperation();
			operation.setUndefined(false);
			operation.setName(operationModel.name);
			// Depends on addMessages having run for every listed operation; otherwise messages is
			// null.
			OpMessages messages = opMsgsByModel.get(operationModel);
			Input input = definition.createInput();
			input.setMessage(messages.input);
			operation.setInput(input);
			if (messages.output != null) {
				Output output = definition.createOutput();
				output.setMessage(messages.output);
				operation.setOutput(output);
			}
			if (messages.fault != null) {
				Fault fault = definition.createFault();
				fault.setName(messages.fault.getQName().getLocalPart());
				fault.setMessage(messages.fault);
				operation.addFault(fault);
			}
			portType.addOperation(operation);
			operations.put(operationModel, operation);
		}
		definition.addPortType(portType);
		portTypes.put(portModel, portType);
	}

	/**
	 * Builds one SOAP binding for a port and version. The name is the port name, with "12"
	 * appended for SOAP 1.2, so both versions can coexist in one definition. Style and use come
	 * from the port's binding style. Operations are taken from the port and filtered by
	 * operationModels, the same as in addPortType.
	 */
	private void addBinding(PortModel portModel, SoapVersion soapVersion) throws Exception {
		SoapBindingStyle bindingStyle = portModel.soapBindingStyle;
		String name = portModel.name;
		if (SoapVersion.SOAP_12==soapVersion) {
			name = new StringBuilder(String.valueOf(name)).append("12").toString();
		}
		Binding binding = definition.createBinding();
		binding.setUndefined(false);
		binding.setQName(new QName(targetNamespace, name));
		binding.setPortType(portTypes.get(portModel));
		if (SoapVersion.SOAP_12==soapVersion) {
			SOAP12Binding soapBinding = (SOAP12Binding) 
					extRegistry.createExtension(Binding.class, SOAP12Constants.Q_ELEM_SOAP_BINDING);
			soapBinding.setTransportURI(SOAP_TRANSPORT_URI);
			soapBinding.setStyle(bindingStyle.message.value);
			binding.addExtensibilityElement(soapBinding);
		} else {
			SOAPBinding soapBinding = (SOAPBinding) 
					extRegistry.createExtension(Binding.class, SOAPConstants.Q_ELEM_SOAP_BINDING);
			soapBinding.setTransportURI(SOAP_TRANSPORT_URI);
			soapBinding.setStyle(bindingStyle.message.value);
			binding.addExtensibilityElement(soapBinding);
		}
		for (OperationModel operationModel : portModel.getOperations()) {
			if (!operationModels.contains(operationModel)) {
				continue;
			}
			Operation operation = operations.get(operationModel);
			OpMessages messages = opMsgsByModel.get(operationModel);
			BindingOperation bindingOperation = definition.createBindingOperation();
			bindingOperation.setOperation(operation);
			bindingOperation.setName(operation.getName());
			if (SoapVersion.SOAP_12==soapVersion) {
				SOAP12Operation soapOperation = (SOAP12Operation) 
						extRegistry.createExtension(BindingOperation.class, SOAP12Constants.Q_ELEM_SOAP_OPERATION);
				// Empty soapAction; only the SOAP 1.2 variant also marks the action as not
				// required.
				soapOperation.setSoapActionURI("");
				soapOperation.setSoapActionRequired(Boolean.FALSE);
				bindingOperation.addExtensibilityElement(soapOperation);
			} else {
				SOAPOperation soapOperation = (SOAPOperation) 
						extRegistry.createExtension(BindingOperation.class, SOAPConstants.Q_ELEM_SOAP_OPERATION);
				soapOperation.setSoapActionURI("");
				bindingOperation.addExtensibilityElement(soapOperation);
			}
			BindingInput bindingInput = definition.createBindingInput();
			bindingOperation.setBindingInput(bindingInput);
			if (SoapVersion.SOAP_12==soapVersion) {
				SOAP12Body soapBody = (SOAP12Body) 
						extRegistry.createExtension(BindingInput.class, SOAP12Constants.Q_ELEM_SOAP_BODY);
				// Only body parameter names are listed, so header parts of the same input message
				// stay out of the body. When the list is empty, no parts attribute is set.
				List<String> parts = new ArrayList<String>();
				for (BodyParameter param : getBodyParameters(operationModel.id)) {
					parts.add(param.getName());
				}
				if (!parts.isEmpty()) {
					soapBody.setParts(parts);
				}
				soapBody.setUse(bindingStyle.bodyUsage.value);
				if (!StringUtils.isBlank(operationModel.namespaceUri)) {
					soapBody.setNamespaceURI(operationModel.namespaceUri);
				}
				bindingInput.addExtensibilityElement(soapBody);
				for (SoapHeader header : getSoapHeaders(operationModel.id)) {
					SOAP12Header soapHeader = (SOAP12Header) 
							extRegistry.createExtension(BindingInput.class, SOAP12Constants.Q_ELEM_SOAP_HEADER);
					soapHeader.setUse(bindingStyle.bodyUsage.value);
					// Each header points to the input message by the operation name used in
					// addMessages, and to its part by the header name.
					soapHeader.setMessage(new QName(targetNamespace, operationModel.name));
					soapHeader.setPart(header.getName());
					bindingInput.addExtensibilityElement(soapHeader);
				}
			} else {
				SOAPBody soapBody = (SOAPBody) 
						extRegistry.createExtension(BindingInput.class, SOAPConstants.Q_ELEM_SOAP_BODY);
				List<String> parts = new ArrayList<String>();
				for (BodyParameter param : getBodyParameters(operationModel.id)) {
					parts.add(param.getName());
				}
				if (!parts.isEmpty()) {
					soapBody.setParts(parts);
				}
				soapBody.setUse(bindingStyle.bodyUsage.value);
				if (!StringUtils.isBlank(operationModel.namespaceUri)) {
					soapBody.setNamespaceURI(operationModel.namespaceUri);
				}
				bindingInput.addExtensibilityElement(soapBody);
				for (SoapHeader header : getSoapHeaders(operationModel.id)) {
					SOAPHeader soapHeader = (SOAPHeader) 
							extRegistry.createExtension(BindingInput.class, SOAPConstants.Q_ELEM_SOAP_HEADER);
					soapHeader.setUse(bindingStyle.bodyUsage.value);
					soapHeader.setMessage(new QName(targetNamespace, operationModel.name));
					soapHeader.setPart(header.getName());
					bindingInput.addExtensibilityElement(soapHeader);
				}
			}
			// Only the first response's namespace is used for the output body, matching the
			// message name taken from the first response.
			String outputNsUri = operationModel.responses.isEmpty() ? null : operationModel.responses.get(0).namespaceUri;
			if (messages.output != null) {
				BindingOutput bindingOutput = definition.createBindingOutput();
				bindingOperation.setBindingOutput(bindingOutput);
				if (SoapVersion.SOAP_12==soapVersion) {
					SOAP12Body soapBody = (SOAP12Body) 
							extRegistry.createExtension(BindingInput.class, SOAP12Constants.Q_ELEM_SOAP_BODY);
					soapBody.setUse(bindingStyle.bodyUsage.value);
					if (!StringUtils.isBlank(outputNsUri)) {
						soapBody.setNamespaceURI(outputNsUri);
					}
					bindingOutput.addExtensibilityElement(soapBody);
				} else {
					SOAPBody soapBody = (SOAPBody) 
							extRegistry.createExtension(BindingInput.class, SOAPConstants.Q_ELEM_SOAP_BODY);
					soapBody.setUse(bindingStyle.bodyUsage.value);
					if (!StringUtils.isBlank(outputNsUri)) {
						soapBody.setNamespaceURI(outputNsUri);
					}
					bindingOutput.addExtensibilityElement(soapBody);
				}
			}
			if (messages.fault != null) {
				BindingFault bindingFault = definition.createBindingFault();
				// The binding fault name and the SOAP fault name both use the fault message's
				// local part, the same name addPortType gave the operation's fault.
				bindingFault.setName(messages.fault.getQName().getLocalPart());
				bindingOperation.addBindingFault(bindingFault);
				if (SoapVersion.SOAP_12==soapVersion) {
					SOAP12Fault soapFault = (SOAP12Fault) 
							extRegistry.createExtension(BindingFault.class, SOAP12Constants.Q_ELEM_SOAP_FAULT);
					soapFault.setUse(bindingStyle.bodyUsage.value);
					soapFault.setName(messages.fault.getQName().getLocalPart());
					bindingFault.addExtensibilityElement(soapFault);
				} else {
					SOAPFault soapFault = (SOAPFault) 
							extRegistry.createExtension(BindingFault.class, SOAPConstants.Q_ELEM_SOAP_FAULT);
					soapFault.setUse(bindingStyle.bodyUsage.value);
					soapFault.setName(messages.fault.getQName().getLocalPart());
					bindingFault.addExtensibilityElement(soapFault);
				}
			}
			binding.addBindingOperation(bindingOperation);
		}
		definition.addBinding(binding);
		// Created on first use, so a port bound in both versions keeps both bindings under one
		// map.
		Map<SoapVersion, Binding> portBindings = bindings.get(portModel);
		if (portBindings == null) {
			portBindings = new HashMap<SoapVersion, Binding>();
			bindings.put(portModel, portBindings);
		}
		portBindings.put(soapVersion, binding);
	}
	
	/**
	 * Adds one service with one port per port model and version, named like the binding. The
	 * address is a placeholder: path orders on an insecure port gives
	 * "${BASE_URI}/orders${URI_EXT}", and a secure port starts with ${SECURE_BASE_URI} instead.
	 */
	private void addService(PortModel portModel, SoapVersion soapVersion) throws WSDLException {
		String name = portModel.name;
		if (SoapVersion.SOAP_12==soapVersion) {
			name = new StringBuilder(String.valueOf(name)).append("12").toString();
		}
		String uri = null;
		if (portModel.isSecure) {
			uri = new StringBuilder("${SECURE_BASE_URI}/")
					.append(portModel.path)
					.append("${").append(URI_EXT).append("}").toString();
		} else {
			uri = new StringBuilder("${BASE_URI}/")
					.append(portModel.path)
					.append("${").append(URI_EXT).append("}").toString();
		}

		Service service = definition.createService();
		// QName.valueOf on a plain name yields a QName with no namespace URI.
		service.setQName(QName.valueOf(name));
		Port port = definition.createPort();
		// Relies on addBinding having already stored a binding for this port and version.
		port.setBinding(bindings.get(portModel).get(soapVersion));
		port.setName(new StringBuilder(String.valueOf(name)).append("_Port").toString());
		service.addPort(port);
		if (SoapVersion.SOAP_12==soapVersion) {
			SOAP12Address soapAddress = (SOAP12Address) extRegistry.createExtension(Port.class, SOAP12Constants.Q_ELEM_SOAP_ADDRESS);
			soapAddress.setLocationURI(uri);
			port.addExtensibilityElement(soapAddress);
		} else {
			SOAPAddress soapAddress = (SOAPAddress) extRegistry.createExtension(Port.class,	SOAPConstants.Q_ELEM_SOAP_ADDRESS);
			soapAddress.setLocationURI(uri);
			port.addExtensibilityElement(soapAddress);
		}
		definition.addService(service);
	}
	
	/**
	 * Returns null for null, "xsd" for the XML Schema namespace, and otherwise a cached or new
	 * prefix numbered one past the map size: urn:a gives nsx1, urn:b gives nsx2, and urn:a again
	 * gives nsx1.
	 */
	private String getPrefix(String nsUri) {
		if (nsUri == null) {
			return null;
		}
		if (NS_URI_XSD.equals(nsUri))
			return NS_PREFIX_XSD;
		String prefix = nsUriPrefixes.get(nsUri);
		if (prefix == null) {
			prefix = new StringBuilder(NS_PREFIX).append(nsUriPrefixes.size() + 1).toString();
			nsUriPrefixes.put(nsUri, prefix);
		}
		return prefix;
	}
	
	/**
	 * Resolves the service by id through RTXManager. Only services that implement
	 * WebServiceParameterProvider supply parameters; any other service gives an empty list. Any
	 * Throwable from the lookup is wrapped. The lookup is repeated on each call, since several
	 * passes ask for the same id.
	 */
	private List<BodyParameter> getBodyParameters(String serviceId) throws WebServiceException {
		try {
			com.cyderex.rtx.Service service = rtx.getService(serviceId);
			if (service instanceof WebServiceParameterProvider) {
				WebServiceParameterProvider parameterProvider = (WebServiceParameterProvider) service;
				return parameterProvider.getBodyParameters();
			}
			return Collections.emptyList();
		} catch (Throwable e) {
			throw new WebServiceException("Unable to compute body parameters for service '" + serviceId + "'", e);
		}
	}
	
	/**
	 * Same lookup as getBodyParameters, but only services that implement SoapPartProvider supply
	 * headers; others give an empty list.
	 */
	private List<SoapHeader> getSoapHeaders(String serviceId) throws WebServiceException {
		try {
			com.cyderex.rtx.Service service = rtx.getService(serviceId);
			if (service instanceof SoapPartProvider) {
				SoapPartProvider parameterProvider = (SoapPartProvider) service;
				return parameterProvider.getSoapHeaders();
			}
			return Collections.emptyList();
		} catch (Throwable e) {
			throw new WebServiceException("Unable to compute headers for service '" + serviceId + "'", e);
		}
	}
	
}
