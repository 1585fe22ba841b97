package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.Requests;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base of the runtime's Struts actions. execute runs doExecute with the runtime manager, the
 * session id, the session context and the request set in the ThreadLocalContext, restores the
 * previous thread context afterwards, and hands any exception to handleError. The runtime manager
 * and the request helper are the servlet-context attributes "com.cyderex.struts.RTX" and
 * "com.cyderex.struts.HTTP_REQUEST_HELPER".
 */
public abstract class AbstractWRAction extends Action {

	protected static final Log LOG = LogFactory.getLog(AbstractWRAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map originalContext = ThreadLocalContext.getContextCopy();
		try {
			ThreadLocalContext.setRTXManager(getRTXManager());
			ThreadLocalContext.setSessionId(request.getSession().getId());
			ThreadLocalContext.setSessionContext(getSessionContext(request));
			ThreadLocalContext.setValue("HTTP_SERVLET_REQUEST", request);
			return doExecute(mapping, form, request, response);
		} catch (Exception e) {
			return handleError(e, mapping, request, response);
		} finally {
			ThreadLocalContext.restoreContext(originalContext);
		}
	}

	/**
	 * The work of the action. Actions that override execute do not use it; by default it answers
	 * as Struts' Action does (no forward).
	 */
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		return super.execute(mapping, form, request, response);
	}

	/**
	 * Handles an exception of doExecute; by default it logs and rethrows it.
	 */
	protected ActionForward handleError(Exception error, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		logError("Unable to execute " + getClass().getName(), error, mapping);
		throw error;
	}

	protected RTXManager getRTXManager() {
		return (RTXManager) getServlet().getServletContext().getAttribute("com.cyderex.struts.RTX");
	}

	protected HttpRequestHelper getHttpRequestHelper() {
		return (HttpRequestHelper) getServlet().getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
	}

	/**
	 * The runtime's session context of the request's HTTP session.
	 */
	protected Map getSessionContext(HttpServletRequest request) {
		return Requests.getSessionContext(request);
	}

	protected void logDebug(String message, ActionMapping mapping) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(qualify(message, mapping));
		}
	}

	protected void logTrace(String message, ActionMapping mapping) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(qualify(message, mapping));
		}
	}

	protected void logError(String message, Throwable error, ActionMapping mapping) {
		LOG.error(qualify(message, mapping), error);
	}

	/**
	 * E.g. "[sessionId][/op1] message".
	 */
	private static String qualify(String message, ActionMapping mapping) {
		return new StringBuilder(LogHelper.getQualifier()).append('[')
				.append(mapping != null ? mapping.getPath() : null).append("] ").append(message).toString();
	}
}
