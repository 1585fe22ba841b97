package com.cyderex.units.ws.rtx;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.ServiceMode;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The unit at the end of a web-service operation, named as an Output or a Fault of it. It builds
 * the response document (wsOutputDocument) from the values of its body parameters, and sets
 * httpStatusCode from the Output/Fault and, in REST, wsResponseContentType. The value of a
 * parameter is the context entry "<id>.<name>"; when there is none, the entries
 * "<id>.<name>.<field>" make up a complex value. An XML document has a root named after the
 * Output/Fault that holds one element per value (SOAP puts them in the Body); a JSON document is
 * the value itself when the unit has one body parameter, otherwise an object with a field per
 * element name. Its headers are set on the HTTP response, from "<id>.<name>" or their value.
 */
public class ResponseUnitService extends WebServiceUnitService {

	public ResponseUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
		super(serviceId, manager, descriptor);
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		WebServicesModel.ResponseModel responseModel= getResponseModel();
		boolean rest= ServiceMode.REST == ServiceMode.of(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"));
		ContentType contentType= rest && responseModel != null ? responseModel.contentType : ContentType.XML;
		try {
			if (contentType.isJson())
				operationContext.put("wsOutputDocument", buildJsonDocument(operationContext));
			else
				operationContext.put("wsOutputDocument", buildXmlDocument(responseModel, operationContext));
		} catch (Exception err) {
			throw new RTXException("Unable to build the response document of " + getId(), err);
		}
		if (rest)
			operationContext.put("wsResponseContentType", contentType);
		operationContext.put("httpStatusCode", String.valueOf(responseModel != null ? responseModel.statusCode : HttpServletResponse.SC_OK));
		HttpServletResponse response= (HttpServletResponse) operationContext.get("HTTP_SERVLET_RESPONSE");
		for (Header header : getHeaders()) {
			Object value= getValue(header.getName(), operationContext);
			if (value == null)
				value= header.getDefaultValue();
			if (value != null && response != null)
				response.setHeader(header.getName(), value.toString());
		}
		return new ExtendedOperationUnitBean();
	}

	/**
	 * The Output or Fault of the web-services model whose id is the id of this unit, or null.
	 */
	private WebServicesModel.ResponseModel getResponseModel() throws RTXException {
		for (WebServicesModel.PortModel port : WSService.get(getManager()).getWebServicesModel().getPorts()) {
			for (WebServicesModel.OperationModel operation : port.getOperations()) {
				List<WebServicesModel.ResponseModel> responses= new ArrayList<WebServicesModel.ResponseModel>(operation.responses);
				responses.addAll(operation.errorResponses);
				for (WebServicesModel.ResponseModel response : responses) {
					if (getId().equals(response.id))
						return response;
				}
			}
		}
		return null;
	}

	private Document buildXmlDocument(WebServicesModel.ResponseModel responseModel, Map operationContext) throws Exception {
		Document document= DocumentHelper.createDocument();
		String name= responseModel != null && !StringUtils.isBlank(responseModel.name) ? responseModel.name : getId();
		String nsUri= responseModel != null && !StringUtils.isBlank(responseModel.namespaceUri) ? responseModel.namespaceUri : "urn:" + getId();
		Element root= document.addElement(QName.get(ClassHelper.toValidClassName(name), "", nsUri));
		for (BodyParameter parameter : getBodyParameters()) {
			for (Object value : getValues(parameter, operationContext)) {
				if (parameter.getXsdProvider() != null) {
					Document part= XsdService.createXmlDocumentBuilder(parameter.getXsdProvider(), parameter.getNodeQName(), parameter.getXsdMapping()).build(value);
					root.add(part.getRootElement().detach());
				} else {
					root.addElement(parameter.getNodeQName()).setText(XsdBaseTypeConverters.toXsdValue(parameter.getXsdBaseType(), value));
				}
			}
		}
		return document;
	}

	private JsonNode buildJsonDocument(Map operationContext) throws Exception {
		ObjectNode root= JsonNodeFactory.instance.objectNode();
		for (BodyParameter parameter : getBodyParameters()) {
			List<Object> values= getValues(parameter, operationContext);
			String name= parameter.getNodeQName().getName();
			if (parameter.getMaxCard() != 1) {
				ArrayNode array= root.putArray(name);
				for (Object value : values)
					array.add(toJson(parameter, value));
			} else if (!values.isEmpty()) {
				root.set(name, toJson(parameter, values.get(0)));
			}
		}
		if (getBodyParameters().size() == 1 && root.size() == 1)
			return root.elements().next();
		return root;
	}

	private JsonNode toJson(BodyParameter parameter, Object value) throws Exception {
		if (parameter.getXsdProvider() != null)
			return XsdService.createJsonDocumentBuilder(parameter.getXsdProvider(), parameter.getNodeQName(), parameter.getXsdMapping()).build(value);
		ArrayNode holder= JsonNodeFactory.instance.arrayNode();
		JsonDocumentUtils.setValue(holder, null, parameter.getXsdBaseType(), value);
		return holder.get(0);
	}

	/**
	 * The values of a body parameter: none, one, or the items of an array or collection.
	 */
	private List<Object> getValues(BodyParameter parameter, Map operationContext) {
		Object value= getValue(parameter.getName(), operationContext);
		if (value == null)
			return Collections.emptyList();
		if (value instanceof Object[])
			return Arrays.asList((Object[]) value);
		if (value instanceof Collection)
			return new ArrayList<Object>((Collection) value);
		return Collections.singletonList(value);
	}

	private Object getValue(String name, Map operationContext) {
		String key= getId() + "." + name;
		Object value= operationContext.get(key);
		if (value != null)
			return value;
		Map<String, Object> fields= new LinkedHashMap<String, Object>();
		for (Iterator i= operationContext.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry= (Map.Entry) i.next();
			if (entry.getValue() != null && String.valueOf(entry.getKey()).startsWith(key + "."))
				fields.put(StringUtils.removeStart(String.valueOf(entry.getKey()), key + "."), entry.getValue());
		}
		return fields.isEmpty() ? null : fields;
	}

}
