package com.cyderex.rtx.blob;

import com.google.common.io.Files;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.SessionContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.form.FormBeanKey;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the {@link Blob} that refers to an uploaded form-file.
 * The form-file is looked up lazily in the session form bean:
 * - when the getLength() method is invoked on this blob, it returns the value of file.getSize() (cached afterwards)
 * - when the getInputStream() method is invoked on this blob, a new InputStream for the form-file is obtained by invoking file.getInputStream()
 */
public class FormBlob implements Blob {

	private static final long serialVersionUID = -6478005585659291894L;
	private static final String FIELD_PARAMETER = "field";
	private static final String MODULE_CONTEXT_PARAMETER = "mc";
	private static final String MODULE_ID = "mid";		
	public static final String FIELD_PATH_SEPARATOR = ".";
		
	private final String name;
	private final String fieldPath;
	private final ModuleContext moduleContext;
	private final String moduleId;
	
	/**
	 * Return true if the String is a FormBlob reference
	 * 
	 * @param value the string to check
	 * @return a boolean value
	 */
	public static final boolean isInstance(String value) {
		// "field=" must appear after position 0. So "a.txt?field=p.f" matches, but a string that
		// starts with "field=" does not.
		if(value != null && value.indexOf(FIELD_PARAMETER + "=") > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * -1 means the size is not known yet. Any value of 0 or more is cached by getLength.
	 */
	private long length;
	
	/**
	 * Creates a FormBlob instance
	 * 
	 * @param name the FormBlob name
	 * @param fieldPath the data model path to the form file property
	 * @param moduleContext the module context
	 * @param rtx the RTXManager
	 * @throws RTXException 
	 */
	protected FormBlob(String name, String fieldPath, ModuleContext moduleContext, RTXManager rtx) throws RTXException {
		length = -1;
		// The path must be a page id and a field id joined by ".", because getFormFile splits it
		// at the first separator.
		if(StringUtils.isBlank(fieldPath) || fieldPath.indexOf(FIELD_PATH_SEPARATOR) == -1) {
			throw new RTXException("Invalid form field path '" + fieldPath + "'");
		}
		this.name = name;
		this.fieldPath = fieldPath;
		this.moduleContext = moduleContext;
		// The module id comes from the current model service, not from a reference.
		this.moduleId = rtx.getModelService().getModelId();		
	}
	
	/**
	 * Creates a FormBlob instance from a string reference
	 * 
	 * @param ref the string reference
	 * @param manager the RTXManager
	 * @throws RTXException
	 */
	public FormBlob(String ref, RTXManager manager) throws RTXException {
		length = -1;
		// The reference has the form "name?field=page.field&mc=...&mid=...", as built by
		// getReference. Unknown parameters are ignored, and a repeated one keeps its last value.
		this.name = StringUtils.substringBefore(ref, "?");
		String[] params = StringUtils.split(StringUtils.substringAfter(ref, "?"), "&");
		String tempField = null;
		ModuleContext tempContext = null;
		String tempModuleId = null;
		for (int i = 0; i < params.length; i++) {
			String pid = StringUtils.substringBefore(params[i], "=");
			if(FIELD_PARAMETER.equals(pid)) {
				tempField = StringUtils.substringAfter(params[i], "=");
			} else if (MODULE_CONTEXT_PARAMETER.equals(pid)) {
				tempContext = ModuleContext.provideNew(StringUtils.substringAfter(params[i], "="), manager);
			} else if (MODULE_ID.equals(pid)) {
				tempModuleId = StringUtils.substringAfter(params[i], "=");
			}
		}
		this.fieldPath = tempField;
		this.moduleContext = tempContext;
		this.moduleId = tempModuleId;
		if(StringUtils.isBlank(this.fieldPath) || fieldPath.indexOf(FIELD_PATH_SEPARATOR) == -1) {
			throw new RTXException("Invalid form file path '" + this.fieldPath + "'");
		}
	}

	/**
	 * Retrieves from the session form bean the form-file object referred by this blob
	 * 
	 * @throws RTXException if the current request or session cannot be retrieved, the field path is invalid or the form-file cannot be read
	 */
	protected Object getFormFile() throws RTXException {
		
		if(StringUtils.isBlank(fieldPath)) {
			throw new RTXException("Unable to retrieve form file for '" + fieldPath + "'");
		}
		
		Object request = ThreadLocalContext.getValue("HTTP_SERVLET_REQUEST");
		if(request == null) {
			throw new RTXException("Missing request, unable to retrieve form file for '" + fieldPath + "' ");
		}
		// Example: "page1.upload" gives page id "page1" and field id "upload". With "a.b.c" the
		// field id is "b.c".
		String pageId = StringUtils.substringBefore(fieldPath, FIELD_PATH_SEPARATOR);
		String fieldId = StringUtils.substringAfter(fieldPath, FIELD_PATH_SEPARATOR);
		
		if(StringUtils.isBlank(pageId) || StringUtils.isBlank(fieldId)) {
			throw new RTXException("Unable to retrieve form file for '" + fieldPath + "'");
		} 
		SessionContext sessionContext = ThreadLocalContext.getSessionContext();
		if(sessionContext == null){
			throw new RTXException("Missing session, unable to retrieve form file for '" + fieldPath + "'");
		} else {
			try {
				Object formBean = FormBeanKey.of(pageId, moduleContext, moduleId).get(sessionContext);
				if(formBean == null) {
					// No form bean in the session means no uploaded file, so this returns null
					// rather than an error.
					return null;
				} else {
					// The uploaded file is the "file" property of the named form field.
					return Beans.getProperty(formBean, fieldId + ".file");
				}
			} catch (Throwable t) {
				throw new RTXException("Cannot retrieve form-file form form-blob " + this);
			}
		}
	}


	@Override
	public InputStream getInputStream() throws DataException {
		InputStream inStream = null;
		try {
			Object file = getFormFile();
			if(file == null) {
				inStream = null;
			} else {
				// Each call opens a new stream on the form file, and the caller owns and closes
				// it.
				inStream = (InputStream) Beans.getProperty(file, "inputStream");
			}
		} catch (Throwable t) {
			throw new DataException("Unable to open an input stream to the form file: '" + fieldPath + "'");
		}
		return inStream;
	}


	@Override
	public long getLength() throws DataException {
		if(length > -1) {
			return length;
		}
		try {
			Object file = getFormFile();
			// When the file is absent, length stays -1, so the next call looks it up again.
			if(file != null) {
				Object size = Beans.getProperty(file, "size");
				length = (size instanceof Number) ? ((Number)size).longValue() : -1;
			}
		} catch (Throwable t) {
			throw new DataException("Unable to compute length of form file: '" + fieldPath + "'");
		}
		return length;
	}
	
	
	/**
	 * Form uploads carry no checksum here.
	 */
	public String getChecksum() throws DataException {
		return null;
	}
	
	
	protected void setLength(long length) {
		this.length = length;
	}
	

	@Override
	public String getName() {
		return name;
	}

	
	public String getType() {
		// Example: "report.pdf" gives "pdf".
		return Files.getFileExtension(getName()); 
	}


	public String getReference() {
		StringBuilder sb = new StringBuilder();
		sb.append(getName()).append('?');
		sb.append(FIELD_PARAMETER).append('=').append(fieldPath);
		// The module context and module id are added only when present, matching what the string
		// constructor accepts.
		if(moduleContext != null && !moduleContext.isEmpty()) {
			sb.append('&');
			sb.append(MODULE_CONTEXT_PARAMETER).append('=').append(moduleContext.getContextValue("."));
		}
		if(!StringUtils.isBlank(moduleId)) {
			sb.append('&');
			sb.append(MODULE_ID).append('=').append(moduleId);
		}
		return sb.toString();
			
	}

	@Override
	public String toString() {
		// The reference string lets Blobs.of rebuild a FormBlob from this text.
		return getReference();
	}
}
