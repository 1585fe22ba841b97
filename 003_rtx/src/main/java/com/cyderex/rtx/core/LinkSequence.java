/*
 * Parses an XML element into an optional name and a read-only list of link names, split from the
 * element text on '|'.
 */
package com.cyderex.rtx.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class LinkSequence {

  final String name;

  final List links;

  LinkSequence(Element elem) {
    if (elem == null) {
      throw new NullPointerException("elem");
    }
    this.name = elem.attributeValue("name", null);
    // StringUtils.split drops empty tokens, so text "a||b" yields two links. toString then shows,
    // for example, "[main]{a, b}".
    this.links = Collections.unmodifiableList(Arrays.asList(StringUtils.split(elem.getText(), '|')));
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append('[');
    buffer.append(name);
    buffer.append(']');
    buffer.append('{');
    buffer.append(StringUtils.join(links, ", "));
    buffer.append('}');
    return buffer.toString();
  }
}
