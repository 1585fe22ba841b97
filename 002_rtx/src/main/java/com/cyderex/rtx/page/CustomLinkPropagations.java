/*
 * Holds the id of a navigated link and its link sequence string, both read as-is from element
 * attributes and empty when absent.
 */
package com.cyderex.rtx.page;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class CustomLinkPropagations {

	/* Id of the link that is being navigated */
	public final String navigatedLink;
	
	public final String linkSequence;

	/* Constructor */
	CustomLinkPropagations(Element elem) {
		this.navigatedLink = elem.attributeValue("navigatedLink", StringUtils.EMPTY);
		this.linkSequence = elem.attributeValue("linkSequence", StringUtils.EMPTY);
	}
	
	@Override
	public String toString() {
		// The output has the form "[a -> b]" for navigatedLink a and linkSequence b.
		return new StringBuilder()
				.append("[").append(navigatedLink)
				.append(" -> ")
				.append(linkSequence)
				.append("]")
				.toString();
	}
}
