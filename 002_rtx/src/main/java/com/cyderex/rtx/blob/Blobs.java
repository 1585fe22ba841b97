/*
 * Static helpers that turn arbitrary request or bean values into Blob instances and derive
 * information from them: whether a blob is empty, its content as Base64, a display name, and a
 * byte count parsed from a size string. The methods share no state. of hands a value back as an
 * existing Blob, wraps it in a FileBlob, parses it as a FormBlob reference or passes it to the
 * BlobFactory. getDefaultBlobNameIfEmpty reads the domain model through the service's manager.
 */
package com.cyderex.rtx.blob;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.blob.FileBlob;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public final class Blobs {

	public static Blob of(Object object, RTXManager rtx) throws RTXException {
		if(object == null) {
			return null;
		}
		// Only the first element of an array value is used, as with a multi-valued request
		// parameter.
		if(object.getClass().isArray()) {
			object = ((Object[])object)[0];
		}
		if(object == null)  {
			return null;
		}
		// The type checks run before string conversion, so Blob and File values are kept as they
		// are rather than turned into text.
		if(object instanceof Blob) {
			return (Blob)object;
		}
		if(object instanceof File) {
			return new FileBlob((File) object);
		}
		String value = BeanHelper.asString(object);
		if(StringUtils.isBlank(value)) {
			return null;
		}
		// Strings that contain "field=" after their first character are read as references to an
		// uploaded form file; any other text goes to the factory along with the domain model.
		if(FormBlob.isInstance(value)) {
			return new FormBlob(value, rtx);
		}
		DomainModel domainModel = rtx.getModelService().getDomainModel();
		return BlobFactory.newBlob(value, domainModel);
	}


	public static boolean isEmpty(Blob blob) throws RTXException {
		try {
			if (blob == null) {
				return true;
			}
			if (blob instanceof EmptyBlob) {
				return true;
			}
			// A blob counts as empty when it has neither a name nor a positive length; any failure
			// from these getters is rethrown as an RTXException.
			if(StringUtils.isBlank(blob.getName()) && blob.getLength() <= 0) {
				return true;
			}
			return false;
		} catch (Throwable t) {
			throw new RTXException("Unable to determine blob emptyness", t);
		}
	}
	

	public static String toBase64(Blob blob) throws RTXException {
		InputStream inStream = null;
		try {
			inStream = blob.getInputStream();
			// A missing stream yields null rather than an empty encoding.
			if(inStream == null) {
				return null;
			}
			
			BufferedInputStream bInStream = new BufferedInputStream(inStream);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			
			// The whole content is buffered in memory before encoding, read 8 KB at a time.
			byte buff[] = new byte[8 * 1024];
			int read = bInStream.read(buff);
			while (read != -1) {
				outStream.write(buff, 0, read);
				read = bInStream.read(buff);
			}
			outStream.flush();
			byte[] allBytes = outStream.toByteArray();
			outStream.close();

			return new String(Base64.encodeBase64(allBytes), "ASCII");
		} catch (Throwable t) {
			throw new RTXException("Unable to read BLOB '" + blob.toString() + "'", t);
		} finally {
			// Runs on every path, so the source stream is closed even after a read or encoding
			// error.
			IOUtils.closeQuietly(inStream);
		}
	}


	public static String getBlobName(Object value) {
		if(value == null) {
			return null;
		} else if(value instanceof Blob) {
			return ((Blob)value).getName();
		} else {
			String name = value.toString();
			// A slash takes precedence over a query: "dir/a.pdf" gives "a.pdf" and
			// "a.pdf?field=p.f" gives "a.pdf", while "dir/a.pdf?x=1" gives "a.pdf?x=1".
			if(StringUtils.contains(name, "/")) {
				return StringUtils.substringAfterLast(name, "/");
			} else if(StringUtils.contains(name, "?")) {
				return StringUtils.substringBefore(name, "?");
				
			} else {
				return name;
			}
		}
	}

	public static String getDefaultBlobNameIfEmpty(String candidateName, String attrId, Service service)
		throws RTXException {
		if(StringUtils.isBlank(candidateName)) {
			BlobAttributeModel attribute = (BlobAttributeModel) service.getManager().getModelService().getDomainModel().getAttributeModel(attrId);

			// Falls back first to the attribute's configured default blob name, then to the
			// attribute's own name.
			candidateName = attribute.getBlobDefaultName();
			if(StringUtils.isBlank(candidateName)) {
				candidateName = attribute.getName();
			}
		}
		return candidateName;
	}


	/**
	 * Convert a string representing a size (eg. 10M) to the corresponding byte numerical value
	 *
	 * @param sizeString		the size string (eg. 10M)
	 * @param defaultSize		the default size
	 * @return					the size in bytes
	 */
	public static long convertSizeToBytes(String sizeString, long defaultSize) {
		int factor = 1;
		if (sizeString.endsWith("K")) {
			factor *= 1024;
		} else if (sizeString.endsWith("M")) {
			factor *= (1024 * 1024);
		} else if (sizeString.endsWith("G")) {
			factor *= (1024 * 1024 * 1024);
		}
		// Strips the suffix letter only when one was recognised: "10M" becomes "10", which gives
		// 10 × 1048576 = 10485760.
		if (factor != 1) {
			sizeString = sizeString.substring(0, sizeString.length() - 1);
		}

		long size = 0;
		try {
			size = Long.parseLong(sizeString);
		} catch (NumberFormatException e) {
			// On unparsable input the default is returned unscaled, so "xK" with a default of 500
			// yields 500, not 512000.
			size = defaultSize;
			factor = 1;
		}

		return size * factor;
	}
}
