/*
 * Reads child elements, their text and their attributes from a dom4j descriptor element, and turns
 * each structural error into an RTXException that is passed to the service's logError and then
 * thrown. getChildren does the name checks and the lookup, while getChild, getChildValues and
 * getChildValue build on it. The attribute readers first check the attribute name and then
 * delegate to the same lookup. Only unprefixed names are accepted.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DescriptorHelper {
  /**
   * Private constructor: the class offers only static methods.
   */
  private DescriptorHelper() {
  }
  
  /**
   * Returns a new ArrayList of the direct children named name, so callers may change it without
   * changing the dom4j tree. When there are none, it returns the shared immutable
   * Collections.EMPTY_LIST if required is false, and otherwise logs and throws. The null checks
   * run before the prefix check, so a null name never reaches indexOf.
   */
  public static final List getChildren(Element e, String name, boolean required, RTXService service) throws RTXException {
    if (e == null) {
      RTXException r = new RTXException(new StringBuffer("Could not read element <").append(name).append("> from null element").toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    }
    if (name == null) {
      RTXException r = new RTXException(new StringBuffer("Could not read null element from <").append(e.getName()).append(">").toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    }
    // The check is purely textual: any colon counts as a prefix, so "x:item" is rejected whatever
    // namespaces are declared.
    if (name.indexOf(':') != -1) {
      RTXException r = new RTXException(new StringBuffer("Unsupported prefixed element: ").append(name).append(". Use dom4j APIs instead of DescriptorHelper.").toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    }
    List children = e.elements(name);
    if (children.size() != 0)
      return new ArrayList(children);
    if (!required)
      return Collections.EMPTY_LIST;
    RTXException ex = new RTXException(new StringBuffer("Expected at least one element <").append(name).append(">..</").append(name).append("> inside <").append(e.getName()).append(">").toString());
    service.logError("Error reading the descriptor", ex);
    throw ex;
  }
  
  /**
   * First matching child, or null when there is none and required is false; with required true the
   * missing case has already thrown inside getChildren.
   */
  public static final Element getChild(Element e, String name, boolean required, RTXService service) throws RTXException {
    List children = getChildren(e, name, required, service);
    return (children.size() > 0) ? (Element)children.get(0) : null;
  }
  
  /**
   * Text of every matching child in document order, or an empty list when there are none and
   * required is false.
   */
  public static final List getChildValues(Element e, String name, boolean required, RTXService service) throws RTXException {
    List children = getChildren(e, name, required, service);
    List values = new ArrayList(children.size());
    for (Iterator it = children.iterator(); it.hasNext(); )
      values.add(((Element)it.next()).getText()); 
    return values;
  }
  
  /**
   * Text of the first matching child, or null when it is absent and not required.
   */
  public static final String getChildValue(Element e, String name, boolean required, RTXService service) throws RTXException {
    Element child = getChild(e, name, required, service);
    return (child != null) ? child.getText() : null;
  }
  
  /**
   * Value of attName on every child named name, with "" for a child that lacks it, so the result
   * has one entry per child. Missing children are never an error here because getChildren is
   * called with required false.
   */
  public static final List getChildAttributes(Element e, String name, String attName, RTXService service) throws RTXException {
    if (attName == null) {
      RTXException r = new RTXException(new StringBuffer("Could not read null attribute from <").append(name).append("> inside <").append(e.getName()).append(">").toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    } 
    if (attName.indexOf(':') != -1) {
      RTXException r = new RTXException(new StringBuffer("Unsupported prefixed attribute: ").append(attName).append(". Use dom4j APIs instead of DescriptorHelper.").toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    } 
    List children = getChildren(e, name, false, service);
    List values = new ArrayList(children.size());
    for (Iterator it = children.iterator(); it.hasNext(); )
      values.add(((Element)it.next()).attributeValue(attName, "")); 
    return values;
  }
  
  /**
   * Returns "" rather than null when the child is absent and not required; when the child is
   * present, required also applies to the attribute through getAttribute.
   */
  public static final String getChildAttribute(Element e, String name, String attName, boolean required, RTXService service) throws RTXException {
    if (attName == null) {
      RTXException r = new RTXException(new StringBuffer("Could not read null attribute from <").append(name).append("> inside <").append(e.getName()).append(">").toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    } 
    if (attName.indexOf(':') != -1) {
      RTXException r = new RTXException(new StringBuffer("Unsupported prefixed attribute: ").append(attName).append(". Use dom4j APIs instead of DescriptorHelper.").toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    } 
    Element elem = getChild(e, name, required, service);
    return (elem != null) ? getAttribute(elem, attName, required, service) : "";
  }
  
  /**
   * A missing attribute and an empty one both yield "", but only a missing one fails the required
   * check: name="" passes and returns "".
   */
  public static final String getAttribute(Element elem, String name, boolean required, RTXService service) throws RTXException {
    if (required && elem.attribute(name) == null) {
      RTXException r = new RTXException(new StringBuffer("The attribute '").append(name).append("' is missing for the element ").append(elem.getName()).toString());
      service.logError("Error reading the descriptor", r);
      throw r;
    } 
    return StringUtils.defaultIfEmpty(elem.attributeValue(name), "");
  }
}
