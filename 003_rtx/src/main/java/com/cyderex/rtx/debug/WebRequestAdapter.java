/*
 * Reads HTTP request properties from an object of unknown type by calling
 * javax.servlet.http.HttpServletRequest accessors through reflection. The class and each accessor
 * are looked up once, in static fields. The constructor decides once whether the wrapped object is
 * an instance of that class. Every accessor checks that flag, and for any other object it returns
 * null (or 0 for ports) without invoking anything. toString builds a short description from the
 * remote host, or from the address if there is no host.
 */
package com.cyderex.rtx.debug;

import java.lang.reflect.Method;
import java.util.Enumeration;

import org.apache.commons.lang.ArrayUtils;

final class WebRequestAdapter {
	
	/**
	 * Package-visible because WebValueHandlers registers its HTTP request handler under this
	 * reflectively found class.
	 */
	static final Class HTTP_SERVLET_REQUEST_CLASS = Reflections.findClass("javax.servlet.http.HttpServletRequest");
	
	private static final Method GET_REMOTE_ADDR_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getRemoteAddr", ArrayUtils.EMPTY_CLASS_ARRAY);
	
	private static final Method GET_REMOTE_HOST_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getRemoteHost", ArrayUtils.EMPTY_CLASS_ARRAY);
	
	private static final Method GET_REMOTE_PORT_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getRemotePort", ArrayUtils.EMPTY_CLASS_ARRAY);
	
	private static final Method GET_LOCAL_PORT_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getLocalPort", ArrayUtils.EMPTY_CLASS_ARRAY);
	
	private static final Method GET_METHOD_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getMethod", ArrayUtils.EMPTY_CLASS_ARRAY);
	
	private static final Method GET_REQUEST_URL_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getRequestURL", ArrayUtils.EMPTY_CLASS_ARRAY);
	
	private static final Method GET_HEADER_NAMES_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getHeaderNames", ArrayUtils.EMPTY_CLASS_ARRAY);

	/**
	 * getHeaders is the only accessor that takes an argument, so its signature array holds
	 * String.class and its call passes the header name.
	 */
	private static final Method GET_HEADERS_METHOD = Reflections.findMethod(HTTP_SERVLET_REQUEST_CLASS, "getHeaders", new Class[] {String.class});

	
	private final Object request;

	/**
	 * Fixed at construction; a null request fails isInstance, so it counts as non-HTTP and every
	 * accessor short-circuits.
	 */
	private final boolean http;
	
	
	WebRequestAdapter(Object request) {
		this.request = request;
		this.http = HTTP_SERVLET_REQUEST_CLASS.isInstance(request);
	}
	
	
	public String getRemoteAddr() {
		if (http)
			return (String)Reflections.safeInvoke(GET_REMOTE_ADDR_METHOD, request, ArrayUtils.EMPTY_OBJECT_ARRAY);
		return null;
	}

	
	public String getRemoteHost() {
		if (http)
			return (String)Reflections.safeInvoke(GET_REMOTE_HOST_METHOD, request, ArrayUtils.EMPTY_OBJECT_ARRAY);
		return null;
	}

	
	public int getRemotePort() {
		if (http)
			return ((Integer)Reflections.safeInvoke(GET_REMOTE_PORT_METHOD, request, ArrayUtils.EMPTY_OBJECT_ARRAY)).intValue();
		return 0;
	}


	public int getLocalPort() {
		if (http)
			return ((Integer)Reflections.safeInvoke(GET_LOCAL_PORT_METHOD, request, ArrayUtils.EMPTY_OBJECT_ARRAY)).intValue();
		return 0;
	}


	public String getMethod() {
		if (http)
			return (String)Reflections.safeInvoke(GET_METHOD_METHOD, request, ArrayUtils.EMPTY_OBJECT_ARRAY);
		return null;
	}


	public StringBuffer getRequestURL() {
		if (http)
			return (StringBuffer)Reflections.safeInvoke(GET_REQUEST_URL_METHOD, request, ArrayUtils.EMPTY_OBJECT_ARRAY);
		return null;
	}


	public Enumeration getHeaderNames() {
		if (http)
			return (Enumeration)Reflections.safeInvoke(GET_HEADER_NAMES_METHOD, request, ArrayUtils.EMPTY_OBJECT_ARRAY);
		return null;
	}

	
	public Enumeration getHeaders(String name) {
		if (http)
			return (Enumeration)Reflections.safeInvoke(GET_HEADERS_METHOD, request, new Object[] {name});
		return null;
	}


	public String toString() {
		if (http) {
			StringBuffer s = new StringBuffer("HTTP Request");
			// Tries the host name first and uses the raw address only when the host is null.
			String host = getRemoteHost();
			if (host == null)
				host = getRemoteAddr();
			if (host != null) {
				s.append(" from ");
				s.append(host.replaceFirst("^(?:127\\.0\\.0\\.1|(?:0:){7}1)", "localhost"));
			}
			return s.toString();
		}
		// Non-HTTP requests are labelled by identity hash code, so the wrapped object's own
		// toString and hashCode are never called.
		if (request != null)
			return new StringBuffer("Request ").append(System.identityHashCode(request)).toString();
		return "Request";
	}
	
}
