/*
 * Supplies a LinkInfo either unconditionally, for a navigation context, or for a page service and
 * module context; DefaultLinkService provides all three signatures.
 */
package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.PageService;

public interface LinkInfoProvider {
	
	LinkInfo getLinkInfo() throws RTXException;
	
	LinkInfo getLinkInfo(NavigationContext context) throws RTXException;
	
	LinkInfo getLinkInfo(PageService pageService, ModuleContext moduleContext) throws RTXException;
}
