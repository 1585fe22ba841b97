/*
 * Builds an in-memory WSDL 1.1 definition describing SOAP 1.1 and/or 1.2 endpoints for a list of
 * operation models, using the javax.wsdl API. generate() drives a fixed pipeline: schema imports,
 * then messages, port types, bindings and services, each stage reading the maps filled by the
 * previous one (opMsgsByModel, then operations and portTypes, then bindings). Body parameters come
 * from services looked up by id in the RTXManager. Endpoint addresses and relative schema
 * locations are written as ${NAME} placeholders built from the public key constants rather than
 * real URLs.
 */
package com.cyderex.rtx.ws;

import com.ibm.wsdl.extensions.schema.SchemaConstants;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ibm.wsdl.extensions.soap12.SOAP12Constants;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.ws.WebServicesModel.OperationModel;
import com.cyderex.rtx.ws.WebServicesModel.PortModel;
import com.cyderex.rtx.ws.WebServicesModel.ResponseModel;
import com.cyderex.rtx.xsd.IXsdProvider;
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
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Fault;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class WSDLGenerator {
  /**
   * Prefix stem for generated namespace declarations; getPrefix appends a running number to it.
   */
  private static final String NS_PREFIX = "nsx";
  private static final String NS_PREFIX_XSD = "xsd";
  private static final String NS_URI_XSD = "http://www.w3.org/2001/XMLSchema";
  /**
   * Placeholder key put in front of relative schema locations in xsd:import elements.
   */
  public static final String XSD_RESOURCE_PATH = "XSD_SERVLET_PATH";
  /**
   * Placeholder key for the base address of ports that are not secure.
   */
  public static final String BASE_URI = "BASE_URI";
  /**
   * Placeholder key appended after the port path in every service address.
   */
  public static final String URI_EXT = "URI_EXT";
  /**
   * Placeholder key for the base address of secure ports.
   */
  public static final String SECURE_BASE_URI = "SECURE_BASE_URI";
  private static final String SOAP_TRANSPORT_URI = "http://schemas.xmlsoap.org/soap/http";

  private final RTXManager rtx;
  private final WSDLFactory factory;
  private final ExtensionRegistry extRegistry;
  /**
   * Rebuilt by each generate() call; every add* method writes into it, so they only work after
   * generate() has created it.
   */
  private Definition definition;
  /**
   * Lazily created xsd:schema element inside wsdl:types that collects the xsd:import children;
   * stays null when no parameter has a schema.
   */
  private Element schemaElement;
  private Set<PortModel> portModels;
  private Map<PortModel, PortType> portTypes;
  /**
   * Operations to publish; a port's own operation list is filtered against this list when building
   * port types and bindings.
   */
  private List<OperationModel> operationModels;
  private Map<OperationModel, Operation> operations;
  /**
   * Filled by addMessages and read by addPortType and addBinding, so messages must be built before
   * either.
   */
  private Map<OperationModel, OpMessages> opMsgsByModel;
  /**
   * Keyed by port, then SOAP version, so addService can find the binding made for the same pair.
   */
  private Map<PortModel, Map<SoapVersion, Binding>> bindings;
  /**
   * Namespace URI to generated prefix, so one URI always gets the same prefix across imports and
   * parts.
   */
  private Map<String, String> nsUriPrefixes;
  private String targetNamespace = "http://www.webml.org/webservices/wsdl";

  /**
   * Messages built for one operation; output and fault stay null when the matching responses carry
   * no body parameters.
   */
  private static class OpMessages {
    public Message input;
    public Message output;
    public Message fault;
  }

  public WSDLGenerator(List<OperationModel> operationModels, RTXManager rtx)
      throws WSDLException {
    this.rtx = rtx;
    this.factory = WSDLFactory.newInstance();
    this.extRegistry = factory.newPopulatedExtensionRegistry();
    // Insertion order is kept and duplicates dropped, so a port shared by several operations is
    // processed once, in first-seen order.
    this.portModels = new LinkedHashSet<PortModel>();
    this.portTypes = new HashMap<PortModel, PortType>();
    this.operationModels = operationModels;
    this.operations = new HashMap<OperationModel, Operation>();
    this.opMsgsByModel = new HashMap<OperationModel, OpMessages>();
    this.bindings = new HashMap<PortModel, Map<SoapVersion, Binding>>();
    this.nsUriPrefixes = new HashMap<String, String>();
    for (OperationModel operationModel : operationModels) {
      portModels.add(operationModel.port);
    }
  }

  /**
   * Null or empty input falls back to the default namespace; a whitespace-only value is kept as
   * is. Call before generate(), since every QName is built from this value.
   */
  public void setTargetNamespace(String targetNamespace) {
    this.targetNamespace = StringUtils.defaultIfEmpty(
        targetNamespace, "http://www.webml.org/webservices/wsdl");
  }

  /**
   * Writer from the same factory, used to serialise the Definition returned by generate().
   */
  public WSDLWriter newWSDLWriter() {
    return factory.newWSDLWriter();
  }

  /**
   * Runs the stages in dependency order and returns the finished definition; throws as soon as one
   * stage fails.
   */
  public Definition generate() throws Exception {
    // The SOAP versions used by any port decide which SOAP namespace prefixes get declared, so an
    // unused version adds no declaration.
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
    
    // Add imports
    Set<String> xsdResources = new HashSet<String>();
    for (OperationModel operationModel : operationModels) {
      addImports(operationModel, xsdResources);
    }
    // Add messages
    for (OperationModel operationModel : operationModels) {
      addMessages(operationModel);
    }
    // Add portType
    for (PortModel portModel : portModels) {
      addPortType(portModel);
    }
    // Add bindings
    for (PortModel portModel : portModels) {
      for (SoapVersion soapVersion : portModel.soapVersions) {
        addBinding(portModel, soapVersion);
      }
    }
    // Add services
    for (PortModel portModel : portModels) {
      for (SoapVersion soapVersion : portModel.soapVersions) {
        addService(portModel, soapVersion);
      }
    }
    return definition;
  }

  /**
   * Visits the request parameters, then the normal responses, then the error responses, so imports
   * appear in that order.
   */
  private void addImports(OperationModel operationModel, Set<String> xsdResources)
  throws WSDLException, WebServiceException {
    for (BodyParameter xsdParameter : getBodyParameters(operationModel.id)) {
      addImport(xsdParameter, xsdResources);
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
   * Adds one xsd:import per distinct schema source URI, creating the types section on first use.
   * Parameters without an XSD provider or schema are skipped silently. Any failure, including the
   * inner configuration error, is wrapped in a WSDLException naming the parameter.
   */
  private void addImport(BodyParameter parameter, Set<String> xsdResources)
      throws WSDLException {
    try {
      IXsdProvider xsdProvider = parameter.getXsdProvider();
      if (xsdProvider == null) {
        return;
      }
      XmlSchema xmlSchema = xsdProvider.getXmlSchema(parameter.getXsdMapping());
      if (xmlSchema != null) {
        // Each schema resource is imported only once
        if (!xsdResources.contains(xmlSchema.getSourceURI())) {
          xsdResources.add(xmlSchema.getSourceURI());
          String nsUri = xmlSchema.getTargetNamespace();
          if (StringUtils.isBlank(nsUri)) {
            // A schema without a target namespace gets a synthetic one from the parameter id, so
            // the import and prefix still have a URI.
            nsUri = "urn:" + parameter.getId();
          }
          definition.addNamespace(getPrefix(nsUri), nsUri);

          // Create the schema element holding the imports
          if (schemaElement == null) {
            Types types = definition.createTypes();
            definition.setTypes(types);
            definition.addNamespace("xsd", SchemaConstants.Q_ELEM_XSD_2001
                .getNamespaceURI());
            Schema schema = (Schema) extRegistry.createExtension(Types.class,
                SchemaConstants.Q_ELEM_XSD_2001);
            try {
              schemaElement = DocumentBuilderFactory.newInstance()
                  .newDocumentBuilder()
                  .newDocument()
                  .createElementNS(
                      SchemaConstants.Q_ELEM_XSD_2001.getNamespaceURI(), "xsd:"
                          + SchemaConstants.Q_ELEM_XSD_2001.getLocalPart());
              schema.setElement(schemaElement);
              types.addExtensibilityElement(schema);
            } catch (Exception e) {
              throw new WSDLException("CONFIGURATION_ERROR", e.getMessage());
            }
          }

          // Import schema
          if (schemaElement != null) {
            String schemaLocation = xmlSchema.getSourceURI();
            // A location with no scheme is treated as relative: a leading "schemas/" is dropped
            // and the placeholder is put in front, e.g. "schemas/orders/order.xsd" becomes
            // "${XSD_SERVLET_PATH}orders/order.xsd". Absolute URIs pass through unchanged.
            if (schemaLocation.indexOf("://") == -1) {
              schemaLocation = "${"
                  + XSD_RESOURCE_PATH
                  + "}"
                  + StringUtils.removeStart(schemaLocation, "schemas/");
            }
            Element importDef = schemaElement.getOwnerDocument()
                .createElementNS(
                    SchemaConstants.Q_ELEM_XSD_2001.getNamespaceURI(),
                    "xsd:" + SchemaConstants.Q_ELEM_IMPORT_XSD_2001.getLocalPart());
            schemaElement.appendChild(importDef);
            importDef.setAttribute("schemaLocation", schemaLocation);
            importDef.setAttribute("namespace", nsUri);
          }
        }
      }
    } catch (Exception e) {
      throw new WSDLException("CONFIGURATION_ERROR",
          "Unable to resolve import '" + parameter + "'", e);
    }
  }

  /**
   * Builds the input message from the operation's own parameters and, when they have body
   * parameters, one output message and one fault message. Each merges the parts of all matching
   * responses and is named after the first response.
   */
  private void addMessages(OperationModel operationModel)
      throws WSDLException, WebServiceException {
    OpMessages messages = new OpMessages();
    opMsgsByModel.put(operationModel, messages);

    // Create input message
    Message inputMsg = definition.createMessage();
    // Marking the message defined makes the writer emit it as a full wsdl:message element rather
    // than a reference.
    inputMsg.setUndefined(false);
    inputMsg.setQName(new QName(targetNamespace, operationModel.name));
    messages.input = inputMsg;
    // The input message is always created, even with no parts, because addPortType sets it as
    // input unconditionally.
    for (BodyParameter parameter : getBodyParameters(operationModel.id)) {
      Part part = definition.createPart();
      configurePart(part, parameter);
      inputMsg.addPart(part);
    }
    definition.addMessage(inputMsg);

    // Create output message
    List<BodyParameter> parameters = new ArrayList<BodyParameter>();
    for (ResponseModel response : operationModel.responses) {
      parameters.addAll(getBodyParameters(response.id));
    }
    // Responses that exist but carry no body parameters produce no output message, which leaves
    // the operation one-way in the port type.
    if (!parameters.isEmpty()) {
      Message outMsg = definition.createMessage();
      outMsg.setUndefined(false);
      outMsg.setQName(new QName(targetNamespace,
          operationModel.responses.get(0).name));
      messages.output = outMsg;
      for (BodyParameter parameter : parameters) {
        Part part = definition.createPart();
        configurePart(part, parameter);
        outMsg.addPart(part);
      }
      definition.addMessage(outMsg);
    }

    // Create fault message
    List<BodyParameter> faultParameters = new ArrayList<BodyParameter>();
    for (ResponseModel response : operationModel.errorResponses) {
      faultParameters.addAll(getBodyParameters(response.id));
    }
    if (!faultParameters.isEmpty()) {
      Message faultMsg = definition.createMessage();
      faultMsg.setUndefined(false);
      faultMsg.setQName(new QName(targetNamespace,
          operationModel.errorResponses.get(0).name));
      messages.fault = faultMsg;
      for (BodyParameter parameter : faultParameters) {
        Part part = definition.createPart();
        configurePart(part, parameter);
        faultMsg.addPart(part);
      }
      definition.addMessage(faultMsg);
    }
  }

  /**
   * Names the part after the parameter and points it at the mapped schema element or type. A blank
   * mapping falls back to xsd:anyType. Any error is rethrown with the part name.
   */
  private void configurePart(Part part, BodyParameter parameter)
      throws WebServiceException {
    try {
      part.setName(parameter.getName());
      String xsdMapping = parameter.getXsdMapping();
      if (!StringUtils.isBlank(xsdMapping)) {
        // The mapping suffix is stripped before parsing, so QName.valueOf sees the
        // "{namespace}local" form; the full mapping is still checked below to pick element or
        // type.
        QName qName = QName.valueOf(XsdObjectType.removeSuffix(xsdMapping));
        qName = new QName(qName.getNamespaceURI(), qName.getLocalPart(),
            getPrefix(qName.getNamespaceURI()));
        // A mapping without a namespace gets no declaration, though getPrefix has still reserved a
        // prefix number for it.
        if (!StringUtils.isBlank(qName.getNamespaceURI())) {
          definition.addNamespace(qName.getPrefix(), qName.getNamespaceURI());
        }
        if (xsdMapping.endsWith(XsdObjectType.ELEMENT.suffix)) {
          part.setElementName(qName);
        } else {
          part.setTypeName(qName);
        }
      } else {
        // Use anyType
        part.setTypeName(XsdBaseType.ANYTYPE.qName);
      }
    } catch (Throwable e) {
      throw new WebServiceException("Unable to create part "
          + part.getName(), e);
    }
  }

  /**
   * Creates one port type named after the port plus "Type" and records each created Operation for
   * addBinding to reuse.
   */
  private void addPortType(PortModel portModel) {
    PortType portType = definition.createPortType();
    portType.setUndefined(false);
    portType.setQName(new QName(targetNamespace, portModel.name + "Type"));

    // Add operations
    for (OperationModel operationModel : portModel.getOperations()) {
      // Operations of this port not in the generator's list are left out of the WSDL.
      if (operationModels.contains(operationModel)) {
        Operation operation = definition.createOperation();
        operation.setUndefined(false);
        operation.setName(operationModel.name);

        // Set input
        OpMessages messages = opMsgsByModel.get(operationModel);
        Input input = definition.createInput();
        input.setMessage(messages.input);
        operation.setInput(input);

        // Set output
        if (messages.output != null) {
          Output output = definition.createOutput();
          output.setMessage(messages.output);
          operation.setOutput(output);
        }

        // Set fault
        if (messages.fault != null) {
          Fault fault = definition.createFault();
          // The fault name is the fault message's local name; addBinding uses the same value so
          // binding faults match port type faults.
          fault.setName(messages.fault.getQName().getLocalPart());
          fault.setMessage(messages.fault);
          operation.addFault(fault);
        }
        portType.addOperation(operation);
        operations.put(operationModel, operation);
      }
    }

    definition.addPortType(portType);
    portTypes.put(portModel, portType);
  }

  /**
   * Builds one binding per port and SOAP version. SOAP 1.2 bindings get a "12" suffix, so port
   * "Orders" yields bindings "Orders" and "Orders12". Style and body use come from the port's
   * binding style.
   */
  private void addBinding(PortModel portModel, SoapVersion soapVersion)
      throws WSDLException {
    SoapBindingStyle bindingStyle = portModel.soapBindingStyle;
    String name = portModel.name;
    if (SoapVersion.SOAP_12 == soapVersion) {
      name += "12";
    }
    Binding binding = definition.createBinding();
    binding.setUndefined(false);
    binding.setQName(new QName(targetNamespace, name));
    // Relies on addPortType having run for this port in the earlier stage.
    binding.setPortType(portTypes.get(portModel));
    if (SoapVersion.SOAP_12 == soapVersion) {
      SOAP12Binding soapBinding = (SOAP12Binding) extRegistry.createExtension(
          Binding.class, SOAP12Constants.Q_ELEM_SOAP_BINDING);
      soapBinding.setTransportURI(SOAP_TRANSPORT_URI);
      soapBinding.setStyle(bindingStyle.message.value);
      binding.addExtensibilityElement(soapBinding);
    } else {
      SOAPBinding soapBinding = (SOAPBinding) extRegistry.createExtension(
          Binding.class, SOAPConstants.Q_ELEM_SOAP_BINDING);
      soapBinding.setTransportURI(SOAP_TRANSPORT_URI);
      soapBinding.setStyle(bindingStyle.message.value);
      binding.addExtensibilityElement(soapBinding);
    }

    // Add operations
    for (OperationModel operationModel : portModel.getOperations()) {
      if (operationModels.contains(operationModel)) {
        // The binding operation wraps the Operation object created in addPortType, so both stay
        // consistent.
        Operation operation = operations.get(operationModel);
        OpMessages messages = opMsgsByModel.get(operationModel);
        BindingOperation bindingOperation = definition.createBindingOperation();
        bindingOperation.setOperation(operation);
        bindingOperation.setName(operation.getName());
        if (SoapVersion.SOAP_12 == soapVersion) {
          SOAP12Operation soapOperation = (SOAP12Operation) extRegistry.createExtension(
              BindingOperation.class, SOAP12Constants.Q_ELEM_SOAP_OPERATION);
	      // An empty SOAP action is declared for every operation; for SOAP 1.2 it is also marked
	      // not required.
	      soapOperation.setSoapActionURI("");
	      soapOperation.setSoapActionRequired(Boolean.FALSE);
          bindingOperation.addExtensibilityElement(soapOperation);
        } else {
          SOAPOperation soapOperation = (SOAPOperation) extRegistry.createExtension(
              BindingOperation.class, SOAPConstants.Q_ELEM_SOAP_OPERATION);
          soapOperation.setSoapActionURI("");
          bindingOperation.addExtensibilityElement(soapOperation);
        }

        // Add input
        BindingInput bindingInput = definition.createBindingInput();
        bindingOperation.setBindingInput(bindingInput);
        if (SoapVersion.SOAP_12 == soapVersion) {
          SOAP12Body soapBody = (SOAP12Body) extRegistry.createExtension(
              BindingInput.class, SOAP12Constants.Q_ELEM_SOAP_BODY);
          soapBody.setUse(bindingStyle.bodyUsage.value);
          // The body namespace is set only when the operation defines a non-blank one, otherwise
          // the attribute is omitted.
          if (!StringUtils.isBlank(operationModel.namespaceUri)) {
            soapBody.setNamespaceURI(operationModel.namespaceUri);
          }
          bindingInput.addExtensibilityElement(soapBody);
        } else {
          SOAPBody soapBody = (SOAPBody) extRegistry.createExtension(
              BindingInput.class, SOAPConstants.Q_ELEM_SOAP_BODY);
          soapBody.setUse(bindingStyle.bodyUsage.value);
          if (!StringUtils.isBlank(operationModel.namespaceUri)) {
            soapBody.setNamespaceURI(operationModel.namespaceUri);
          }
          bindingInput.addExtensibilityElement(soapBody);
        }

        // Add output
        String outputNsUri = operationModel.responses.isEmpty() ? null : operationModel.responses.get(0).namespaceUri;
        // Output binding follows the port type: only operations that got an output message get
        // one.
        if (messages.output != null) {
          BindingOutput bindingOutput = definition.createBindingOutput();
          bindingOperation.setBindingOutput(bindingOutput);
          if (SoapVersion.SOAP_12 == soapVersion) {
            SOAP12Body soapBody = (SOAP12Body) extRegistry.createExtension(
                BindingInput.class, SOAP12Constants.Q_ELEM_SOAP_BODY);
            soapBody.setUse(bindingStyle.bodyUsage.value);
            if (!StringUtils.isBlank(outputNsUri)) {
              soapBody.setNamespaceURI(outputNsUri);
            }
            bindingOutput.addExtensibilityElement(soapBody);
          } else {
            SOAPBody soapBody = (SOAPBody) extRegistry.createExtension(BindingInput.class,
                    SOAPConstants.Q_ELEM_SOAP_BODY);
            soapBody.setUse(bindingStyle.bodyUsage.value);
            if (!StringUtils.isBlank(outputNsUri)) {
              soapBody.setNamespaceURI(outputNsUri);
            }
            bindingOutput.addExtensibilityElement(soapBody);
          }
        }

        // Add fault
        if (messages.fault != null) {
          BindingFault bindingFault = definition.createBindingFault();
          // Must equal the port type fault name set in addPortType for the binding to resolve the
          // fault.
          bindingFault.setName(messages.fault.getQName().getLocalPart());
          bindingOperation.addBindingFault(bindingFault);
          if (SoapVersion.SOAP_12 == soapVersion) {
            SOAP12Fault soapFault = (SOAP12Fault) extRegistry.createExtension(
                BindingFault.class, SOAP12Constants.Q_ELEM_SOAP_FAULT);
            soapFault.setUse(bindingStyle.bodyUsage.value);
            soapFault.setName(messages.fault.getQName().getLocalPart());
            bindingFault.addExtensibilityElement(soapFault);
          } else {
            SOAPFault soapFault = (SOAPFault) extRegistry.createExtension(
                BindingFault.class, SOAPConstants.Q_ELEM_SOAP_FAULT);
            soapFault.setUse(bindingStyle.bodyUsage.value);
            soapFault.setName(messages.fault.getQName().getLocalPart());
            bindingFault.addExtensibilityElement(soapFault);
          }
        }
        binding.addBindingOperation(bindingOperation);
      }
    }

    definition.addBinding(binding);
    // Creates the per-port version map on first use, since a port may get bindings for both
    // versions.
    Map<SoapVersion, Binding> portBindings = this.bindings.get(portModel);
    if (portBindings == null) {
      portBindings = new HashMap<SoapVersion, Binding>();
      this.bindings.put(portModel, portBindings);
    }
    portBindings.put(soapVersion, binding);
  }

  /**
   * Adds one service with one port per port model and SOAP version, using the same "12" suffix
   * rule as the bindings. Given path "orders", a non-secure port gets
   * "${BASE_URI}/orders${URI_EXT}" and a secure one "${SECURE_BASE_URI}/orders${URI_EXT}".
   */
  private void addService(PortModel portModel, SoapVersion soapVersion)
      throws WSDLException {
    String name = portModel.name;
    if (SoapVersion.SOAP_12 == soapVersion) {
      name += "12";
    }
    String uri = null;
    if (portModel.isSecure) {
      uri = "${" + SECURE_BASE_URI + "}/" + portModel.path + "${" + URI_EXT + "}";
    } else {
      uri = "${" + BASE_URI + "}/" + portModel.path + "${" + URI_EXT + "}";
    }
    Service service = definition.createService();
    // A plain name has no braces, so the service QName has no namespace part.
    service.setQName(QName.valueOf(name));
    Port port = definition.createPort();
    // Needs the binding stored by addBinding for the same port and version, so services must come
    // after bindings.
    port.setBinding(bindings.get(portModel).get(soapVersion));
    // E.g. service "Orders12" gets port "Orders12_Port".
    port.setName(name + "_Port");
    service.addPort(port);
    if (SoapVersion.SOAP_12 == soapVersion) {
      SOAP12Address soapAddress = (SOAP12Address) extRegistry.createExtension(
          Port.class, SOAP12Constants.Q_ELEM_SOAP_ADDRESS);
      soapAddress.setLocationURI(uri);
      port.addExtensibilityElement(soapAddress);
    } else {
      SOAPAddress soapAddress = (SOAPAddress) extRegistry.createExtension(
          Port.class, SOAPConstants.Q_ELEM_SOAP_ADDRESS);
      soapAddress.setLocationURI(uri);
      port.addExtensibilityElement(soapAddress);
    }
    definition.addService(service);
  }

  /**
   * Returns a stable prefix per namespace: the XSD namespace always maps to "xsd" and is not
   * counted. Other URIs are numbered in first-seen order from the map size, so the first gets
   * "nsx1" and the second "nsx2". Null yields null.
   */
  private String getPrefix(String nsUri) {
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
   * Looks up the service by id; only services implementing WebServiceParameterProvider contribute
   * parameters, others give an empty list. Any failure, including errors, is wrapped with the
   * service id.
   */
  private List<BodyParameter> getBodyParameters(String serviceId)
      throws WebServiceException {
    try {
      RTXService service = rtx.getService(serviceId);
      if (service instanceof WebServiceParameterProvider) {
        return ((WebServiceParameterProvider) service).getBodyParameters();
      }
      return Collections.emptyList();
    } catch (Throwable e) {
      throw new WebServiceException("Unable to compute body parameters for service '" + serviceId + "'", e);
    }
  }
}
