/*
 * Declares read-only accessors for pages closed and opened and for window parameters.
 */
package com.cyderex.rtx.page;

import java.util.List;
import java.util.Map;

public interface PageActions {
  List getClosedPagesLists();

  boolean isClosedPagePrepare();

  String getOpenedPage();

  Map getWindowParams();
}
