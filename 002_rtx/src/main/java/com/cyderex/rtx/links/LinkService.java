package com.cyderex.rtx.links;

import com.cyderex.rtx.Service;
import com.cyderex.rtx.page.PageActions;

/**
 * The LinkService interface is the service of a link, giving access to its
 * page actions and to the link to follow.
 */
public interface LinkService extends Service, LinkInfoProvider {

	/**
	 * Accessors for the page actions and the link to follow.
	 */
	PageActions getPageActions();

	String getFollowingLink();
}
