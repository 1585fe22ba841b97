package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

/**
 * Form BLOB data whose form file object is already held. No session lookup is needed to reach the
 * file.
 */
public class UploadedBLOBData extends FormBLOBData
{
	private static final long serialVersionUID = -6478005585659291894L;
	
	private final Object formFile;
	
	/**
	 * Creates an instance of UploadedBLOBData.
	 * 
	 * @param name the path of the uploaded parameter
	 * @param formFile the uploaded form file instance
	 * @param length the length of the upload file
	 * @param fieldPath the field path in the form of <form name>.<field name>
	 * @param mgr the RTXManager to use for this object.
	 * @throws RTXException if the field path is invalid
	 */
	public UploadedBLOBData(String name, 
							Object formFile, 
							long length, 
							String fieldPath, 
							RTXManager mgr) throws RTXException
	{
		super(name, fieldPath, mgr);
		this.formFile= formFile;
		// Presetting the length lets getLength return it directly whenever it is above -1.
		this.length= length;  
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.blob.FormBLOBData#getFormFile()
	 */
	protected Object getFormFile() throws RTXException
	{
		// A null form file makes openFileInputStream return null.
		return formFile;
	}
}
