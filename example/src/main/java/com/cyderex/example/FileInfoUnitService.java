package com.cyderex.example;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXContentUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;

/**
 * The example's content unit that reads the file handed on as "&lt;id&gt;.file" (a BLOB reference,
 * such as a submitted form's file) and gives its name, size and SHA-256 digest; nothing without a
 * file.
 */
public class FileInfoUnitService extends AbstractService implements RTXContentUnitService {

	public FileInfoUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
		super(serviceId, manager, descriptor);
	}

	public Object execute(Map pageContext, Map sessionContext) throws RTXException {
		RTXBLOBData file= BLOBHelper.getRTXBLOBData(pageContext.get(getId() + ".file"), getManager());
		InputStream in= file != null ? file.openFileInputStream() : null;
		if (in == null)
			return null;
		Map info= new HashMap();
		try {
			info.put("digest", DigestUtils.sha256Hex(in));
		} catch (IOException e) {
			throw new RTXException("Unable to read " + file.getName(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		info.put("name", file.getName());
		info.put("size", Long.valueOf(file.getLength()));
		return info;
	}

	/** The unit has no output parameters. */
	public Object computeParameterValue(String parameterName, Map pageContext, Map sessionContext) {
		return null;
	}
}
