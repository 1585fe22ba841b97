package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.MultiPageManagerService;
import com.cyderex.rtx.core.ScopedId;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.rtx.validation.ValidationSupport;
import com.cyderex.struts.Actions;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.RequestSignatureBuilder;
import com.cyderex.struts.Requests;
import com.cyderex.struts.Signatures;
import com.cyderex.struts.UriBuilder;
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
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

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
 * "com.cyderex.struts.MULTI_PAGE_STATE". The mapping's form bean, an RTXFormBean (the session's
 * "&lt;page id&gt;FormBean"), is the page context's "com.cyderex.rtx.PAGE_FORM_BEAN". A request
 * with a link that leaves the page itself (the link's SourcePage) submits the page's form: the
 * page's form units alone are computed over the form bean (REFRESH_FORM_BEAN_MODE); without errors
 * from those that validate the link, the client is redirected to follow the link with the
 * values of computeFormParameters; with errors, the page is shown again, through the link
 * "validation-failed", with the messages of the errors as the Struts errors. A request whose
 * signature does not match is refused with 403; a user who may not access the page is redirected
 * to the model's login page, and an error to the model's error page (without them, 403 and the
 * servlet error).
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
		if (form instanceof RTXFormBean) {
			pageContext.put(RTXConstants.PAGE_FORM_BEAN_KEY, form);
		}
		Set<String> signedNames = new HashSet<String>(rtx.getParameterService(pageId).getContainerParameterNames(pageContext));
		Actions.removeUnsignableParameters(signedNames, rtx);
		Set<String> unsignedNames = new HashSet<String>(rtx.getModelService().getLinkPreservedParameters());
		unsignedNames.add(RTXConstants.LINK_ID_KEY);
		pageContext.putAll(newRequestReader(request, true, mapping).extractParameters(signedNames));
		pageContext.putAll(newRequestReader(request, false, mapping).extractParameters(unsignedNames));
		MultiPageManagerService multiPageManager = (MultiPageManagerService) rtx.getService(
				MultiPageManagerService.RTX_KEY, MultiPageManagerService.class);
		String linkId = (String) pageContext.get(RTXConstants.LINK_ID_KEY);
		RTXLinkService linkService = linkId != null ? rtx.getLinkService(linkId) : null;
		RTXLinkInfo linkInfo = linkService != null ? linkService.getLinkInfo(pageContext) : null;
		if (form instanceof RTXFormBean && linkInfo != null && pageId.equals(linkInfo.getSourcePage())) {
			ActionMessages errors = validateForm((RTXFormBean) form, linkId, pageService, pageContext, sessionContext);
			if (errors.isEmpty()) {
				return newLinkForward(linkInfo, linkInfo.computeFormParameters((RTXFormBean) form), request);
			}
			saveErrors(request, errors);
			pageContext.put(RTXConstants.VALIDATED_LINK_ID_KEY, linkId);
			pageContext.put(RTXConstants.LINK_ID_KEY, RTXConstants.VALIDATION_FAILED_LINK);
			linkService = null;
		}
		RTXPageActions pageActions = linkService != null ? linkService.getPageActions() : null;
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

	/**
	 * Computes the page's form units alone over the form bean, in the bean's form context (a copy of
	 * the page context), and gives the validation errors of the form units that validate the link,
	 * each as the message of its bundle key with the field name as argument.
	 */
	private ActionMessages validateForm(RTXFormBean formBean, String linkId, RTXPageService pageService,
			Map pageContext, Map sessionContext) throws Exception {
		Map formContext = formBean.getFormContext();
		formContext.clear();
		formContext.putAll(pageContext);
		formContext.put(RTXConstants.REFRESH_FORM_BEAN_MODE_KEY, Boolean.TRUE);
		pageService.computePage(formContext, sessionContext);
		ActionMessages errors = new ActionMessages();
		for (Object unit : pageService.getFormBasedUnits()) {
			RTXFormUnitService formUnit = (RTXFormUnitService) unit;
			ValidationSupport validationSupport = formUnit.getValidationSupport();
			Object result = formContext.get(formUnit.getId());
			if (validationSupport != null && validationSupport.getValidationLinks().contains(linkId) && result instanceof RTXForm) {
				for (Object item : ((RTXForm) result).getValidationErrors()) {
					ValidationError error = (ValidationError) item;
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage((String) error.get(ValidationError.BUNDLE_KEY),
							error.get(ValidationError.FIELD_NAME_ARG)));
				}
			}
		}
		return errors;
	}

	/**
	 * The redirect that follows the link to its target page with the given parameters, each value
	 * with its hash, as the link data give it, when the model's navigation security is enabled.
	 */
	private ActionForward newLinkForward(RTXLinkInfo linkInfo, Map params, HttpServletRequest request) throws RTXException {
		UriBuilder uri = Requests.newUriBuilder(request);
		uri.setPath(linkInfo.getTargetId() + getURLExtension(getServlet().getServletContext()));
		uri.addParameter(RTXConstants.LINK_ID_KEY, linkInfo.getId());
		uri.addParameters(params);
		RTXSigner signer = getSigner(request);
		RequestSignatureBuilder signatureBuilder = signer != null ? new RequestSignatureBuilder(signer) : null;
		for (Object item : params.entrySet()) {
			Map.Entry param = (Map.Entry) item;
			if (signatureBuilder != null && param.getValue() != null) {
				uri.addParameter(RequestReader.SIGNATURE_PARAMETER, Signatures.toString(
						signatureBuilder.getTokenSignature((String) param.getKey(), param.getValue())));
			}
		}
		return new ActionForward("/" + uri.build(), true);
	}

	protected ActionForward handleError(Exception error, ActionMapping mapping,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String pageId = getId(mapping);
		ModelService modelService = getRTXManager().getModelService();
		String page = error instanceof RTXPermissionException ? modelService.getLoginPage(pageId, null)
				: error instanceof WRSecurityException ? null : modelService.getErrorPage(pageId, null);
		if (page != null && !page.equals(pageId)) {
			logError("Leading to page '" + page + "'", error, mapping);
			return new ActionForward("/" + page + getURLExtension(getServlet().getServletContext()), true);
		}
		if (!(error instanceof WRSecurityException || error instanceof RTXPermissionException)) {
			return super.handleError(error, mapping, request, response);
		}
		logError("Request refused", error, mapping);
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return null;
	}
}
