/*
 * Wraps an http or https URL as blob data that can only be read as a stream. isInstance checks the
 * prefix so callers can choose this type before building it. The constructor parses the URL and
 * takes its path as the name, which setFileName may replace and getExtension reads. Length,
 * existence, keys and transaction are not tracked: they give -1, false or null, and setTransaction
 * ignores its argument.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;

import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RemoteBLOBData implements RTXBLOBData, Serializable
{
	private static final long serialVersionUID = 8170338606073259730L;

	/**
	 * Method isInstance.
	 * 
	 * @param blobURL
	 * @return boolean
	 */
	public static final boolean isInstance(String blobURL)
	{
        if(blobURL != null)
        {
		if (blobURL.startsWith("http://") || blobURL.startsWith("https://"))
			return true;
		else
			return false;
        }
        else
		{
			return false;
        }
	}

	private URL blobURL;
	
	private String name;

	
	/**
	 * Constructor for RemoteBLOBData.
	 * @param blobURL
	 * @throws MalformedURLException
	 */
	public RemoteBLOBData(String blobURL)
		throws MalformedURLException
	{
		// Throws MalformedURLException for text the URL class cannot parse.
		this.blobURL = new URL(blobURL);
		name = this.blobURL.getPath();
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#getAttributeId()
	 */
	public String getAttributeId()
	{
		return null;
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#getKeyValues()
	 */
	public Map getKeyValues()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.RTXBLOBData#getLength()
	 */
	public long getLength() throws RTXException
	{
		return -1;
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#fileExists()
	 */
	public boolean fileExists() throws RTXException
	{
		return false;
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#getName()
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#setFileName(String)
	 */
	public void setFileName(String fileName)
	{
		name = fileName;
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#getExtension()
	 */
	public String getExtension()
	{
		// Example: "/docs/a.pdf" gives "pdf"; a name without a dot gives "".
		return StringUtils.substringAfterLast(name, ".");
	}

	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXBLOBData#isDB()
	 */
	public boolean isDB()
	{
		return false;
	}

	public boolean isVirtual() 
	{
		return false;
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#openFileInputStream()
	 */
	public InputStream openFileInputStream() throws RTXException
	{
		try 
		{
			// Each call opens a new connection, and the caller must close the returned stream.
			return blobURL.openStream();
		}
		catch(Exception e) 
		{
			throw new RTXException(
				"Unable to open the stream on the url '" + blobURL + "'",
				e);
		}
	}

	/**
	 * @see com.cyderex.rtx.RTXBLOBData#setTransaction(Map)
	 */
	public void setTransaction(Map conn) throws RTXException
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.cyderex.rtx.RTXBLOBData#getTransaction()
	 */
	public RTXTransaction getTransaction()
	{
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return blobURL.toString();
	}
}
