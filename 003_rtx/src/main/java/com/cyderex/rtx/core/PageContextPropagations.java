/*
 * Groups the propagations declared under one element together with the link attribute they belong
 * to. The constructor builds one PageContextPropagation per matching child, keeping document
 * order, and toString lists them one per line inside braces.
 */
package com.cyderex.rtx.core;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PageContextPropagations {
    private String link;
    private PageContextPropagation[] propagations;

    public PageContextPropagations(Element elem) {
        this.link = elem.attributeValue("link", "");
        // Only direct children with this exact name are read. With none, the array is empty and
        // toString yields "{\n}".
        List elems = elem.elements("PageContextPropagation");
        propagations = new PageContextPropagation[elems.size()];
        for (int i = 0; i < elems.size(); i++) {
            propagations[i] = new PageContextPropagation((Element) elems.get(i));
        }
    }

    /**
     * @return the link
     */
    public String getLink() {
        return link;
    }

    /**
     * @return the propagations
     */
    public PageContextPropagation[] getPropagations() {
        return propagations;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("{").append('\n');
        // Each entry is rendered through PageContextPropagation.toString.
        buffer.append(StringUtils.join(getPropagations(), "\n"));
        buffer.append('}');
        return buffer.toString();
    }

}
