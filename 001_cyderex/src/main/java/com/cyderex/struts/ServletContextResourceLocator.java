package com.cyderex.struts;

import com.cyderex.rtx.RTXResourceLocator;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Finds the resources of the runtime in the web application: "/" + name, then
 * "/WEB-INF/" + name, then the class loader of the web application.
 */
public class ServletContextResourceLocator implements RTXResourceLocator {

	private final ServletContext servletContext;
	private final ClassLoader classLoader;

	public ServletContextResourceLocator(ServletContext servletContext, ClassLoader classLoader) {
		this.servletContext = servletContext;
		this.classLoader = classLoader;
	}

	public InputStream getInputStream(String name) throws IOException {
		String path = name.startsWith("/") ? name : "/" + name;
		InputStream is = servletContext.getResourceAsStream(path);
		if (is == null && !path.startsWith("/WEB-INF/")) {
			is = servletContext.getResourceAsStream("/WEB-INF" + path);
		}
		return is != null ? is : classLoader.getResourceAsStream(path.substring(1));
	}
}
