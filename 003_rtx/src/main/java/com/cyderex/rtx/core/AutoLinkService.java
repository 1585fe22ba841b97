/*
 * Link service registered under a page id with ".auto-link" appended, which recovers the page id
 * by stripping that suffix. Every getLinkInfo variant looks up that page's service through the
 * manager on each call and delegates to it when it can supply link information, otherwise it
 * throws. It has no page actions or following link, and dispose does nothing.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkInfoProvider;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXPageService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

class AutoLinkService extends AbstractService implements RTXLinkService {

	static final String RTX_KEY_SUFFIX = ".auto-link";
	
	private final String pageId;
	
	public AutoLinkService(String id, RTXManager rtx) throws RTXException {
		super(id, rtx, null);
		// removeEnd strips only a trailing suffix: "home.auto-link" gives "home", while an id
		// without it is kept unchanged.
		this.pageId = StringUtils.removeEnd(id, RTX_KEY_SUFFIX);
	}

	public RTXLinkInfo getLinkInfo() throws RTXException {
		return getLinkInfoProvider().getLinkInfo();
	}
	
	public RTXLinkInfo getLinkInfo(Map localContext) throws RTXException {
		return getLinkInfoProvider().getLinkInfo(localContext);
	}
	
	public RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext) throws RTXException {
		return getLinkInfoProvider().getLinkInfo(pageService, moduleContext);
	}
	
	/**
	 * A null result from getPageService fails the instanceof test too, so a missing page also ends
	 * in RTXException.
	 */
	private RTXLinkInfoProvider getLinkInfoProvider() throws RTXException {
		RTXPageService pageService = getManager().getPageService(pageId);
		if (pageService instanceof RTXLinkInfoProvider) {
			return (RTXLinkInfoProvider) pageService;
		} else {
			throw new RTXException("Service of page '" + this.pageId + "' canno supply link information");
		}
	}

	public RTXPageActions getPageActions() {
		return null;
	}
	
	public String getFollowingLink() {
		return null;
	}
	
	public void dispose() {
	}
}
