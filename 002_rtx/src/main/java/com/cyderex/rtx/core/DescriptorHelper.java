/*
 * Static helpers read child elements, their text and their attributes from a dom4j descriptor
 * element after checking the arguments. Every child lookup goes through getChildren. It rejects a
 * null element, a null child name or a prefixed name. When children match, it returns a copy of
 * them; when none match, it returns an empty list or throws, depending on a flag. Each error is
 * first logged through the given service's logError and then thrown as an RTXException. Depending
 * on the method, a missing optional value comes back as an empty list, null or an empty string.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Auxiliary class to access XML.
 * 
 */
public class DescriptorHelper {

    /**
     * Shared list returned for absent optional children. It is immutable, so a caller that adds to
     * it gets an UnsupportedOperationException.
     */
    private static final List<Element> EMPTY_ELEMENT_LIST = Collections.emptyList();

    /**
     * Private, so the class is used only through its static methods.
     */
    private DescriptorHelper() {
    }

    public static final List<Element> getChildren(Element element, String child, boolean failIfEmpty, Service srv)
            throws RTXException {
        if (element == null) {
            RTXException rtx = new RTXException("Could not read element <" + child + "> from null element");
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }
        if (child == null) {
            RTXException rtx = new RTXException("Could not read null element from <" + element.getName() + ">");
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }
        // A name containing a colon, such as ns:item, is refused here, so such names must be read
        // with dom4j directly.
        if (child.indexOf(':') != -1) {
            RTXException rtx = new RTXException("Unsupported prefixed element: " + child
                    +". Use dom4j APIs instead of DescriptorHelper.");
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }

        List<?> children = element.elements(child);
        if (children.size() != 0) {
            // The result is a new ArrayList, so callers can modify it freely.
            return new ArrayList<Element>((List<Element>) children);
        }
        // Example: for an empty parent and the child name item, false yields the empty list, while
        // true logs and throws.
        if (!failIfEmpty) {
            return EMPTY_ELEMENT_LIST;
        }
        RTXException rtx = new RTXException("Expected at least one element <" + child + ">..</" + child + "> inside <"
                + element.getName() + ">");
        srv.logError("Error reading the descriptor", rtx);

        throw rtx;
    }

    /**
     * If the element is not present, it will <b>only</b> cause error if <br>
     * required=true.
     *
     *
     * Otherwise, it just assumes it is an optional configuration.
     */
    public static final Element getChild(Element element, String child, boolean required, Service srv)
            throws RTXException {
        // With required false and no match, this returns null. When several children match, only
        // the first in document order is returned.
        List<Element> children = getChildren(element, child, required, srv);
        if (children.size() > 0) {
            return children.get(0);
        }
        return null;
    }

    /**
     * This methods allow to get a list of values for elements that can appear more than once. Example:
     * <pre>
     * {@code
     * 
     * <!-- read the following descriptor -->
     * <parent>
     * <child1>value1</child1>
     * <child1>value2</child1>
     * <child2>value3</child2>
     * <child1>value4</child1>
     * </parent>
     *
     * <!-- this method will return values 1,2,4 -->
     * List<String> values = DescriptorHelper.getChildValues(descriptor, "child1", false, srv);
     *
     * }</pre>
     *
     */
    public static final List<String> getChildValues(Element element, String child, boolean required, Service srv)
            throws RTXException {

        // Texts keep document order, and an absent optional child yields an empty list that can be
        // modified.
        List<Element> children = getChildren(element, child, required, srv);
        List<String> allTexts = new ArrayList<String>(children.size());

        for (Element ele : children) {
            allTexts.add(ele.getText());
        }
        return allTexts;
    }

    /**
     * This methods allow to get element values. Example:
     * 
     * <pre>
     * <!-- read the following descriptor -->
     * &lt;parent>
     * 	&lt;child>value&lt;/child>
     * &lt;/parent>
     *
     * <!-- this method will return the 'value' String -->
     * String value = DescriptorHelper.getChildValue(descriptor, "child", false, srv);
     * </pre>
     *
     */
    public static final String getChildValue(Element element, String child, boolean required, Service srv)
            throws RTXException {

        Element ele = getChild(element, child, required, srv);
        if (ele != null) {
            return ele.getText();
        }

        return null;
    }

    public static final List<String> getChildAttributes(Element element, String child, String attribute, Service srv)
            throws RTXException {
        // Both attribute checks run before any child lookup, so a bad attribute name is reported
        // even when the child exists.
        if (attribute == null) {
            RTXException rtx = new RTXException("Could not read null attribute from <" + child + "> inside <" + element
                    .getName() + ">");
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }
        if (attribute.indexOf(':') != -1) {
            RTXException rtx = new RTXException("Unsupported prefixed attribute: " + attribute
                    +". Use dom4j APIs instead of DescriptorHelper.");
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }

        List<String> ret;
        // Children are always optional here. Each match adds one entry, an empty string when the
        // attribute is absent, so the list stays aligned with the children.
        List<Element> children = getChildren(element, child, false, srv);
        ret = new ArrayList<String>(children.size());
        for (Element ele : children) {
            ret.add(ele.attributeValue(attribute, ""));
        }

        return ret;
    }

    public static final String getChildAttribute(Element element, String child, String attribute, boolean required,
            Service srv) throws RTXException {

        if (attribute == null) {
            RTXException rtx = new RTXException("Could not read null attribute from <" + child + "> inside <" + element
                    .getName() + ">");
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }
        if (attribute.indexOf(':') != -1) {
            RTXException rtx = new RTXException("Unsupported prefixed attribute: " + attribute
                    +". Use dom4j APIs instead of DescriptorHelper.");
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }
        Element ele = getChild(element, child, required, srv);
        // an optional child may be missing
        if (ele == null) {
            // A missing optional child gives an empty string, never null, which matches
            // getAttribute's result for an absent attribute.
            return "";
        }
        return getAttribute(ele, attribute, required, srv);
    }

    public static final String getAttribute(Element ele, String attr, boolean required, Service srv)
            throws RTXException {

        // Presence is checked only when required is true; otherwise an absent or empty attribute
        // returns an empty string. Example: an element with a="" passes a required check and still
        // returns an empty string.
        if (required && ele.attribute(attr) == null) {
            RTXException rtx = new RTXException(
                    "The attribute '" + attr + "' is missing for the element " + ele.getName());
            srv.logError("Error reading the descriptor", rtx);

            throw rtx;
        }

        return StringUtils.defaultIfEmpty(ele.attributeValue(attr), "");
    }
}
