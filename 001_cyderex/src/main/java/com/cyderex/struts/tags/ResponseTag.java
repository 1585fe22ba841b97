/*
 * Prepares, as page-scope attributes, what a page needs to deliver a response. When a content JSP
 * is set on the request, it is forwarded into a buffer. That result becomes a redirect location, a
 * temporary file served through the resource servlet, or inline content with its type and length,
 * depending on the buffer and the inline-types list. Without a content JSP, the content URL
 * becomes the location. Window lists from the multi-page state are published alongside, matching
 * the variables ResponseTEI declares.
 */
package com.cyderex.struts.tags;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.HttpServletResponseBuffer;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class ResponseTag extends TagSupport {

	private static final long serialVersionUID = -8122490106562188052L;

	private static final String DEFAULT_RESPONSE_FILE_NAME = "Response";

	/**
	 * Content types, without parameters, that are delivered inline; empty by default, so every
	 * non-redirect JSP result goes to a temporary file.
	 */
	private Set<String> inlineTypes = Collections.emptySet();

	public void setInlineTypes(String inlineTypes) {
		if (inlineTypes != null) {
			// Comma-separated with optional spaces around the commas: "text/html, text/plain"
			// gives both types.
			this.inlineTypes = new HashSet<String>(Arrays.asList(inlineTypes.split("\\s*,\\s*")));
		} else {
			this.inlineTypes = Collections.emptySet();
		}
	}

	@Override
	public int doStartTag() throws JspException {
		ServletRequest request = pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		// Fill response location or content
		String contentJSP = (String) request.getAttribute("com.cyderex.struts.PAGE_CONTENT_JSP_KEY");
		String contentURL = (String) request.getAttribute("com.cyderex.struts.PAGE_CONTENT_URL_KEY");
		if (contentJSP != null) {
			// The buffer captures the forwarded output, headers and redirect instead of sending
			// them, so the tag can choose how to deliver them.
			HttpServletResponseBuffer responseBuffer = new HttpServletResponseBuffer(response);
			RequestDispatcher rd = request.getRequestDispatcher(contentJSP);
			try {
				rd.forward(request, responseBuffer);
			} catch (Exception e) {
				throw new JspException("Error evaluating content JSP '" + contentJSP + "'", e);
			}
			// Parameters are stripped before the inline-types check: "text/html; charset=UTF-8"
			// becomes "text/html".
			String pureResponseContentType = StringUtils.substringBefore(responseBuffer.getContentType(), ";");
			String responseContentDisposition = responseBuffer.getBufferedHeaderValue("Content-Disposition");
			// A redirect issued by the content JSP takes precedence over any output it produced.
			if (responseBuffer.getRedirectLocation() != null) {
				pageContext.setAttribute("contentLocation", responseBuffer.getRedirectLocation());
			} else if (!inlineTypes.contains(pureResponseContentType)) {
				String tempFileUrl;
				try {
					tempFileUrl = createTemporaryContentFile(
						contentJSP,
						responseBuffer.getContentType(),
						responseContentDisposition,
						responseBuffer.getBufferedOutputBytes(),
						(HttpServletRequest) request);
				} catch (Exception e) {
					throw new JspException("Error creating temporary content file", e);
				}
				pageContext.setAttribute("contentLocation", tempFileUrl);
			} else {
				pageContext.setAttribute("contentString", responseBuffer.getBufferedOutputString());
				pageContext.setAttribute("contentType", pureResponseContentType);
				pageContext.setAttribute("contentLength", responseBuffer.getContentLength());
			}
		} else {
			// Without a content JSP, the location is the content URL request attribute, which may
			// be null.
			pageContext.setAttribute("contentLocation", contentURL);
		}

		// Fill opened and closed windows
		MultiPageManagerService.MultiPageState multiPageState =
			(MultiPageManagerService.MultiPageState) request.getAttribute("com.cyderex.struts.MULTI_PAGE_STATE");
		if (multiPageState != null) {
			// Closed windows carry a null params entry; an opened window carries its window
			// parameters.
			List<Map<String, Object>> closeWindows = new ArrayList<Map<String, Object>>();
			List<ScopedId> closedPages = multiPageState.getClosedPages();
			for (ScopedId ref : closedPages) {
				closeWindows.add(createWindowBean(ref, null));
			}
			pageContext.setAttribute("closedWindows", closeWindows);

			// With no opened page, openedWindows is not set in this branch.
			if (multiPageState.getOpenedPage() != null) {
				Map<String, String> winParams = multiPageState.getOpenedWindowParams();
				Map<String, Object> win = createWindowBean(multiPageState.getOpenedPage(), winParams);
				pageContext.setAttribute("openedWindows", Collections.singletonList(win));
			}
			// updatedWindowName is set only when a multi-page state exists, and the reached page
			// must be non-null here.
			pageContext.setAttribute("updatedWindowName", multiPageState.getReachedPage().toString());
		} else {
			pageContext.setAttribute("closedWindows", Collections.emptyList());
			pageContext.setAttribute("openedWindows", Collections.emptyList());
		}

		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	/**
	 * Writes the bytes to a temporary file named after the content JSP and the session id, and
	 * registers it with the request helper. It stores the file in the session under its name, with
	 * optional type and disposition under name + ":type" and name + ":disposition". It returns the
	 * resource-servlet URL for that name, made absolute when the model uses URL fragments.
	 */
	private String createTemporaryContentFile(
		String fileName,
		String contentType,
		String contentDisposition,
		byte[] content,
		HttpServletRequest request) throws IOException, RTXException {
		HttpSession session = request.getSession();
		ServletContext servletContext = session.getServletContext();
		HttpRequestHelper requestHelper = (HttpRequestHelper) servletContext.getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER"); 
		RTXManager rtx = (RTXManager) servletContext.getAttribute("com.cyderex.struts.RTX");
		// "/pages/report.jsp" gives the prefix "report.jsp"; a value with no slash, or ending in
		// one, gives "Response".
		fileName = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(fileName, "/"), DEFAULT_RESPONSE_FILE_NAME);
		// createTempFile inserts a unique part between the prefix and ".dat", so repeated calls in
		// one session get distinct names.
		File file = File.createTempFile(fileName + "_" + session.getId(), ".dat");
		requestHelper.registerVirtualFile(file, session);
		FileUtils.writeByteArrayToFile(file, content);
		session.setAttribute(file.getName(), file);
		if (contentType != null) {
			session.setAttribute(file.getName() + ":type", contentType);
		}
		if (contentDisposition != null) {
			session.setAttribute(file.getName() + ":disposition", contentDisposition);
		}
		String resourceServletPath = (String) session.getServletContext().getAttribute("RESOURCE_SERVLET_PATH");
		UriBuilder url = Requests.newUriBuilder(request);
		url.setPath(resourceServletPath + "/" + file.getName());
		if (rtx.getModelService().useURLFragments()) {
			url.setAbsolute(true);
		}
		return url.build();
	}

	private Map<String, Object> createWindowBean(ScopedId pageRef, Map<String, String> params) {
		assert pageRef != null;
		Map<String, Object> win = new HashMap<String, Object>();
		win.put("name", pageRef.toString());
		win.put("params", params);
		return win;
	}
}
