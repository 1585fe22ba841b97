/*
 * Link service that builds one shared DefaultLinkInfo at construction, from the descriptor and the
 * target service's DecoratorService, along with optional page actions and a following-link value.
 * The getLinkInfo overloads return either that shared instance or a MasterPageAwareLinkInfo
 * wrapper. The wrapper is chosen when the current page has a master page in the module context.
 */
package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DecoratorService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.DefaultPageActions;
import com.cyderex.rtx.page.PageActions;
import com.cyderex.rtx.page.PageService;

import org.dom4j.Element;

public class DefaultLinkService extends AbstractService implements LinkService {
	private final LinkInfo linkInfo;
	private final PageActions pageActions;
	private final String followingLink;
	
	public DefaultLinkService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		// The superclass must be set up first, because this service is passed to the descriptor
		// helpers and to DefaultLinkInfo.
		super(id, rtx, descr);
		final String targetId = DescriptorHelper.getChildValue(descr, "Target", true, this);
		// The target's DecoratorService supplies the link-id requirement and the container
		// parameter names that DefaultLinkInfo copies.
		DecoratorService decoratorService = rtx.getService(targetId).getAdapter(DecoratorService.class);
		this.linkInfo = new DefaultLinkInfo(descr, decoratorService, this);
		Element pageActionsElem = DescriptorHelper.getChild(descr, "PageActions", false, this);
		// When there is no PageActions child, getPageActions returns null, and callers must handle
		// that.
		if (pageActionsElem != null) {
			this.pageActions = new DefaultPageActions(pageActionsElem, this);
		} else {
			this.pageActions = null;
		}
		this.followingLink = DescriptorHelper.getChildValue(descr, "FollowingLink", false, this);
	}
	
	public LinkInfo getLinkInfo() throws RTXException {
		return linkInfo;
	}

	/**
	 * The page service is looked up in request scope first and then through the status's start
	 * page id. If neither yields one, the unwrapped shared info is returned.
	 */
	public LinkInfo getLinkInfo(NavigationContext context) throws RTXException {
		PageService pageService = (PageService)context.get("com.cyderex.rtx.PAGE_SERVICE", Scope.REQUEST);
		if (pageService == null) {
			String startPageId = context.getStatus().getStartPageId();
			if (startPageId != null) {
				pageService = getManager().getPageService(startPageId);
			}
		}
		if (pageService == null) {
			return this.linkInfo;
		}
		return getLinkInfo(pageService, context.getStatus().getModuleContext());
	}

	public LinkInfo getLinkInfo(PageService pageService, ModuleContext moduleContext) throws RTXException {
		// A new wrapper is built on every call that finds a master page; nothing is cached.
		PageService masterPageService = pageService.getMasterPageService(moduleContext);
		if (masterPageService != null) {
			return new MasterPageAwareLinkInfo(pageService, masterPageService, linkInfo);
		} else {
			return this.linkInfo;
		}
	}

	public PageActions getPageActions() {
		return this.pageActions;
	}

	public String getFollowingLink() {
		return this.followingLink;
	}
}
