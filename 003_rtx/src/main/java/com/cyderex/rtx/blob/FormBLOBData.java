package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ThreadLocalContext;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

public class FormBLOBData extends BLOBData
{
	private static final long serialVersionUID = -6478005585659291894L;

	
	public static final String QUERY_STRING_PREFIX= "?field=";
	
	public static final String FIELD_PATH_SEPARATOR= ".";
	
	/**
	 * Example of syntax:
	 * /WEB-INF/upload/organization_allegati_1266745648409.doc?field=organization_1.uploadAllegato2
	 *
	 */
	public static final boolean isInstance(String fileRef) {
		if (fileRef != null) {
			// The check is for a position greater than zero, so a reference that starts with
			// "?field=" (an empty file path) is not treated as a form reference.
			if (fileRef.indexOf(QUERY_STRING_PREFIX) > 0) {
				return true;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}		
    }
		
	private final String fieldPath;
	
	/**
	 * Creates an instance of FormBLOBData.
	 * 
	 * @param name the path of the form parameter
	 * @param fieldPath the field path in the form of <form name>.<field name>
	 * @param mgr the RTXManager to use for this object.
	 * @throws RTXException if the field path is invalid
	 */
	public FormBLOBData(String name, String fieldPath, RTXManager mgr) throws RTXException
	{
		super(name, mgr);
		if (StringUtils.isBlank(fieldPath) || fieldPath.indexOf(FIELD_PATH_SEPARATOR) == -1)
			throw new RTXException(
				"Invalid form field path '" + fieldPath + "'");
		this.fieldPath = fieldPath;
	}
	
	/**
	 * Creates an instance of FormBLOBData.
	 * 
	 * @param fileRef the form file reference
	 * @param mgr the RTXManager to use for this object.
	 * @throws RTXException if the reference has a wrong syntax or the file path/form field is wrong
	 */
	public FormBLOBData(String fileRef, RTXManager mgr) throws RTXException
	{
		// The name is the part before "?field=". For example, "/up/a.doc?field=p1.f2" gives the
		// name "/up/a.doc" and the field path "p1.f2".
		super(StringUtils.substringBefore(fileRef, QUERY_STRING_PREFIX), mgr);
		if (fileRef.indexOf(QUERY_STRING_PREFIX) == -1)
			throw new RTXException(
				"Invalid form file reference '" + fileRef + "'");
		this.fieldPath= StringUtils.substringAfter(fileRef, QUERY_STRING_PREFIX);
		// The field path must contain a "." somewhere. Blank page or field ids around it are
		// rejected only later, in getFormFile.
		if (StringUtils.isBlank(fieldPath) || fieldPath.indexOf(FIELD_PATH_SEPARATOR) == -1)
			throw new RTXException(
				"Invalid form file path '" + fieldPath + "'");
	}
		
	/**
	 * Utility method to retrieve the actual file.
	 * 
	 * @return the form file instance
	 * @throws RTXException if any error occurs
	 */
	protected Object getFormFile() throws RTXException
	{
		RTXBLOBService blobService= mgr.getBLOBService();

		if (StringUtils.isBlank(fieldPath))
			throw new RTXException(
				"Unable to retrieve form file for '"
					+ fieldPath
					+ "'");

		// Retrieve servlet request
		Object request= ThreadLocalContext.getValue("HTTP_SERVLET_REQUEST");
		if (request == null)
			throw new RTXException(
				"Missing request, unable to retrieve form file for '"
					+ fieldPath
					+ "' ");
			
		// The path is split at the first ".", so "p1.f.x" gives page "p1" and field "f.x".
		String pageId = StringUtils.substringBefore(fieldPath, FIELD_PATH_SEPARATOR);
		String fieldId = StringUtils.substringAfter(fieldPath, FIELD_PATH_SEPARATOR);

		if (StringUtils.isBlank(pageId) || StringUtils.isBlank(fieldId))
			throw new RTXException(
				"Unable to retrieve form file for '"
					+ fieldPath
					+ "'");

		// Retrieve session
		Object session = BeanHelper.getBeanProperty(request, 
				"session", blobService);
		if (session == null)
			throw new RTXException(
				"Missing session, unable to retrieve form file for '"
					+ fieldPath
					+ "' ");

		// Retrieve the page action form bean in the session
		Object formBean= null;
		try
		{
			// The session is reached through reflection, so any session type with
			// getAttribute(String) works. The bean key is the page id plus "FormBean", e.g.
			// "p1FormBean".
			formBean= session.getClass().getMethod("getAttribute", new Class[] {String.class})
									.invoke(session, new Object[] {pageId + "FormBean"});
		}
		catch(Exception e)
		{
			throw new RTXException(
				"Unable to retrieve form bean for '" + pageId + "'");
		}
			
		// Retrieve field property in the page action form bean
		return formBean == null
					? null
					: BeanHelper.getBeanProperty(formBean, fieldId, blobService);  
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXBLOBData#openFileInputStream()
	 */
	public InputStream openFileInputStream() throws RTXException
	{
		Object formFile= getFormFile();
		
		if (formFile != null)
		{
			try 
			{
				// Retrive the input stream on the form file
				return (InputStream) BeanHelper.getBeanProperty(
					formFile, 
					"inputStream",
					mgr.getBLOBService());
			}
			catch(Throwable e)
			{
				throw new RTXException(
					"Unable to open an input stream to the form file: '" + fieldPath + "'");
			}
		}
		else
			return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXBLOBData#getLength()
	 */
	public long getLength() throws RTXException
	{
		// A length above -1 is already known and is returned without reading the session again.
		if (length > -1)
			return length;
		
		Object formFile= getFormFile();
		
		if (formFile != null)
		{
			try 
			{
				// Retrive the file size
				Object oFileSize = BeanHelper.getBeanProperty(
									formFile, 
									"fileSize",
									mgr.getBLOBService());
				// Only an Integer file size is used. Any other value leaves -1, so the next call
				// looks it up again.
				length= oFileSize instanceof Integer 
							? ((Integer) oFileSize).intValue()
							: -1;
			}
			catch(Throwable e)
			{
				throw new RTXException(
					"Unable to compute length of form file: '" + fieldPath + "'");
			}
		}
		
		return length;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXBLOBData#fileExists()
	 */
	public boolean fileExists() throws RTXException
	{
		return false;
	}
			
	public boolean isVirtual() 
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// This rebuilds the same "<name>?field=<path>" syntax that the string constructor parses.
		return getName() + QUERY_STRING_PREFIX + fieldPath;
		
	}
}
