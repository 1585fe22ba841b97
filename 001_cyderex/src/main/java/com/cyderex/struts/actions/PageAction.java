package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.struts.Actions;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Computes the page of the mapping (its id as getId gives it) from the page parameters of the
 * request, signed when the model's navigation security is enabled, and forwards to the mapping's
 * "success" view. A request that follows a link to the page also carries the link id ("link") and
 * the model's link-preserved parameters, such as the held state "hold" and "shells", unsigned: the
 * link's page actions are executed, and the navigation is completed (sub-contexts opened or closed,
 * a closed one giving back the values held when it was opened) before the page is computed. The
 * view's tags read the computed page context, the signer of the link data (none without
 * navigation security) and the multi-page state from the request attributes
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
		Set<String> signedNames = new HashSet<String>(rtx.getParameterService(pageId).getContainerParameterNames(pageContext));
		Actions.removeUnsignableParameters(signedNames, rtx);
		Set<String> unsignedNames = new HashSet<String>(rtx.getModelService().getLinkPreservedParameters());
		unsignedNames.add(RTXConstants.LINK_ID_KEY);
		pageContext.putAll(newRequestReader(request, true, mapping).extractParameters(signedNames));
		pageContext.putAll(newRequestReader(request, false, mapping).extractParameters(unsignedNames));
		MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx.getService(
				MultiPageManagerService.RTX_KEY, MultiPageManagerService.class);
		String linkId = (String) pageContext.get(RTXConstants.LINK_ID_KEY);
		RTXPageActions pageActions = linkId != null ? rtx.getLinkService(linkId).getPageActions() : null;
		if (pageActions != null) {
			multiPageManager.executeActions(pageActions, (ModuleContext) pageContext.get("mc"), pageContext, sessionContext);
		}
		request.setAttribute("com.cyderex.struts.MULTI_PAGE_STATE",
				multiPageManager.completeNavigation(ScopedId.of(pageId), pageContext, sessionContext));
		pageService.computePage(pageContext, sessionContext);
		((SubContextManagerService) rtx.getService(SubContextManagerService.RTX_KEY, SubContextManagerService.class))
				.reachDestination(pageContext, sessionContext);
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
