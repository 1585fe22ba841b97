/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls. Templates are
 * handed on to Groovy's groovy.text.SimpleTemplateEngine.
 */
package com.cyderex.commons.transform.groovy;

import com.cyderex.commons.transform.TransformException;

import groovy.text.SimpleTemplateEngine;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Compiles templates in Groovy's JSP-like syntax: text with ${expression}, &lt;%= expression %&gt;
 * and &lt;% code %&gt;.
 */
public class GroovyTemplateParser {

	private static final Pattern NAMESPACE = Pattern.compile("xmlns:([\\w.-]+)\\s*=\\s*[\"']([^\"']*)[\"']");

	private static final Pattern TAG = Pattern.compile("<(/?)([\\w.-]+:[\\w.-]+)[^>]*?(/?)>");

	private final GroovyHelper registry;

	public GroovyTemplateParser(GroovyHelper registry) {
		this.registry = registry;
	}

	/**
	 * Reads and compiles a template. Elements of a namespace that the tag provider provides are
	 * first replaced by the text of its tag files.
	 *
	 * @param name names the template in error messages
	 * @param tagProvider may be null (no custom tags)
	 * @param libraryProvider may be null (no library)
	 */
	public GroovyTemplate parse(Reader reader, String name, ClassLoader classLoader,
			IGroovyTagProvider tagProvider, IGroovyLibraryProvider libraryProvider) throws TransformException {
		try {
			String text = IOUtils.toString(reader);
			if (tagProvider != null) {
				text = expandTags(text, tagProvider);
			}
			SimpleTemplateEngine engine = new SimpleTemplateEngine(registry.getLibraryClassLoader(classLoader, libraryProvider));
			return new GroovyTemplate(engine.createTemplate(new StringReader(text)));
		} catch (Exception e) {
			throw new TransformException("Unable to compile template " + name, e);
		}
	}

	private static String expandTags(String text, IGroovyTagProvider tagProvider) throws Exception {
		Set prefixes = new HashSet();
		for (Matcher m = NAMESPACE.matcher(text); m.find();) {
			if (tagProvider.isProvidedTagNamespace(m.group(2))) {
				prefixes.add(m.group(1));
			}
		}
		if (prefixes.isEmpty()) {
			return text;
		}
		StringBuffer result = new StringBuffer();
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			String tagName = m.group(2);
			if (prefixes.contains(tagName.substring(0, tagName.indexOf(':')))) {
				boolean end = m.group(1).length() > 0;
				boolean empty = m.group(3).length() > 0;
				String replacement = (end ? "" : readTagFile(tagProvider.getStartTagFile(tagName)))
						+ (end || empty ? readTagFile(tagProvider.getEndTagFile(tagName)) : "");
				m.appendReplacement(result, Matcher.quoteReplacement(replacement));
			}
		}
		m.appendTail(result);
		return result.toString();
	}

	private static String readTagFile(File file) throws Exception {
		return file != null ? FileUtils.readFileToString(file) : "";
	}
}
