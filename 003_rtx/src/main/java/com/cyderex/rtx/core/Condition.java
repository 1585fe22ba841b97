/*
 * Builds one condition from an XML element: an id, a global flag, a list of variable names, and a
 * Groovy script compiled once in the constructor. The script text comes from the resource named by
 * the scriptFile attribute, or else from the element's own text. Compilation uses the library
 * provider and parameter adapter of the manager's "_scriptHelper" service. All fields are final
 * and are set only in the constructor.
 */
package com.cyderex.rtx.core;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.groovy.ScriptHelperService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

final class Condition {
	final String id;
	final boolean global;
	final List variables;
	final GroovyScript script;
	
	Condition(Element elem, RTXManager rtx) throws RTXException {
		ScriptHelperService scriptHelper = (ScriptHelperService) rtx.getService("_scriptHelper", ScriptHelperService.class);
		id = elem.attributeValue("id", "");
		global = "true".equals(elem.attributeValue("global"));
		// Variables are a '|'-separated list, so "a|b" becomes [a, b]. Empty entries are dropped,
		// which makes a missing attribute give an empty, unmodifiable list.
		List variablesList = Arrays.asList(StringUtils.split(elem.attributeValue("variables", ""), '|'));
		variables = Collections.unmodifiableList(new ArrayList(variablesList));
		String scriptFile = elem.attributeValue("scriptFile", "");
		String scriptText;
		// A non-blank scriptFile takes precedence over the inline text. A missing resource or a
		// read error becomes an RTXException, and the stream is closed either way.
		if (StringUtils.isBlank(scriptFile)) {
			scriptText = elem.getText();
		} else {
			InputStream in = null;
			try {
				in = rtx.getResourceStream(scriptFile);
				if (in == null) {
					throw new RTXException("Could not find file: " + scriptFile);
				}
				scriptText = IOUtils.toString(in);
			} catch (IOException e) {
				throw new RTXException("Error reading condition script from file", e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		GroovyScript script = null;
		// Blank script text leaves script null, so code reading it must handle a condition without
		// a script.
		if (!StringUtils.isBlank(scriptText)) {
			try {
				script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, 
						GroovyHelper.CLASS_LOADER, 
						scriptHelper.getLibraryProvider(),
						scriptHelper.getParameterAdapter());
			} catch (TransformException e) {
				throw new RTXException("Error compiling condition script", e);
			}
		}
		this.script = script;
	}
	
	/**
	 * For example, "c1[global][variables:[a, b]]"; the suffixes appear only when the flag is set
	 * or the list is non-empty.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(id);
		if (global) {
			buf.append("[global]");
		}
		if (!variables.isEmpty()) {
			buf.append("[variables:" + variables + "]" );
		}
		return buf.toString();
	}
}
