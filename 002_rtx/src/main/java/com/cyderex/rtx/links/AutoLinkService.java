package com.cyderex.rtx.links;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.page.PageActions;
import com.cyderex.rtx.page.PageService;

import org.apache.commons.lang.StringUtils;

/**
 * Link service for the AutoLink of a page. Link information is
 * supplied by the service of the page.
 */
public class AutoLinkService extends AbstractService
    implements LinkService {

  public static final String RTX_KEY_SUFFIX = ".auto-link";

  private final String pageId;

  /**
   * Constructor.
   *
   * @param id the id of the RTX Service
   * @param rtx the RTXManager instance
   * @throws RTXException if an error occurs
   */
  public AutoLinkService(String id, RTXManager rtx) throws RTXException {
    // There is no service descriptor, because all link data comes from the page service.
    super(id, rtx, null);
    // Reverses the id built by AutoLinkInfo.getId, so "page1.auto-link" becomes "page1". An id
    // without the suffix is kept unchanged.
    this.pageId = StringUtils.removeEnd(id, AutoLinkService.RTX_KEY_SUFFIX);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LinkInfo getLinkInfo() throws RTXException {
    return getLinkInfoProvider().getLinkInfo();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LinkInfo getLinkInfo(NavigationContext context) throws RTXException {
    return getLinkInfoProvider().getLinkInfo(context);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public LinkInfo getLinkInfo(PageService pageService,
      ModuleContext moduleContext) throws RTXException {
    return getLinkInfoProvider().getLinkInfo(pageService, moduleContext);
  }

  /**
   * The page service is looked up on every call rather than cached. It must implement
   * LinkInfoProvider, or every getLinkInfo variant fails with an RTXException.
   */
  private LinkInfoProvider getLinkInfoProvider() throws RTXException {
    PageService pageService = getManager().getPageService(pageId);
    if (!(pageService instanceof LinkInfoProvider)) {
      throw new RTXException("Service of page '" + pageId
          + "' canno supply link information");
    }
    return (LinkInfoProvider) pageService;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageActions getPageActions() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getFollowingLink() {
    return null;
  }

}
