/*
 * Builds named resources from the service's Resource elements. Each resource may name a base
 * resource and may carry a Groovy content script. The constructor resolves every base link up
 * front, rejecting duplicate names, missing bases and base cycles, then freezes the map.
 * Evaluating a resource runs its script over the given content; a resource without a script hands
 * the content straight to its base, and a script can reach the base chain itself through an
 * evaluateBaseContent closure.
 */
package com.cyderex.rtx.core;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import groovy.lang.Closure;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.dom4j.Element;

public class LayoutService extends AbstractService implements
		RTXUncollectableService {
	/**
	 * Immutable node: base is null at the end of a chain, and contentScript is null when the
	 * element has no ContentScript child.
	 */
	final static class Resource {
		final String name;

		final Resource base;

		final GroovyScript contentScript;

		Resource(String name, Resource base, Element elem) throws RTXException {
			this.name = name;
			this.base = base;

			GroovyScript contentScript = null;
			Element contentScriptElement = elem.element("ContentScript");
			if (contentScriptElement != null) {
				String scriptText = contentScriptElement.getText();
				try {
					// A compile error or a failure reading the text becomes an RTXException, which
					// putResource then wraps again with the resource name.
					contentScript = GroovyHelper.REGISTRY.getGroovyScript(
							scriptText, GroovyHelper.CLASS_LOADER, null, null);
				} catch (CompilationFailedException e) {
					throw new RTXException("Unable to parse content script", e);
				} catch (TransformException e) {
					throw new RTXException("Unable to read content script text",
							e);
				}
			}
			this.contentScript = contentScript;
		}

		/**
		 * Base names print recursively, so a chain c, b, a prints "c (based on b (based on a))".
		 */
		public String toString() {
			StringBuffer s = new StringBuffer(name);
			if (base != null) {
				s.append(" (based on ");
				s.append(base);
				s.append(")");
			}
			return s.toString();
		}
	}

	public static final String RTX_KEY = "_layout";

	private Map resources;

	public LayoutService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		// First pass: collect elements by name, so bases can be resolved in the second pass
		// whatever order they appear in.
		Map resourceElems = new HashMap();
		Iterator i = descr.elementIterator("Resource");
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			String name = elem.attributeValue("name");
			Element prevElem = (Element) resourceElems.put(elem
					.attributeValue("name"), elem);
			if (prevElem != null) {
				throw new RTXException("Duplicate resource name '" + name
						+ "'");
			}
		}
		resources = new HashMap();
		// Second pass. putResource returns early for resources already built as another's base, so
		// each Resource is built once.
		for (Iterator j = resourceElems.keySet().iterator(); j.hasNext();) {
			String name = (String) j.next();
			putResource(resources, name, Collections.EMPTY_SET, resourceElems);
		}
		this.resources = Collections.unmodifiableMap(resources);
	}

	/**
	 * Builds a resource after its base, recursing up the base chain. subResources holds the names
	 * on the current chain and is used to catch loops: with a based on b and b based on a, the
	 * call for a passes {a} to b, b passes {a, b} to a, and a is found in the set, which throws.
	 */
	private Resource putResource(Map resources, String name, Set subResources,
			Map elems) throws RTXException {
		if (subResources.contains(name)) {
			throw new RTXException("Found resource loop passing through '"
					+ name + "'");
		}

		// This memo check runs after the loop check, so a cycle is reported even though its first
		// member is not built yet.
		Resource resource = (Resource) resources.get(name);
		if (resource != null) {
			return resource;
		}

		// Reached when a base attribute names a resource that has no element.
		Element elem = (Element) elems.get(name);
		if (elem == null) {
			throw new RTXException("Resource '" + name + "' not found");
		}

		Resource baseResource = null;
		String baseName = elem.attributeValue("base");
		if (!StringUtils.isEmpty(baseName)) {
			// Copying keeps the caller's set unchanged, and the unmodifiable view stops deeper
			// calls from altering it.
			Set newSubResources = new HashSet(subResources);
			newSubResources.add(name);
			baseResource = putResource(resources, baseName, Collections
					.unmodifiableSet(newSubResources), elems);
		}

		try {
			resource = new Resource(name, baseResource, elem);
			resources.put(name, resource);
			return resource;
		} catch (RTXException e) {
			throw new RTXException("Error initializing resource '" + name + "'",
					e);
		}
	}

	public void dispose() {
	}

	public String evaluateResourceContent(String resourceName,
			String initialContent, final Map vars, final Map pageContext,
			final Map sessionContext) throws RTXException {
		// Null name or null content is rejected before the lookup; an unknown name throws
		// IllegalArgumentException before the try, so it is not wrapped.
		if (resourceName == null || initialContent == null) {
			throw new NullPointerException();
		}

		final Resource resource = (Resource) resources.get(resourceName);
		if (resource == null) {
			throw new IllegalArgumentException("Invalid resource name '"
					+ resourceName + "'");
		}

		// Any failure, including exceptions thrown from a script, is wrapped with the resource
		// name.
		try {
			return doEvaluateContent(resource, initialContent, vars,
					pageContext, sessionContext);
		} catch (Exception e) {
			throw new RTXException("Error evaluating content of resource '"
					+ resourceName + "'", e);
		}
	}

	private String doEvaluateContent(final Resource resource,
			String initialContent, final Map vars, final Map pageContext,
			final Map sessionContext) throws IllegalAccessException,
			InstantiationException {
		GroovyScript script = resource.contentScript;
		if (script == null) {
			return doEvaluateBaseContent(resource, initialContent, vars,
					pageContext, sessionContext);
		}
		// A fresh instance on each call keeps the properties of one evaluation from leaking into
		// another.
		GroovyScriptInstance scriptInstance = script.newInstance();
		scriptInstance.setProperty("localContext", pageContext);
		scriptInstance.setProperty("sessionContext", sessionContext);
		scriptInstance.setProperty("rtx", getManager());
		scriptInstance.setProperty("log", getLog());
		scriptInstance.setProperty("service", this);
		// Vars are applied after the fixed names, so a var called "log" or "rtx" replaces those.
		// "content" and "evaluateBaseContent" are set afterwards, so vars cannot replace them.
		if (vars != null) {
			for (Iterator k = vars.entrySet().iterator(); k.hasNext();) {
				Map.Entry entry = (Map.Entry) k.next();
				scriptInstance.setProperty(BeanHelper.asString(entry.getKey()),
						entry.getValue());
			}
		}
		scriptInstance.setProperty("content", initialContent);
		// The closure is tied to the resource whose script is running, so a script calling
		// evaluateBaseContent(text) continues down that resource's base chain with the same vars
		// and contexts.
		scriptInstance.setProperty("evaluateBaseContent", new Closure(
				scriptInstance) {
			public String doCall(String content)
					throws IllegalAccessException, InstantiationException {
				return doEvaluateBaseContent(resource, content, vars,
						pageContext, sessionContext);
			}
		});
		Object result = scriptInstance.run();
		// A null script result gives null, not the input content.
		return result != null ? result.toString() : null;
	}

	/**
	 * Returns the content unchanged at the end of the chain. Example: c has no script, b has a
	 * script and a has none; evaluating c runs b's script, and if that script calls
	 * evaluateBaseContent(x), then a, having no script and no base, returns x.
	 */
	final String doEvaluateBaseContent(Resource resource,
			String initialContent, Map vars, Map pageContext, Map sessionContext)
			throws IllegalAccessException, InstantiationException {
		return resource.base == null ? initialContent
				: doEvaluateContent(resource.base, initialContent, vars,
						pageContext, sessionContext);
	}
}
