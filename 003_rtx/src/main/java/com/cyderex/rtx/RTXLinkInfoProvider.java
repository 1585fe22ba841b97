/*
 * Gives access to link information with no input, from a context map, or from a page service and a
 * module context.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.core.ModuleContext;

import java.util.Map;

public interface RTXLinkInfoProvider {
  public RTXLinkInfo getLinkInfo() throws RTXException;

  public RTXLinkInfo getLinkInfo(Map context) throws RTXException;
  
  public RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext) throws RTXException;
}
