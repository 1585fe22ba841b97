package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.BeanHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;

/**
 * Builds a URI of the web application. A relative URI is relative to the context root and has no
 * leading "/", e.g. "op1.do?op1.id=42". An absolute one starts with the scheme, host, port and
 * context path, e.g. "http://host:8080/ctx/op1.do?op1.id=42". The path is percent-encoded and the
 * parameters are form-encoded in UTF-8, in the order they were added.
 */
public class UriBuilder {

	private final boolean secure;
	private final String host;
	private final int port;
	private final String contextPath;
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	private String path = "";
	private boolean absolute;

	UriBuilder(HttpServletRequest request, boolean secure) {
		this.secure = secure;
		this.host = request.getServerName();
		// The request's port is kept only while the scheme stays the same; otherwise the scheme's
		// default port is meant.
		this.port = secure == request.isSecure() ? request.getServerPort() : -1;
		this.contextPath = StringUtils.defaultString(request.getContextPath());
	}

	/**
	 * The path within the web application; a leading "/" is dropped.
	 */
	public UriBuilder setPath(String path) {
		this.path = StringUtils.removeStart(StringUtils.defaultString(path), "/");
		return this;
	}

	public UriBuilder setAbsolute(boolean absolute) {
		this.absolute = absolute;
		return this;
	}

	/**
	 * Adds one value, or one value per element when value is an array. A null value adds nothing.
	 */
	public void addParameter(String name, Object value) {
		String[] values = BeanHelper.asStringArray(value);
		if (values.length == 0) {
			return;
		}
		List<String> list = parameters.get(name);
		if (list == null) {
			parameters.put(name, list = new ArrayList<String>());
		}
		for (String v : values) {
			list.add(StringUtils.defaultString(v));
		}
	}

	public void addParameters(Map<?, ?> params) {
		for (Map.Entry<?, ?> entry : params.entrySet()) {
			addParameter(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	public String build() throws RTXException {
		try {
			StringBuilder sb = new StringBuilder();
			if (absolute) {
				sb.append(getBaseURL()).append('/');
			}
			sb.append(URIUtil.encodePath(path, "UTF-8"));
			char separator = '?';
			for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
				for (String value : entry.getValue()) {
					sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(value, "UTF-8"));
					separator = '&';
				}
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RTXException("Unable to build the URI of path '" + path + "'", e);
		}
	}

	/**
	 * "scheme://host[:port]/context", without a trailing "/"; the default port is left out.
	 */
	String getBaseURL() {
		StringBuilder sb = new StringBuilder(secure ? "https" : "http").append("://").append(host);
		if (port > 0 && port != (secure ? 443 : 80)) {
			sb.append(':').append(port);
		}
		return sb.append(contextPath).toString();
	}
}
