/*
 * Adds two operations to the large-object persister contract: writing binary data to a stream and
 * measuring its length on behalf of a service.
 */
package com.cyderex.rtx;

import java.io.OutputStream;

public interface RTXBlobPersister extends RTXLobPersister {
	void write(RTXBLOBData blobdata, OutputStream out, RTXService rtxOperation) throws Throwable;
	long getLength(RTXBLOBData blobdata, RTXService rtxOperation) throws Throwable;
}
