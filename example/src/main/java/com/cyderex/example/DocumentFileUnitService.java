package com.cyderex.example;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The example's unit that writes the XML documents handed on as "&lt;id&gt;.xmlDocument" (those of
 * an XML export) into the file named by its File element, in the upload directory, as the
 * children of a "documents" element; "{session}" in the name stands for the id of the session the
 * unit runs in. The catalog job (descr/catalogJob*.descr) and the session jobs
 * (descr/session*.descr, userLogin*.descr) end with it.
 */
public class DocumentFileUnitService extends AbstractService implements RTXOperationUnitService {

	private final String fileName;

	public DocumentFileUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
		super(serviceId, manager, descriptor);
		fileName= DescriptorHelper.getChildValue(descriptor, "File", true, this);
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		Document file= DocumentHelper.createDocument();
		Element root= file.addElement("documents");
		Object[] documents= BeanHelper.asObjectArray(operationContext.get(getId() + ".xmlDocument"));
		for (int i= 0; documents != null && i < documents.length; i++)
			root.add(((Document) documents[i]).getRootElement().createCopy());
		try {
			FileUtils.writeStringToFile(new File(getManager().getUploadDirectory(),
					StringUtils.replace(fileName, "{session}", ThreadLocalContext.getSessionId())), XMLUtils.toString(file), "UTF-8");
		} catch (IOException e) {
			throw new RTXException("Unable to write " + fileName, e);
		}
		return new ExtendedOperationUnitBean();
	}
}
