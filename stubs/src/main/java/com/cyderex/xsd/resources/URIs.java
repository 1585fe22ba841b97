/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.resources.URIs), which no registry
 * serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.resources;

import java.io.InputStream;
import java.net.URI;

/**
 * Opens URIs.
 */
public final class URIs {

	private URIs() {
	}

	/** A stream over an absolute URI (file:, http:, jar:...). */
	public static InputStream getInputStream(URI uri) throws Exception {
		if (!uri.isAbsolute()) {
			throw new IllegalArgumentException("Not an absolute URI: " + uri);
		}
		return uri.toURL().openStream();
	}

	/**
	 * A stream over a URI through the locator: a relative URI is a resource path, an absolute one
	 * is opened by the locator (which may serve it from a cache). Without a locator the URI is
	 * opened directly.
	 */
	public static InputStream getInputStream(URI uri, IResourceLocator resourceLocator) throws Exception {
		if (resourceLocator == null) {
			return getInputStream(uri);
		}
		return uri.isAbsolute() ? resourceLocator.getResourceStream(uri) : resourceLocator.getResourceStream(uri.toString());
	}
}
