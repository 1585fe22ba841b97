/*
 * Writes the URL for a resource path into the page. A relative path, or an absolute one under the
 * application's own base URI, is rebuilt with the request's URI builder. Its query parameters are
 * parsed out and re-added, a resource fingerprint is attached, and the URL is made absolute when
 * the input was absolute or the page is boxed. Absolute paths pointing elsewhere are returned
 * unchanged. The result then goes through encodeURL and, by default, XML escaping.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;
import com.cyderex.struts.UriReader;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ResourceTag extends TagSupport {

	private static final long serialVersionUID = -6997565293909994554L;

	private static final Pattern ABSOLUTE_PATH_PATTERN = Pattern.compile("^(?:/|[^:]*?://).+$");

	private String path;

	private boolean escapeXML = true;

	/**
	 * Rejects null and blank values when the attribute is set, so doStartTag can rely on a
	 * non-blank path.
	 */
	public void setPath(String path) {
		if (path == null) {
			throw new NullPointerException("path");
		}
		if (StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("Path is empty or blank");
		}
		this.path = path;
	}

	public void setEscapeXml(boolean escapeXML) {
		this.escapeXML = escapeXML;
	}

	@Override
	public int doStartTag() throws JspException {
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		String url = computeURL(path, pageContext);
		// The URL is encoded before escaping, so session data is added first and any "&" in the
		// final query becomes "&amp;".
		String urlString = escapeXML ? StringEscapeUtils.escapeXml(response.encodeURL(url)) : response.encodeURL(url);
		try {
			pageContext.getOut().write(urlString);
		} catch (IOException e) {
			throw new JspException(e);
		}
		return SKIP_BODY;
	}

	private static String computeURL(String path, PageContext pageContext) throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		boolean absolute;
		if (ABSOLUTE_PATH_PATTERN.matcher(path).matches()) {
			String baseURI;
			try {
				String temp = Requests.newUriBuilder(request).setPath("/").setAbsolute(true).build();
				// Guarantees a trailing slash, so a matching path loses both the base and the
				// separating slash, leaving a context-relative remainder.
				baseURI = temp.endsWith("/") ? temp : (temp + '/');
			} catch (RTXException e) {
				throw new JspException("Error building base URI", e);
			}
			if (!path.startsWith(baseURI)) {
				return path;
			}
			path = StringUtils.removeStart(path, baseURI);
			absolute = true;
		} else {
			absolute = false;
		}
		Map<?, ?> params;
		// Example: "css/a.css?v=2" yields the parameter v=2 and the path "css/a.css", and both are
		// fed back through the builder.
		if (path.indexOf("?") >= 0) {
			URLCodec urlCodec = (URLCodec) pageContext.getServletContext().getAttribute("com.cyderex.struts.URL_CODEC");
			try {
				params = new UriReader(path, null, null, null, urlCodec).extractParameters();
			} catch (WRSecurityException e) {
				throw new AssertionError(e);
			}
			path = StringUtils.substringBefore(path, "?");
		} else {
			params = Collections.emptyMap();
		}
		Map<?, ?> localContext = (Map<?, ?>) pageContext.getAttribute("com.cyderex.struts.PAGE_CONTEXT");
		// The page-scope map must exist; a non-empty "boxed" entry forces an absolute URL even for
		// relative input.
		String boxedAppName = (String) localContext.get("boxed");
		boolean boxed = !StringUtils.isEmpty(boxedAppName);
		try {
			UriBuilder uri = Requests.newUriBuilder((HttpServletRequest) pageContext.getRequest());
			uri.setAbsolute(absolute || boxed);
			uri.setPath(path);
			uri.addParameters(params);
			Requests.addResourceFingerprint(uri, path, request);
			return uri.build();
		} catch (RTXException e) {
			throw new JspException("Error building URI", e);
		}
	}
}
