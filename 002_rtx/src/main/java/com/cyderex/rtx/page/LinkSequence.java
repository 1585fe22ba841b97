/*
 * Holds an immutable named list of links read from a configuration element whose text separates
 * the links with '|', and prints it as "[name]{link, link}".
 */
package com.cyderex.rtx.page;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class LinkSequence
{
	public final String name;
	public final List<String> links;
	
	LinkSequence(Element elem)
	{
		if (elem == null)
			throw new NullPointerException("elem");
		// A missing `name` attribute leaves the name null, and toString then prints "null" between
		// the brackets.
		this.name = elem.attributeValue("name", null);
		// Commons Lang `split` drops empty tokens, so text "a|b||c" gives the links [a, b, c].
		this.links = Collections.unmodifiableList(Arrays.asList(
				StringUtils.split(elem.getText(), '|')));
	}

	@Override
	public String toString()
	{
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
