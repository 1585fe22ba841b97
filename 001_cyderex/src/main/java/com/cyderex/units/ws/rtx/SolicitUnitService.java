package com.cyderex.units.ws.rtx;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.ws.ServiceMode;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The unit at the start of a web-service operation. It reads the values of its body parameters
 * from the request document (wsInputDocument), and those of its query-string parameters
 * ("<id>.<name>", as WSFilter passes them) and headers from the HTTP request, and those of its
 * form-data parameters from the parts of a multipart/form-data request (a String or, for a File,
 * the part's BLOB), and hands them on as the properties of its result bean, named after the
 * parameters, for the outgoing links to propagate. A missing or invalid value ends the unit with
 * the "error" result code and the reason as errorMessage.
 */
public class SolicitUnitService extends WebServiceUnitService {

	public SolicitUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
		super(serviceId, manager, descriptor);
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		ExtendedOperationUnitBean unitBean= new ExtendedOperationUnitBean();
		try {
			Object input= operationContext.get("wsInputDocument");
			for (BodyParameter parameter : getBodyParameters()) {
				List<Object> values= readBodyValues(parameter, input, operationContext);
				if (values.isEmpty() && parameter.getMinCard() > 0)
					throw new RTXException("Missing body parameter " + parameter);
				if (parameter.getMaxCard() != 1)
					unitBean.put(parameter.getName(), values);
				else
					unitBean.put(parameter.getName(), values.isEmpty() ? null : values.get(0));
			}
			HttpServletRequest request= (HttpServletRequest) operationContext.get("HTTP_SERVLET_REQUEST");
			for (QueryStringParameter parameter : getQueryStringParameter()) {
				String[] values= request.getParameterValues(getId() + "." + parameter.getName());
				if (values == null) {
					unitBean.put(parameter.getName(), parameter.getDefaultValue());
				} else if (values.length == 1) {
					unitBean.put(parameter.getName(), XsdBaseTypeConverters.toJavaValue(parameter.getXsdBaseType(), values[0]));
				} else {
					Object[] converted= new Object[values.length];
					for (int i= 0; i < values.length; i++)
						converted[i]= XsdBaseTypeConverters.toJavaValue(parameter.getXsdBaseType(), values[i]);
					unitBean.put(parameter.getName(), converted);
				}
			}
			for (Header header : getHeaders()) {
				String value= request.getHeader(header.getName());
				unitBean.put(header.getName(), value != null ? value : header.getDefaultValue());
			}
			for (FormDataParameter parameter : getFormDataParameters()) {
				Map parts= (Map) operationContext.get(FormDataParameter.FormDataParameterType.FILE == parameter.getType() ? RTXConstants.WS_FORM_DATA_FILE_PARTS : RTXConstants.WS_FORM_DATA_STRING_PARTS);
				Object value= parts != null ? parts.get(parameter.getName()) : null;
				if (value == null)
					throw new RTXException("Missing form-data parameter " + parameter.getName());
				unitBean.put(parameter.getName(), value);
			}
		} catch (Exception err) {
			logDebug("Unable to read the request: " + err);
			ExtendedOperationUnitBean errorBean= new ExtendedOperationUnitBean(false);
			errorBean.setErrorMessage(err.getMessage());
			errorBean.setException(err);
			return errorBean;
		}
		return unitBean;
	}

	/**
	 * The values of one body parameter. In SOAP they are the Body children of its element name
	 * (the children of the first Body child with the RPC style); in a REST XML document, the
	 * children of the root. A JSON document is the value itself when the unit has one body
	 * parameter, otherwise the field named after the element; an array gives several values.
	 */
	private List<Object> readBodyValues(BodyParameter parameter, Object input, Map operationContext) throws Exception {
		List<Object> values= new ArrayList<Object>();
		if (input instanceof Document) {
			Element container= ((Document) input).getRootElement();
			if (ServiceMode.SOAP == ServiceMode.of(operationContext.get("com.cyderex.rtx.WR_SERVICE_MODE"))) {
				container= SoapDocumentReader.getSOAPBody(container);
				WebServicesModel.OperationModel operationModel= (WebServicesModel.OperationModel) operationContext.get("com.cyderex.rtx.WS_OPERATION_MODEL");
				if (operationModel != null && SoapBindingStyle.RPC_LITERAL == operationModel.port.soapBindingStyle)
					container= (Element) container.elements().get(0);
			}
			for (Object elem : container.elements(parameter.getNodeQName())) {
				if (parameter.getXsdProvider() != null)
					values.add(XsdService.createXmlDocumentReader(parameter.getXsdProvider(), parameter.getNodeQName(), parameter.getXsdMapping()).read((Element) elem));
				else
					values.add(XsdBaseTypeConverters.toJavaValue(parameter.getXsdBaseType(), ((Element) elem).getText()));
			}
		} else if (input instanceof JsonNode) {
			JsonNode node= getBodyParameters().size() == 1 ? (JsonNode) input : ((JsonNode) input).get(parameter.getNodeQName().getName());
			if (node == null || node.isNull())
				return values;
			List<JsonNode> nodes= new ArrayList<JsonNode>();
			if (node.isArray() && parameter.getMaxCard() != 1) {
				for (JsonNode item : node)
					nodes.add(item);
			} else {
				nodes.add(node);
			}
			for (JsonNode item : nodes) {
				if (parameter.getXsdProvider() != null)
					values.add(XsdService.createJsonDocumentReader(parameter.getXsdProvider(), parameter.getNodeQName(), parameter.getXsdMapping()).read(item));
				else
					values.add(XsdBaseTypeConverters.toJavaValue(parameter.getXsdBaseType(), item.asText()));
			}
		}
		return values;
	}

}
