/*
 * Loads a named condition from a descriptor element and compiles its Groovy script once, at
 * construction. The script text comes from the element body, or from a resource named by
 * scriptFile when that attribute is set. A blank script leaves script null. Read and compile
 * errors are rethrown as RTXException.
 */
package com.cyderex.rtx.page;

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
	final List<String> variables;
	final GroovyScript script;
	
	Condition(Element elem, RTXManager rtx) throws RTXException {
		ScriptHelperService scriptHelper = (ScriptHelperService) rtx.getService("_scriptHelper", ScriptHelperService.class);
		this.id = elem.attributeValue("id", StringUtils.EMPTY);
		this.global = "true".equals(elem.attributeValue("global"));
		// Names are split on '|' and empty tokens are dropped, so an absent attribute gives an
		// empty list, which toString then omits.
		List<String> variablesList = Arrays.asList(StringUtils.split(elem.attributeValue("variables", StringUtils.EMPTY), '|'));
		this.variables = Collections.unmodifiableList(new ArrayList<String>(variablesList));

		String scriptFile = elem.attributeValue("scriptFile", StringUtils.EMPTY);
		String scriptText;
		if(StringUtils.isBlank(scriptFile)) {
			scriptText = elem.getText();
		} else {
			InputStream in = null;
			try {
				in = rtx.getResourceStream(scriptFile);
				// A resource that cannot be found is reported by name rather than failing later as
				// blank script text.
				if(in == null) {
					throw new RTXException("Could not find file: " + scriptFile);
				}
				scriptText = IOUtils.toString(in);
			} catch (IOException e) {
				throw new RTXException("Error reading condition script from file", e);
			} finally {
				// This runs on every path, including the not-found throw where in is null.
				IOUtils.closeQuietly(in);
			}
		}
		GroovyScript script;
		if(!StringUtils.isBlank(scriptText)) {
			try {
				// Compilation goes through the shared registry, using the script helper service's
				// library provider and parameter adapter.
				script = GroovyHelper.REGISTRY.getGroovyScript(scriptText, GroovyHelper.CLASS_LOADER, scriptHelper.getLibraryProvider(), scriptHelper.getParameterAdapter());
			} catch(TransformException e) {
				throw new RTXException("Error compiling condition script", e);
			}
		} else {
			script = null;
		}
		this.script = script;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(id);
		if(global)
			buf.append("[global]");
		if(!variables.isEmpty())
			buf.append("[variables:" + variables + "]");
		return buf.toString();
	}
}
