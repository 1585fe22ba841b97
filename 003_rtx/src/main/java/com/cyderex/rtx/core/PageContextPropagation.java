/*
 * Turns one dom4j element into an immutable record of how a single value is copied into a target
 * page parameter. The constructor reads four attributes, and the getters only return them. The
 * source is either a link parameter or a unit and parameter pair, and toString prints whichever
 * form applies.
 */
package com.cyderex.rtx.core;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class PageContextPropagation {
    private String sourceUnit;
    private String sourceParam;
    private String sourceLinkParam;
    private String targetParam;

    public PageContextPropagation(Element elem) {
        // A missing attribute becomes an empty string rather than null, so the getters and
        // toString never see null from this constructor.
        this.sourceUnit = elem.attributeValue("sourceUnit", "");
        this.sourceParam = elem.attributeValue("sourceParam", "");
        this.sourceLinkParam = elem.attributeValue("sourceLinkParam", "");
        this.targetParam = elem.attributeValue("targetParam", "");
    }

    /**
     * @return the sourceUnit
     */
    public String getSourceUnit() {
        return sourceUnit;
    }

    /**
     * @return the sourceParam
     */
    public String getSourceParam() {
        return sourceParam;
    }

    /**
     * @return the sourceLinkParam
     */
    public String getSourceLinkParam() {
        return sourceLinkParam;
    }

    /**
     * @return the targetParam
     */
    public String getTargetParam() {
        return targetParam;
    }

    public String toString() {
        // A non-empty link parameter takes precedence. For example, sourceLinkParam "id" with
        // targetParam "oid" gives "id -> oid". Otherwise unit "u1" and param "p" give "u1.p ->
        // oid".
        if (!StringUtils.isEmpty(sourceLinkParam)) {
            return new StringBuffer(
                    String.valueOf(sourceLinkParam)).append(" -> ").append(targetParam).toString();

        }
        return new StringBuffer(
                String.valueOf(sourceUnit)).append('.')
                .append(sourceParam)
                .append(" -> ").append(targetParam)
                .toString();

    }
}
