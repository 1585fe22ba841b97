package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLinkInfo;
import com.cyderex.rtx.RTXLinkService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.RTXParameterService;

import java.util.Map;

import org.dom4j.Element;

/**
 * A default implementation of the {@link RTXLinkService} interface.
 */
public class DefaultLinkService extends AbstractService implements
        RTXLinkService {

    private final RTXLinkInfo linkInfo;
    private final RTXPageActions pageActions;
    private final String followingLink;

    /**
     * Constructs a new default link service.
     * 
     * @param id
     *            the link id
     * @param rtx
     *            the RTX manager
     * @param descr
     *            the link descriptor element
     * @throws RTXException
     *             if anything goes wrong
     */
    public DefaultLinkService(String id, RTXManager rtx, Element descr)
            throws RTXException {
        super(id, rtx, descr);
        
        String targetId = DescriptorHelper.getChildValue(descr, "Target", true, this);
        // The parameter service is looked up by the target id plus ".params", for example "page5"
        // gives "page5.params". The target must therefore already be registered under that name.
        RTXParameterService paramService = (RTXParameterService)rtx.getService(targetId + ".params");
        // One link info is built per service and shared across requests.
        this.linkInfo = new DefaultLinkInfo(descr, paramService, this);
        
        Element pageActionsElem = DescriptorHelper.getChild(descr, "PageActions", false, this);
        if (pageActionsElem != null) {
            // Without a PageActions element this stays null, so getPageActions may return null.
            this.pageActions = new DefaultPageActions(pageActionsElem, this);
        } else {
            this.pageActions = null;
        }
        
        this.followingLink = DescriptorHelper.getChildValue(descr, "FollowingLink", false, this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkService#getLinkInfo()
     */
    public RTXLinkInfo getLinkInfo() throws RTXException {
        return this.linkInfo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkService#getLinkInfo(java.util.Map)
     */
    public RTXLinkInfo getLinkInfo(Map localContext) throws RTXException {
        // The page service stored in the request context takes precedence. The "sp" start page id
        // is used only as a fallback.
        RTXPageService pageService = (RTXPageService)localContext.get("com.cyderex.rtx.PAGE_SERVICE");
        if (pageService == null) {
            // no page service could be found, check for "start page id"
            String startPageId = (String)localContext.get("sp");
            if (startPageId != null) {
                pageService = getManager().getPageService(startPageId);
            }
        }
        // With no page at all, the shared top-level link info is returned.
        if (pageService == null) {
            // no page available, return top level link
            return this.linkInfo;
        } else {
            // return link info that is aware of master pages
            return getLinkInfo(pageService, (ModuleContext)localContext.get("mc"));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkService#getLinkInfo(com.cyderex.rtx.RTXPageService,
     *      com.cyderex.rtx.core.ModuleContext)
     */
    public RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext) throws RTXException {
        // With a master page, a new wrapper is created on every call. Otherwise the shared
        // instance is returned.
        RTXPageService masterPageService = pageService.getMasterPageService(moduleContext);
        if (masterPageService != null) {
            return new MasterPageAwareLinkInfo(pageService, masterPageService, this.linkInfo);
        } else {
            return this.linkInfo;
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkService#getPageActions()
     */
    public RTXPageActions getPageActions() {
        return this.pageActions;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.rtx.RTXLinkService#getFollowingLink()
     */
    public String getFollowingLink() {
        return this.followingLink;
    }

    public void dispose() {
    }
}
