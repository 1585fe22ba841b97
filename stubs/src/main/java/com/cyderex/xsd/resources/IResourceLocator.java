/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.resources.IResourceLocator), which no
 * registry serves: the interface as the runtime implements and calls it.
 */
package com.cyderex.xsd.resources;

import java.io.InputStream;
import java.net.URI;

/**
 * Opens the documents that schemas and service descriptions refer to.
 */
public interface IResourceLocator {

	/** A stream over a resource path or URI string, or null when there is none. */
	public InputStream getResourceStream(String location) throws Exception;

	/** A stream over an absolute URI, or null when there is none. */
	public InputStream getResourceStream(URI uri) throws Exception;

	/** The value with its "${name}" variables replaced. */
	public String resolveVariables(String value) throws Exception;
}
