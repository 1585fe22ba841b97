package com.cyderex.rtx.ws;

import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Web Service Model.
 */
public final class WebServicesModel {

	/**
	 * The default TNS URI
	 */
	public static final String DEFAULT_TNS_URI = "http://www.webml.org/webservices/wsdl";

	/**
	 * The ports list
	 */
	private final List<PortModel> ports;

	/**
	 * The ports mapped by path.
	 */
	private final Map<String, PortModel> portsByPath;

	/**
	 * The secure operations.
	 */
	private final Map<String, String> protectedOperations;
	
	/**
	 * The target namespace URI.
	 */
	private final String targetNamespaceURI;

	/**
	 * The supported soap versions.
	 */
	private final List<SoapVersion> soapVersions;

	/**
	 * The default SOAP binding style.
	 */
	private final SoapBindingStyle soapBindingStyle;

	/**
	 * Constructor
	 * @param webServicesModel
	 * 		The model descriptor.
	 */
	public WebServicesModel(Element webServicesModel) {
		// An empty or missing tnsURI falls back to DEFAULT_TNS_URI.
		targetNamespaceURI = StringUtils.defaultIfEmpty(webServicesModel.valueOf("@tnsURI"), DEFAULT_TNS_URI);

		List<SoapVersion> tempVersions = new ArrayList<SoapVersion>();
		// The attribute lists versions separated by "|". Unrecognized versions are dropped, and
		// the first recognized one becomes the default.
		for(String version : StringUtils.split(StringUtils.defaultIfEmpty(webServicesModel.valueOf("@soapVersion"), SoapVersion.DEFAULT.version), "|")){
			SoapVersion soapVersion = SoapVersion.getByVersion(version);
			if(soapVersion != null){
				tempVersions.add(soapVersion);
			}
		}
		this.soapVersions = Collections.unmodifiableList(tempVersions);
	
		// A missing or unrecognized style falls back to SoapBindingStyle.DEFAULT.
		SoapBindingStyle bindingStyle = SoapBindingStyle.get(webServicesModel.attributeValue("soapBindingStyle"));
		this.soapBindingStyle = bindingStyle != null ? bindingStyle : SoapBindingStyle.DEFAULT;
		
		List<PortModel> tempPorts = new ArrayList<PortModel>();
		Map<String, PortModel> tempPortsByPath = new HashMap<String, PortModel>();
		Map<String, String> tempProtectedOperations = new HashMap<String, String>();
		// Ports read soapVersions and soapBindingStyle from this model as a fallback, so both must
		// be set before this loop.
		for(Iterator<?> i = webServicesModel.selectNodes("Port").iterator(); i.hasNext();) {
			PortModel port = new PortModel((Element) i.next(), this);
			tempPorts.add(port);
			// If two ports share a path, the later port wins the lookup, while the list keeps
			// both.
			tempPortsByPath.put(port.path, port);
			for (OperationModel op : port.operations) {
				if (op.isProtected) {
					// Protected operations map id to name across all ports. A repeated id keeps
					// the name from the last port.
					tempProtectedOperations.put(op.id, op.name);
				}
			}
		}
		ports = Collections.unmodifiableList(tempPorts);
		portsByPath = Collections.unmodifiableMap(tempPortsByPath);
		protectedOperations = Collections.unmodifiableMap(tempProtectedOperations);
	}

	public SoapVersion getDefaultSoapVersion(){
		// Throws IndexOutOfBoundsException when no version in soapVersion was recognized, since
		// the list is then empty.
		return soapVersions.get(0);
	}

	public SoapBindingStyle getDefaultSoapBindingStyle(){
		return soapBindingStyle;
	}

	public String getTargetNamespaceURI() {
		return targetNamespaceURI;
	}

	/**
	 * Gets a port by path
	 * @param path
	 * 		The searched path
	 * @return
	 * 		The corresponding port model.
	 */
	public PortModel getPortByPath(String path) {
		return  portsByPath.get(path);
	}

	/**
	 * Returns true if the port with the given path is secure.
	 * @param path
	 * 		The port path.
	 * @return
	 * 		True if the port exists and is secure.
	 */
	public boolean isPortSecureByPath(String path) {
		// An unknown path counts as not secure.
		PortModel port = portsByPath.get(path);
		if(port != null && port.isSecure){
			return true;
		}
		return false;
	}

	/**
	 * @return
	 * 		The protected operation ids
	 */
	public Map<String, String> getProtectedOperations() {
		return protectedOperations;
	}
	
	/**
	 * @return
	 * 		The port list.
	 */
	public List<PortModel> getPorts() {
		return ports;
	}

	/**
	 * The Port model.
	 */
	public static final class PortModel{

		/**
		 * Port identifier.
		 */
		public final String id;

		/**
		 * Port service view identifier.
		 */
		public final String serviceViewId;

		/**
		 * Port service view name.
		 */
		public final String serviceViewName;

		/**
		 * Port path.
		 */
		public final String path;

		/**
		 * Port name.
		 */
		public final String name;

		/**
		 * The portDescription.
		 */
		public final String description;

		/**
		 * True if the port is SSL enabled.
		 */
		public final boolean isSecure;

		/**
		 * The webServicesModel model
		 */
		public final WebServicesModel webServicesModel;

		/**
		 * The supported soap versions.
		 */
		public final List<SoapVersion> soapVersions;

		/**
		 * The default SOAP binding style.
		 */
		public final SoapBindingStyle soapBindingStyle;

		/**
		 * Port on which the SOAP protocol is available.
		 */
		public final boolean isSoapAware;

		/**
		 * Port on which the REST protocol is available.
		 */
		public final boolean isRestAware;

		/**
		 * Operation modesl
		 */
		private final List<OperationModel> operations;

		/**
		 * Operations by key.
		 */
		private final Map<String, OperationModel> operationsByKey;

		/**
		 * Constructor
		 * @param descr
		 * 		The descriptor for this port.
		 */
		PortModel(Element descr, WebServicesModel webServicesModel){
			// Missing attributes become "". A port without a path is therefore stored under the ""
			// key.
			id = descr.attributeValue("id", "");
			this.serviceViewId = descr.attributeValue("serviceViewId", "");
			this.serviceViewName = descr.attributeValue("serviceViewName", "");
			this.path = descr.attributeValue("path", "");
			this.name = descr.attributeValue("name", "");
			this.description = descr.valueOf("Description");
			this.isSecure = "true".equals(descr.attributeValue("secure"));
			this.webServicesModel = webServicesModel;
			boolean soapAwareTemp = false;
			boolean restAwareTemp = false;
			List<OperationModel> temp = new ArrayList<OperationModel>();
			Map<String, OperationModel> tempOperationsByKey = new HashMap<String, OperationModel>();
			// Operations are read in document order. A repeated key keeps only the later operation
			// in operationsByKey.
			Iterator<?> i = descr.elementIterator("Operation");
			while (i.hasNext()) {
				OperationModel operationModel = new OperationModel((Element) i.next(), this);
				temp.add(operationModel);
				tempOperationsByKey.put(operationModel.key, operationModel);
				// The port supports SOAP or REST as soon as any one of its operations does.
				soapAwareTemp = soapAwareTemp || operationModel.isSoapAware;  
				restAwareTemp = restAwareTemp || operationModel.isRestAware;
			}
			this.operations = Collections.unmodifiableList(temp);
			this.operationsByKey = Collections.unmodifiableMap(tempOperationsByKey);
			this.isSoapAware = soapAwareTemp;
			this.isRestAware = restAwareTemp;

			// A blank attribute, or one with no recognized version, reuses the model's list
			// instance instead of an empty list.
			String versions = descr.valueOf("@soapVersion");
			if(StringUtils.isBlank(versions)){
				this.soapVersions = webServicesModel.soapVersions;
			} else {
				List<SoapVersion> tempVersions = new ArrayList<SoapVersion>();
				for(String version : StringUtils.split(versions, "|")){
					SoapVersion soapVersion = SoapVersion.getByVersion(version);
					if(soapVersion != null){
						tempVersions.add(soapVersion);
					}
				}
				if(tempVersions.isEmpty()){
					this.soapVersions = webServicesModel.soapVersions;
				} else {
					this.soapVersions = Collections.unmodifiableList(tempVersions);
				}
			}

			SoapBindingStyle bindingStyle = SoapBindingStyle.get(descr.attributeValue("soapBindingStyle"));
			// A missing or unrecognized style inherits the model's style.
			this.soapBindingStyle = bindingStyle != null ? bindingStyle : webServicesModel.soapBindingStyle; 
		}

		public List<OperationModel> getOperations() {
			return operations;
		}

		public OperationModel getOperationByKey(String operationKey) {
			return operationsByKey.get(operationKey);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(name)
			.append("[id:")
			.append(id)
			.append("]");
			return sb.toString();
		}

	}

	/**
	 * The Operation model.
	 */
	public static final class OperationModel{
		
		/**
		 * The operation id.
		 */
		public final String id;

		/**
		 * The operation name.
		 */
		public final String name;

		/**
		 * Operation key.
		 */
		public final String key;

		/**
		 * True if the operation is secure.
		 */
		public final boolean isProtected;

		/**
		 * The operation description.
		 */
		public final String description;
		
		/**
		 * The namespaceUri
		 */
		public final String namespaceUri;
		
		/**
		 * The path parameters found in the operation name.
		 */
		public final List<String> pathParameters;
		
		/**
		 * The port model
		 */
		public final PortModel port;
		
		/**
		 * True if soap is enabled
		 */
		public final boolean isSoapAware;
		
		/**
		 * True if rest is enabled.
		 */
		public final boolean isRestAware;
		
		/**
		 * The content-type of the request.
		 */
		public final ContentType requestContentType;
		
		/**
		 * The request method.
		 */
		public final Method requestMethod;
		
		/**
		 * The response models.
		 */
		public final List<ResponseModel> responses;

		/**
		 * The error models.
		 */
		public final List<ResponseModel> errorResponses;
		
		/**
		 * Operation constructor
		 * @param descr
		 * 		The descriptor.
		 */
		OperationModel(Element descr, PortModel port) {
			id = descr.attributeValue("id", "");
			// When no key attribute is given, the key is the id.
			this.key = descr.attributeValue("key", id);
			name = descr.attributeValue("name", "");
			this.isProtected = "true".equals(descr.attributeValue("protected"));
			this.isSoapAware = "true".equals(descr.attributeValue("soapAware"));
			this.isRestAware = "true".equals(descr.attributeValue("restAware"));
			this.requestContentType = ContentType.of(descr.attributeValue("contentType"));
			// Without a requestMethod attribute, POST is used.
			this.requestMethod = Method.valueOf(descr.attributeValue("requestMethod", "POST"));
			this.port = port;
			this.description = descr.valueOf("Description");
			this.namespaceUri = descr.valueOf("NamespaceUri");
			List<String> tempPathParameters = new ArrayList<String>();
			// This collects the text between each "/{" and the next "}". For
			// "orders/{id}/items/{item}", "/{" at index 6 gives substring(8, 10) = "id". The next
			// search from 8 finds index 17 and gives "item". The loop runs while index >= 0, so a
			// "/{" at index 0 is also read. A "{" with no closing "}" makes substring
			// throw StringIndexOutOfBoundsException.
			for(int index = name.indexOf("/{"); index >= 0; index = name.indexOf("/{", index + 2)){
				tempPathParameters.add(name.substring(index + 2, name.indexOf('}', index)));
			}
			this.pathParameters = Collections.unmodifiableList(tempPathParameters);
			List<ResponseModel> tempResponses = new ArrayList<ResponseModel>();
			// Output elements become the normal responses. Fault elements below become
			// errorResponses.
			for( Object output : descr.selectNodes("Output")) {
				tempResponses.add(new ResponseModel((Element) output));
			}
			this.responses = Collections.unmodifiableList(tempResponses);
			List<ResponseModel> tempErrorResponses = new ArrayList<ResponseModel>();
			for( Object output : descr.selectNodes("Fault")) {
				tempErrorResponses.add(new ResponseModel((Element) output));
			}
			this.errorResponses = Collections.unmodifiableList(tempErrorResponses);
		}

	}	
	/**
	 * The response model.
	 */
	public static final class ResponseModel{
		
		/**
		 * The response id.
		 */
		public final String id;
		
		/**
		 * The response name.
		 */
		public final String name;
		
		/**
		 * This attribute is used only in SOAP messages.
		 */
		public final String namespaceUri;
		
		/**
		 * This is the format of the message.
		 */
		public final ContentType contentType;
		
		/**
		 * This attribute is used only in REST messages.
		 */
		public final int statusCode;
		
		/**
		 * The response constructor
		 * @param descr The descriptor.
		 */
		ResponseModel(Element descr) {
			// id and name are null when the attribute is absent, unlike the "" defaults in
			// OperationModel.
			id = descr.attributeValue("id");
			name = descr.attributeValue("name");
			contentType = ContentType.of(descr.attributeValue("contentType"));
			namespaceUri = descr.valueOf("@nsURI");
			// A Fault element defaults to status 500 and any other element to 200. A missing or
			// non-numeric statusCode falls back to that default.
			int defaultStatutCode = "Fault".equals(descr.getName()) ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_OK;
			statusCode = NumberUtils.toInt(descr.attributeValue("statusCode"), defaultStatutCode);
		}

	}	
	
}
