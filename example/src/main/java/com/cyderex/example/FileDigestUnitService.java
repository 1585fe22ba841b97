package com.cyderex.example;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.units.ws.rtx.ResponseUnitService;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;

/**
 * The example's response unit of the form-data operation: the size and the digest of the file
 * handed on as "&lt;id&gt;.file", computed with the algorithm named by the text "&lt;id&gt;.algorithm"
 * (e.g. MD5 or SHA-256).
 */
public class FileDigestUnitService extends ResponseUnitService {

	public FileDigestUnitService(String serviceId, RTXManager manager, Element descriptor) throws RTXException {
		super(serviceId, manager, descriptor);
	}

	public Object execute(Map operationContext, Map sessionContext) throws RTXException {
		RTXBLOBData file= (RTXBLOBData) operationContext.get(getId() + ".file");
		InputStream in= file.openFileInputStream();
		try {
			MessageDigest digest= MessageDigest.getInstance(String.valueOf(operationContext.get(getId() + ".algorithm")));
			operationContext.put(getId() + ".digest", Hex.encodeHexString(digest.digest(IOUtils.toByteArray(in))));
		} catch (Exception e) {
			throw new RTXException("Unable to digest " + file.getName(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		operationContext.put(getId() + ".size", Long.valueOf(file.getLength()));
		return super.execute(operationContext, sessionContext);
	}
}
