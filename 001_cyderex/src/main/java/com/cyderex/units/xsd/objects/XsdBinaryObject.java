/*
 * Exposes RTX BLOB data as a schema binary object: its name is the BLOB data's string form, and
 * its content comes from the stream that openFileInputStream returns on each call.
 */
package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.xsd.objects.IBinaryObject;

import java.io.InputStream;

public class XsdBinaryObject implements IBinaryObject {	
	
	public XsdBinaryObject(RTXBLOBData blobData) {
		this.blobData = blobData;
	}
	
	public String getName() {
		return this.blobData.toString();
	}
	
	public InputStream getInputStream() throws Exception {
		return this.blobData.openFileInputStream();
	}
	
	private final RTXBLOBData blobData;
}
