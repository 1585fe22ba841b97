package com.cyderex.rtx;

/**
 * A registered service that also provides link info, page actions and the next link in a
 * navigation chain.
 */
public interface RTXLinkService extends RTXService, RTXLinkInfoProvider {
  
  /**
   * returns an RTXPageActions object that presents the navigation options in the page currently active
   * @return RTXPageActions
   */
  public RTXPageActions getPageActions();
  
  /**
   * returns the link id that follows the link associated with this service in the current navigation chain
   */
  public String getFollowingLink();
}
