/*
 * Stand-in for the maker's XSD library (com.cyderex.xsd.resources.IResourceLocator), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.resources;

import java.io.InputStream;
import java.net.URI;

/**
 * Finds the documents (schemas, WSDL, WADL) that a location names.
 */
public interface IResourceLocator {

	InputStream getResourceStream(String location) throws Exception;

	InputStream getResourceStream(URI uri) throws Exception;

	String resolveVariables(String value) throws Exception;
}
