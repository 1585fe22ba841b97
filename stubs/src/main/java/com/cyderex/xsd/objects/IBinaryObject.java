/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.objects.IBinaryObject), which no registry
 * serves: the interface as the runtime implements and calls it.
 */
package com.cyderex.xsd.objects;

import java.io.InputStream;

/**
 * Binary content, as base64Binary and hexBinary values are read and written.
 */
public interface IBinaryObject {

	public String getName();

	/** A new stream over the content, which the caller closes. */
	public InputStream getInputStream() throws Exception;
}
