package com.cyderex.rtx.ws;

import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;
import javax.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * The project's Web Services model. Contains the list of all exposed Web
 * Services ports, operations, protected operations, paths, default parameters
 * etc.
 * 
 */
public final class WebServicesModel {

    /**
     * The Class PortModel. This is the model of an exposed service. A service
     * essentially maps a single service view.
     * 
     */
    public static final class PortModel {

        /** The internal id. */
        public final String id;

        /** The reference to the exposed service view. */
        public final String serviceViewId;

        /** The name of the exposed service view. */
        public final String serviceViewName;

        /** The access path. */
        public final String path;

        /** The name. */
        public final String name;

        /** The description. */
        public final String description;

        /** true if transport level security is required for this port. */
        public final boolean isSecure;

        /** The Web Service Model containing this port. */
        public final WebServicesModel webServicesModel;

        /**
         * The SOAP versions for this port. When none is specified, the model
         * defaults are used.
         */
        public final List<SoapVersion> soapVersions;

        /** The default SOAP binding style for this port. */
        public final SoapBindingStyle soapBindingStyle;

        /** The SOAP aware flag. */
        public final boolean isSoapAware;

        /** The REST aware flag. */
        public final boolean isRestAware;

        /** The List of all exposed operations. */
        private final List<OperationModel> operations;

        /** The map of exposed operations indexed by their internal key. */
        private final Map<String, OperationModel> operationsByKey;

        /**
         * Instantiates a new port model.
         * 
         * @param descr
         *            the descriptor
         * @param webServicesModel
         *            the web services model
         */
        PortModel(Element descr, WebServicesModel webServicesModel) {
            // Missing attributes default to the empty string, never null.
            this.id = descr.attributeValue("id", "");
            this.serviceViewId = descr.attributeValue("serviceViewId", "");
            this.serviceViewName = descr.attributeValue("serviceViewName", "");
            this.path = descr.attributeValue("path", "");
            this.name = descr.attributeValue("name", "");
            this.description = descr.valueOf("Description");
            // Only the exact value "true" enables security. A missing value or any other spelling
            // leaves it off.
            this.isSecure = "true".equals(descr.attributeValue("secure"));
            this.webServicesModel = webServicesModel;
            boolean soapAwareTemp = false;
            boolean restAwareTemp = false;
            List<OperationModel> temp = new ArrayList<OperationModel>();
            Map<String, OperationModel> tempOperationsByKey = new HashMap<String, OperationModel>();
            for (Iterator<?> i = descr.elementIterator("Operation"); i.hasNext();) {
                // The port passes itself before all of its own fields are set; the operation
                // constructor only stores the reference.
                OperationModel operationModel = new OperationModel((Element) i.next(), this);
                temp.add(operationModel);
                // A duplicate key replaces the earlier operation in the map, while the list keeps
                // both.
                tempOperationsByKey.put(operationModel.key, operationModel);
                // The port is SOAP-aware or REST-aware if at least one of its operations is.
                soapAwareTemp |= operationModel.isSoapAware;
                restAwareTemp |= operationModel.isRestAware;
            }
            this.operations = Collections.unmodifiableList(temp);
            this.operationsByKey = Collections.unmodifiableMap(tempOperationsByKey);
            this.isSoapAware = soapAwareTemp;
            this.isRestAware = restAwareTemp;
            String versions = descr.valueOf("@soapVersion");
            List<SoapVersion> tempVersions = new ArrayList<SoapVersion>();
            if (!StringUtils.isBlank(versions)) {
                // Versions are pipe-separated, and unknown ones are dropped.
                for (String version : StringUtils.split(versions, "|")) {
                    SoapVersion soapVersion = SoapVersion.getByVersion(version);
                    if (soapVersion != null) {
                        tempVersions.add(soapVersion);
                    }
                }
            }
            // This also applies when every listed version is unknown. The model's list is shared,
            // not copied. It is already set because the model assigns it before building its
            // ports.
            if (tempVersions.isEmpty()) {
                this.soapVersions = webServicesModel.soapVersions;
            } else {
                this.soapVersions = Collections.unmodifiableList(tempVersions);
            }
            SoapBindingStyle bindingStyle = SoapBindingStyle.get(descr.attributeValue("soapBindingStyle"));
            // Falls back to the model default, which is likewise assigned before the ports are
            // built.
            this.soapBindingStyle = bindingStyle != null ? bindingStyle : webServicesModel.soapBindingStyle;
        }

        /**
         * Gets all exposed operations.
         * 
         * @return the list of operation models
         */
        public List<OperationModel> getOperations() {
            return this.operations;
        }

        /**
         * Returns the operation identified by the given key.
         * 
         * @param operationKey
         *            the key
         * @return The operation model
         */
        public OperationModel getOperationByKey(String operationKey) {
            // Returns null for an unknown key.
            return this.operationsByKey.get(operationKey);
        }

        @Override
        public String toString() {
            return this.name + "[id:" + this.id + "]";
        }
    }

    /**
     * The Class OperationModel. This is the model of an exposed operation.
     * An operation essentially maps a single service view operation.
     * 
     */
    public static final class OperationModel {

        /** The internal id. */
        public final String id;

        /** The name. */
        public final String name;

        /** The key. */
        public final String key;

        /** The is protected. */
        public final boolean isProtected;

        /** The description. */
        public final String description;

        /** The namespace URI. */
        public final String namespaceUri;

        /** The path parameters, taken from the "/{...}" segments of the name. */
        public final List<String> pathParameters;

        /** The parent port. */
        public final PortModel port;

        /** The Soap Aware flag. */
        public final boolean isSoapAware;

        /** The REST Aware flag. */
        public final boolean isRestAware;

        /** The request content type. */
        public final ContentType requestContentType;

        /** The request HTTP method. */
        public final Method requestMethod;

        /** The responses. */
        public final List<ResponseModel> responses;

        /** The error responses. */
        public final List<ResponseModel> errorResponses;

        /** The http headers. */
        public final Set<String> headers;

        /**
         * Instantiates a new operation model.
         * 
         * @param descr
         *            the descriptor
         * @param port
         *            the port
         */
        OperationModel(Element descr, PortModel port) {
            this.id = descr.attributeValue("id", "");
            // The key falls back to the id when no key attribute is given.
            this.key = descr.attributeValue("key", this.id);
            this.name = descr.attributeValue("name", "");
            this.isProtected = "true".equals(descr.attributeValue("protected"));
            this.isSoapAware = "true".equals(descr.attributeValue("soapAware"));
            this.isRestAware = "true".equals(descr.attributeValue("restAware"));
            this.requestContentType = ContentType.of(descr.attributeValue("contentType"));
            this.requestMethod = Method.valueOf(descr.attributeValue("requestMethod", "POST"));
            this.port = port;
            this.description = descr.valueOf("Description");
            this.namespaceUri = descr.valueOf("NamespaceUri");
            List<String> tempPathParameters = new ArrayList<String>();
            // Collects the text between each "/{" and the next "}", e.g.
            // "orders/{id}/items/{itemId}" gives [id, itemId]. A name starting with "/{" also
            // yields its parameters. An unclosed "{" makes substring
            // throw.
            for (int start = this.name.indexOf("/{"); start >= 0; start = this.name.indexOf("/{", start + 2)) {
                tempPathParameters.add(this.name.substring(start + 2, this.name.indexOf('}', start)));
            }
            this.pathParameters = Collections.unmodifiableList(tempPathParameters);

            List<ResponseModel> tempResponses = new ArrayList<ResponseModel>();
            for (Object output : descr.selectNodes("Output")) {
                tempResponses.add(new ResponseModel((Element) output));
            }
            this.responses = Collections.unmodifiableList(tempResponses);
            Set<String> tempHeaders = new HashSet<String>();
            // The empty default keeps split from receiving null. An absent or empty attribute
            // gives no headers.
            String headers = StringUtils.defaultIfEmpty(descr.attributeValue("headers"), "");
            for (String header : StringUtils.split(headers, "|")) {
                tempHeaders.add(header);
            }
            this.headers = Collections.unmodifiableSet(tempHeaders);
            List<ResponseModel> tempErrorResponses = new ArrayList<ResponseModel>();
            // Fault elements reuse ResponseModel, and their element name makes the status default
            // 500.
            for (Object output : descr.selectNodes("Fault")) {
                tempErrorResponses.add(new ResponseModel((Element) output));
            }
            this.errorResponses = Collections.unmodifiableList(tempErrorResponses);
        }
    }

    /**
     * The Class ResponseModel. This is the model of an operation
     * response.
     * 
     */
    public static final class ResponseModel {

        /** The internal id. */
        public final String id;

        /** The name. */
        public final String name;

        /** The namespace URI. */
        public final String namespaceUri;

        /** The content type. */
        public final ContentType contentType;

        /** The HTTP status code, 500 by default for faults and 200 otherwise. */
        public final int statusCode;

        /** The required http headers. */
        public final Set<String> headers;

        /**
         * Instantiates a new response model.
         * 
         * @param descr
         *            the descriptor
         */
        ResponseModel(Element descr) {
            this.id = descr.attributeValue("id");
            this.name = descr.attributeValue("name");
            this.contentType = ContentType.of(descr.attributeValue("contentType"));
            this.namespaceUri = descr.valueOf("@nsURI");
            // The status defaults to 500 for a Fault element and 200 otherwise. A missing or
            // non-numeric statusCode also takes the default.
            int defaultStatutCode = "Fault".equals(descr.getName()) ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_OK;
            this.statusCode = NumberUtils.toInt(descr.attributeValue("statusCode"), defaultStatutCode);
            Set<String> tempHeaders = new HashSet<String>();
            String headers = StringUtils.defaultIfEmpty(descr.attributeValue("headers"), "");
            for (String header : StringUtils.split(headers, "|")) {
                tempHeaders.add(header);
            }
            this.headers = Collections.unmodifiableSet(tempHeaders);
        }
    }

    /** The default web service tns URI. */
    public static final String DEFAULT_TNS_URI = "http://www.webml.org/webservices/wsdl";

    /** The list of exposed ports. */
    private final List<PortModel> ports;

    /** The exposed ports indexed by their access path. */
    private final Map<String, PortModel> portsByPath;

    /** The exposed ports indexed by their internal id. */
    private final Map<String, PortModel> portsById;

    /**
     * The protected operations indexed by their internal id, with their name
     * as value.
     */
    private final Map<String, String> protectedOperations;

    /** The default web service target namespace URI. */
    private final String targetNamespaceURI;

    /** The default SOAP versions. */
    private final List<SoapVersion> soapVersions;

    /** The default SOAP binding style. */
    private final SoapBindingStyle soapBindingStyle;

    /**
     * Instantiates a new web services model.
     * 
     * @param webServicesModel
     *            the web services model
     */
    WebServicesModel(Element webServicesModel) {
        // An empty or missing tnsURI uses DEFAULT_TNS_URI.
        this.targetNamespaceURI = StringUtils.defaultIfEmpty(webServicesModel.valueOf("@tnsURI"), DEFAULT_TNS_URI);
        List<SoapVersion> tempVersions = new ArrayList<SoapVersion>();
        // An empty attribute falls back to the default version string. Unknown versions are
        // dropped; if all are dropped, the list is empty and getDefaultSoapVersion throws.
        for (String version : StringUtils.split(StringUtils.defaultIfEmpty(webServicesModel.valueOf("@soapVersion"), SoapVersion.DEFAULT.version), "|")) {
            SoapVersion soapVersion = SoapVersion.getByVersion(version);
            if (soapVersion != null) {
                tempVersions.add(soapVersion);
            }
        }
        this.soapVersions = Collections.unmodifiableList(tempVersions);
        // These defaults must be set before the ports are built, because PortModel reads them.
        SoapBindingStyle bindingStyle = SoapBindingStyle.get(webServicesModel.attributeValue("soapBindingStyle"));
        this.soapBindingStyle = bindingStyle != null ? bindingStyle : SoapBindingStyle.DEFAULT;
        List<PortModel> tempPorts = new ArrayList<PortModel>();
        Map<String, PortModel> tempPortsByPath = new HashMap<String, PortModel>();
        Map<String, PortModel> tempPortsById = new HashMap<String, PortModel>();
        Map<String, String> tempProtectedOperations = new HashMap<String, String>();
        for (Iterator<?> iterator = webServicesModel.selectNodes("ServicePort").iterator(); iterator.hasNext();) {
            PortModel port = new PortModel((Element) iterator.next(), this);
            tempPorts.add(port);
            // Duplicate paths or ids keep the last port in the maps, while the list keeps all
            // ports.
            tempPortsByPath.put(port.path, port);
            tempPortsById.put(port.id, port);
            for (OperationModel op : port.operations) {
                if (op.isProtected) {
                    // Keyed by operation id across all ports, so the same id on two ports keeps
                    // the later name.
                    tempProtectedOperations.put(op.id, op.name);
                }
            }

        }
        this.ports = Collections.unmodifiableList(tempPorts);
        this.portsByPath = Collections.unmodifiableMap(tempPortsByPath);
        this.portsById = Collections.unmodifiableMap(tempPortsById);
        this.protectedOperations = Collections.unmodifiableMap(tempProtectedOperations);
    }

    public SoapVersion getDefaultSoapVersion() {
        // The first listed version is the default. An empty list throws IndexOutOfBoundsException.
        return this.soapVersions.get(0);
    }

    public SoapBindingStyle getDefaultSoapBindingStyle() {
        return this.soapBindingStyle;
    }

    public String getTargetNamespaceURI() {
        return this.targetNamespaceURI;
    }

    /**
     * Returns null when no port has this path.
     */
    public PortModel getPortByPath(String path) {
        return this.portsByPath.get(path);
    }

    public PortModel getPortById(String id) {
        return this.portsById.get(id);
    }

    /**
     * Checks if the supplied port path is secured, that is if it requires
     * transport level security.
     * 
     * @param path
     *            the path
     * @return true, if the port is secured
     */
    public boolean isPortSecureByPath(String path) {
        PortModel port = this.portsByPath.get(path);
        // An unknown path counts as not secure.
        if (port != null && port.isSecure) {
            return true;
        }
        return false;
    }

    public Map<String, String> getProtectedOperations() {
        return this.protectedOperations;
    }

    public List<PortModel> getPorts() {
        return this.ports;
    }
}
