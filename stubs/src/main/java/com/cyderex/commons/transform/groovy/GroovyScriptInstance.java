/*
 * Stand-in for the maker's commons library (com.cyderex.commons.transform.groovy), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.transform.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

/**
 * One runnable instance of a GroovyScript. Its properties are the variables of the script.
 */
public class GroovyScriptInstance extends GroovyObjectSupport {

	private final Script script;

	private final IGroovyParameterAdapter parameterAdapter;

	private final RecordingBinding binding = new RecordingBinding();

	GroovyScriptInstance(Script script, IGroovyParameterAdapter parameterAdapter) {
		this.script = script;
		this.parameterAdapter = parameterAdapter;
		script.setBinding(binding);
	}

	/**
	 * Binds a variable of the script, through the parameter adapter when there is one.
	 */
	public void setProperty(String name, Object value) {
		if (parameterAdapter != null) {
			parameterAdapter.setInput(name, value, script);
		} else {
			script.setProperty(name, value);
		}
	}

	public Object getProperty(String name) {
		return script.getProperty(name);
	}

	public Object invokeMethod(String name, Object args) {
		return script.invokeMethod(name, args);
	}

	/**
	 * Makes the following runs record the variables the script reads (see getRunInfo).
	 */
	public void enableRunInfo() {
		binding.runInfo = new GroovyRunInfo();
	}

	/**
	 * @return what the runs since enableRunInfo did, or null if it was not called
	 */
	public GroovyRunInfo getRunInfo() {
		return binding.runInfo;
	}

	public Object run() {
		return script.run();
	}

	private static final class RecordingBinding extends Binding {

		GroovyRunInfo runInfo;

		public Object getVariable(String name) {
			if (runInfo != null) {
				runInfo.gotVariable(name);
			}
			return super.getVariable(name);
		}
	}
}
