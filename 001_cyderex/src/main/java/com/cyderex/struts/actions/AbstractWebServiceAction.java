package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.SecurityConfig;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.rtx.security.SeedSignerDecorator;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.Requests;
import com.cyderex.struts.UriBuilder;

import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Base of the web service actions: the operation id of the mapping, the request reader, the
 * last URL and the session helpers.
 */
public abstract class AbstractWebServiceAction extends AbstractWRAction {

	/**
	 * The mapping's parameter if set, otherwise its path without the leading "/" ("/op1" gives
	 * "op1").
	 */
	protected String getId(ActionMapping mapping) {
		String parameter = mapping.getParameter();
		return StringUtils.isBlank(parameter) ? StringUtils.removeStart(mapping.getPath(), "/") : parameter;
	}

	/**
	 * A reader of the request parameters. With checkSignature, and the model's navigation security
	 * enabled, the query string must carry the navigation signer's signature (seeded with the
	 * session id too when the security configuration asks for it).
	 */
	protected RequestReader newRequestReader(HttpServletRequest request, boolean checkSignature,
			ActionMapping mapping) throws RTXException {
		RTXSigner signer = checkSignature ? getSigner(request) : null;
		return new RequestReader(request, signer, signer != null ? signer.getSeed() : null);
	}

	/**
	 * The navigation signer when the model's navigation security is enabled, otherwise null; its
	 * seed takes the session id too when the security configuration asks for it.
	 */
	protected RTXSigner getSigner(HttpServletRequest request) throws RTXException {
		SecurityConfig config = getRTXManager().getModelService().getNavigationSecurityConfig();
		if (!config.isEnabled()) {
			return null;
		}
		RTXSigner signer = config.getDigestSigner();
		return config.isDigestWithSession() ? new SeedSignerDecorator(signer.getSeed() + request.getSession().getId(), signer) : signer;
	}

	/**
	 * The URL of this action with the named parameters that have a value in the operation
	 * context, e.g. "op1.do?op1.id=42".
	 */
	protected String computeLastURL(Map operationContext, Set paramNames, boolean absolute,
			ActionMapping mapping, ActionForm form, HttpServletRequest request) throws RTXException {
		UriBuilder uri = Requests.newUriBuilder(request);
		uri.setAbsolute(absolute);
		uri.setPath(mapping.getPath() + getURLExtension(getServlet().getServletContext()));
		for (Object name : paramNames) {
			uri.addParameter((String) name, operationContext.get(name));
		}
		return uri.build();
	}

	protected String computeLogMessage(Object value, int abbreviateLength) {
		return LogHelper.computeLogMessage(value, abbreviateLength);
	}

	protected void storeRemoteAddress(Map operationContext, HttpServletRequest request) {
		operationContext.put(RTXConstants.REMOTE_ADDRESS_KEY, request.getRemoteAddr());
	}

	protected void invalidateSession(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
	}

	/**
	 * The action extension, servlet-context attribute "com.cyderex.struts.URL_EXT_KEY"; ".do"
	 * when it is not set, as in WSFilter.
	 */
	protected String getURLExtension(ServletContext servletContext) {
		return StringUtils.defaultIfEmpty((String) servletContext.getAttribute("com.cyderex.struts.URL_EXT_KEY"), ".do");
	}
}
