/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls. Evaluation is
 * handed on to Groovy's groovy.text.Template.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.text.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * A compiled template, evaluated once per binding.
 */
public class GroovyTemplate {

	/** The output is written as the template produces it. */
	public static final int OUTPUT_TEXT = 0;

	/** The output is XML: lines left blank by template code are dropped. */
	public static final int OUTPUT_XML = 1;

	private final Template template;

	private int outputMode = OUTPUT_TEXT;

	GroovyTemplate(Template template) {
		this.template = template;
	}

	public void setOutputMode(int outputMode) {
		this.outputMode = outputMode;
	}

	/**
	 * Writes the template evaluated over the variables of the binding.
	 *
	 * @param variables more variables, bound over those of the binding; may be null
	 */
	public void evaluate(Binding binding, Map variables, Writer out) throws IOException {
		if (variables != null) {
			binding.getVariables().putAll(variables);
		}
		if (outputMode != OUTPUT_XML) {
			template.make(binding.getVariables()).writeTo(out);
		} else {
			StringWriter text = new StringWriter();
			template.make(binding.getVariables()).writeTo(text);
			out.write(text.toString().replaceAll("(?m)^[ \\t]*\\r?\\n", ""));
		}
		out.flush();
	}
}
