package com.cyderex.example;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.units.ws.rtx.ResponseUnitService;

import java.util.Map;

import org.dom4j.Element;

/**
 * The example's response unit: the total of its "sum" document is the sum of the two numbers
 * handed on as "&lt;id&gt;.a" and "&lt;id&gt;.b" (read as int values from a document, or path texts).
 */
public class SumUnitService extends ResponseUnitService {

	public SumUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
		super(serviceId, manager, descriptor);
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		int a= Integer.parseInt(String.valueOf(operationContext.get(getId() + ".a")));
		int b= Integer.parseInt(String.valueOf(operationContext.get(getId() + ".b")));
		operationContext.put(getId() + ".sum.total", Integer.valueOf(a + b));
		return super.execute(operationContext, sessionContext);
	}
}
