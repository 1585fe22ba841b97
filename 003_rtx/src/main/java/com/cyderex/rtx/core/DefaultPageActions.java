/*
 * Parses a page-actions descriptor element into read-only data: one list of page ids per
 * PrepareClose or Close child, whether those closes are prepare closes, the page to open, and the
 * attributes of the window configuration.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXPageActions;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class DefaultPageActions implements RTXPageActions {
  private final List closedPagesLists;
  private final boolean closedPagePrepare;
  private final String openedPage;
  private final Map windowParams;

  public DefaultPageActions(final Element elem, final RTXService service)
      throws RTXException {
    if (elem == null)
      throw new NullPointerException("elem");

    // Each PrepareClose or Close child adds one list from its pipe-separated "pages" attribute, so
    // pages="p1|p2" gives [p1, p2] and a missing attribute gives an empty list. Mixing both kinds
    // throws RTXException.
    final List closedPagesLists = new ArrayList();
    boolean preapreFound = false;
    boolean nonPrepareFound = false;
    for (final Iterator iter = elem.selectNodes("PrepareClose|Close")
        .iterator(); iter.hasNext();) {
      final Element closeAction = (Element) iter.next();
      if ("PrepareClose".equals(closeAction.getName())) {
        preapreFound = true;
      } else {
        nonPrepareFound = true;
      }
      final String[] ids = StringUtils.split(StringUtils.defaultString(closeAction
          .attributeValue("pages")), "|");
      closedPagesLists.add(Collections.unmodifiableList(Arrays.asList(ids)));
    }
    if (preapreFound && nonPrepareFound) {
      throw new RTXException(
          "Found both 'prepare' and 'non-prepare' close actions");
    }
    this.closedPagesLists = Collections.unmodifiableList(closedPagesLists);
    // False when there are no close children at all.
    this.closedPagePrepare = preapreFound;

    final Element openAction = DescriptorHelper.getChild(elem, "Open", false,
        service);
    if (openAction != null) {
      this.openedPage = DescriptorHelper.getAttribute(openAction, "page", false, service);
    } else {
      this.openedPage = null;
    }

    final Element windowConfigurationElem = DescriptorHelper.getChild(elem,
        "WindowConfiguration", false, service);
    // Each WindowConfiguration attribute becomes a name→value entry. When the element is absent
    // the field is null, not an empty map.
    if (windowConfigurationElem != null) {
      final Map windowParams = new HashMap();
      for (final Iterator attrIter = windowConfigurationElem
          .attributeIterator(); attrIter.hasNext();) {
        final Attribute attr = (Attribute) attrIter.next();
        windowParams.put(attr.getName(), attr.getValue());
      }
      this.windowParams = Collections.unmodifiableMap(windowParams);
    } else {
      this.windowParams = null;
    }
  }

  public List getClosedPagesLists() {
    return this.closedPagesLists;
  }

  public boolean isClosedPagePrepare() {
    return this.closedPagePrepare;
  }

  public String getOpenedPage() {
    return this.openedPage;
  }

  public Map getWindowParams() {
    return this.windowParams;
  }

  /**
   * Example output: "Close:[[p1, p2]],Open:p3", with the Open and WindowParams parts left out when
   * they are null.
   */
  public String toString() {
    final StringBuffer buffer = new StringBuffer();
    if (this.closedPagePrepare) {
      buffer.append("PrepareClose:");
    } else {
      buffer.append("Close:");
    }
    buffer.append(this.closedPagesLists);
    if (this.openedPage != null) {
      buffer.append(",Open:");
      buffer.append(this.openedPage);
    }
    if (this.windowParams != null) {
      buffer.append(",WindowParams:");
      buffer.append(this.windowParams);
    }
    return buffer.toString();
  }
}
