/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.resources.XsdURIResolver), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.resources;

import com.cyderex.lib.apache.ws.commons.schema.resolver.URIResolver;

import java.io.InputStream;
import java.net.URI;

import org.xml.sax.InputSource;

/**
 * Resolves the schema locations of imports and includes through a resource locator: variables are
 * replaced, a relative location is taken against the base URI of the including document, and the
 * resolved location becomes the system id of the schema read. A location "/a.xsd" that the locator
 * does not find is taken in the "schemas" folder, as generated schema documents write the
 * locations of schemas/a.xsd. A location that cannot be opened fails.
 */
public class XsdURIResolver implements URIResolver {

	private final IResourceLocator resourceLocator;

	public XsdURIResolver(IResourceLocator resourceLocator) {
		this.resourceLocator = resourceLocator;
	}

	public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
		try {
			URI uri = new URI(resourceLocator.resolveVariables(schemaLocation).trim());
			if (!uri.isAbsolute() && baseUri != null && baseUri.trim().length() > 0) {
				uri = new URI(baseUri.trim()).resolve(uri);
			}
			InputStream in = URIs.getInputStream(uri, resourceLocator);
			if (in == null && !uri.isAbsolute() && uri.getPath().startsWith("/")) {
				uri = new URI("schemas" + uri.getPath());
				in = URIs.getInputStream(uri, resourceLocator);
			}
			if (in == null) {
				throw new IllegalArgumentException("Not found");
			}
			InputSource source = new InputSource(in);
			source.setSystemId(uri.toString());
			return source;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to resolve the schema location '" + schemaLocation + "' from '" + baseUri + "'", e);
		}
	}
}
