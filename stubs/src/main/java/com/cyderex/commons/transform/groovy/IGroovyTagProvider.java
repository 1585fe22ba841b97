/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform.groovy;

import java.io.File;
import java.util.Map;

/**
 * Supplies custom tags for templates: an element of a provided namespace is replaced, when the
 * template is parsed, by the template text of its start tag file and end tag file.
 */
public interface IGroovyTagProvider {

	void init(Map config);

	void initExpandVars(Map expandVars);

	/**
	 * @param ns a namespace URI declared in the template
	 */
	boolean isProvidedTagNamespace(String ns);

	/**
	 * @param tagName "prefix:name" as written in the template
	 * @return the template text that replaces the start tag, or null if the tag is unknown
	 */
	File getStartTagFile(String tagName);

	/**
	 * @return the template text that replaces the end tag, or null if the tag is unknown
	 */
	File getEndTagFile(String tagName);
}
