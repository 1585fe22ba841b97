package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Computes the page of the mapping (its id as getId gives it) from the page parameters of the
 * request, signed when the model's navigation security is enabled, and forwards to the mapping's
 * "success" view. The view's tags read the computed page context, the signer of the link data
 * (none without navigation security) and the multi-page state from the request attributes
 * "com.cyderex.struts.PAGE_CONTEXT", "com.cyderex.struts.SIGNER_KEY" and
 * "com.cyderex.struts.MULTI_PAGE_STATE". A request whose signature does not match, or whose
 * user may not access the page, is refused with 403.
 */
public class PageAction extends AbstractWebServiceAction {

	protected ActionForward doExecute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String pageId = getId(mapping);
		RTXManager rtx = getRTXManager();
		RTXPageService pageService = rtx.getPageService(pageId);
		Map sessionContext = getSessionContext(request);
		Map pageContext = ContextFactory.createNewLocalContext();
		pageContext.put(RTXConstants.PAGE_SERVICE, pageService);
		pageContext.put("USER_PREFERRED_LOCALES", EnumerationUtils.toList(request.getLocales()));
		pageContext.putAll(newRequestReader(request, true, mapping).extractParameters(
				rtx.getParameterService(pageId).getContainerParameterNames(pageContext)));
		pageService.computePage(pageContext, sessionContext);
		MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx.getService(
				MultiPageManagerService.RTX_KEY, MultiPageManagerService.class);
		request.setAttribute("com.cyderex.struts.MULTI_PAGE_STATE",
				multiPageManager.completeNavigation(ScopedId.of(pageId), pageContext, sessionContext));
		request.setAttribute("com.cyderex.struts.PAGE_CONTEXT", pageContext);
		request.setAttribute("com.cyderex.struts.SIGNER_KEY", getSigner(request));
		return mapping.findForward("success");
	}

	protected ActionForward handleError(Exception error, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!(error instanceof WRSecurityException || error instanceof RTXPermissionException)) {
			return super.handleError(error, mapping, request, response);
		}
		logError("Request refused", error, mapping);
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return null;
	}
}
