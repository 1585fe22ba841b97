/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform.groovy;

import java.io.InputStream;

/**
 * Serves the sources of the Groovy library classes that scripts and templates use by name.
 */
public interface IGroovyLibraryProvider {

	/**
	 * @param name the dotted class name, e.g. "util.Text"
	 * @return the Groovy source, or null if there is no such library
	 */
	InputStream getLibrarySource(String name);
}
