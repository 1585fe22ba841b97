/*
 * Finds resources through a given class loader, falling back to the loader that loaded this class.
 * getAppResource is not supported.
 */
package com.cyderex.rtx.application;

import com.cyderex.rtx.ResourceLocator;

import java.io.IOException;
import java.io.InputStream;

public class ClassLoaderResourceLocator implements ResourceLocator {
	
	private final ClassLoader classLoader;

	public ClassLoaderResourceLocator(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public InputStream getInputStream(String relativePath)
			throws IOException {
		// Returns null when neither loader finds the path.
		InputStream input = this.classLoader.getResourceAsStream(relativePath);
		if (input != null) {
			return input;
		} else {
			return getClass().getClassLoader().getResourceAsStream(relativePath);
		}
	}

	public InputStream getAppResource(String context, String path)
			throws IOException {
		throw new UnsupportedOperationException("Unsupported method");
	}
}
