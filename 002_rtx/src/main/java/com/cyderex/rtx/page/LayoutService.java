/*
 * Builds, from the configuration element, a fixed map of named layout resources, each with an
 * optional Groovy content script and an optional base resource, then evaluates a resource's
 * content by running its script. The constructor resolves every resource once, building each base
 * before the resources that use it and rejecting duplicate names, missing bases and base loops.
 * Evaluation walks the base chain: a resource without a script passes the content straight to its
 * base, and a script can call `evaluateBaseContent` to run the base on content it chooses. The
 * chain ends at a resource with no base, which returns the content unchanged.
 */
package com.cyderex.rtx.page;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyScript;
import com.cyderex.commons.transform.groovy.GroovyScriptInstance;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.MapAdapter;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;

import groovy.lang.Closure;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.groovy.control.CompilationFailedException;
import org.dom4j.Element;

/**
 * A service that evaluates the content of layout resources through their content scripts,
 * optionally chained to the content of a base resource.
 */
public class LayoutService extends AbstractService implements UncollectableService {

	public static final String RTX_KEY = "_layout";
	
	/**
	 * Filled once by the constructor and made read-only afterwards; each Resource holds a direct
	 * reference to its base, so the base chain is resolved here and not at evaluation time.
	 */
	private Map<String, Resource> resources;
	
	@SuppressWarnings("unchecked")
	public LayoutService(String name, RTXManager rtx, Element xml)
		throws RTXException
	{
		super(name, rtx, xml);
		// The elements are collected by name first so that a `base` attribute can point to a
		// resource declared later in the document.
		Map<String, Element> resourceElems = new HashMap<String, Element>();
		for (Iterator<Element> iter = xml.elementIterator("Resource"); iter.hasNext(); ) {
			Element elem = iter.next();
			String name1 = elem.attributeValue("name");
			// `put` returns the element already stored under that name, so a non-null result means
			// the name appears twice.
			if (resourceElems.put(elem.attributeValue("name"), elem) != null) {
				throw new RTXException(
						"Duplicate resource name '" + name1 + "'");
			}
		}
		this.resources = new HashMap<String, Resource>();
		// putResource returns an already built resource instead of rebuilding it, so a resource
		// that was built earlier as another one's base is shared, not duplicated.
		for (String name1 : resourceElems.keySet()) {
			putResource(resources, name1, Collections.<String>emptySet(), 
					resourceElems);
		}
		this.resources = Collections.unmodifiableMap(resources);
	}
	
	/**
	 * Builds a resource after building its base, and stores it in `resources`. `subResources`
	 * holds the names still being built on the current chain. For example, with A based on B and B
	 * based on A, the call for A passes {A}, the call for B passes {A, B}, and the second call for
	 * A finds A in the set and throws.
	 */
	private Resource putResource(
			Map<String, Resource> resources, 
			String name, 
			Set<String> subResources,
			Map<String, Element> elems)
		throws RTXException
	{
		// The loop check comes before the lookup because a resource on the current chain is not
		// yet in `resources`.
		if (subResources.contains(name)) {
			throw new RTXException(
					"Found resource loop passing through '" + name + "'");
		}
		Resource resource = resources.get(name);
		if (resource != null)
			return resource;
		Element elem = elems.get(name);
		if (elem == null) {
			throw new RTXException("Resource '" + name + "' not found");
		}
		Resource baseResource = null;
		String baseName = elem.attributeValue("base");
		if (!StringUtils.isEmpty(baseName)) {
			// The set is copied, so names added on one chain never reach another resource's chain.
			Set<String> newSubResources = new HashSet<String>(subResources);
			newSubResources.add(name);
			baseResource = putResource(
					resources, 
					baseName, 
					Collections.unmodifiableSet(newSubResources), 
					elems);
		}
		// Only this resource's own construction is wrapped here; errors from building the base
		// leave the recursive call with the base's own message.
		try {
			resource = new Resource(name, baseResource, elem);
			resources.put(name, resource);
			return resource;
		} catch (RTXException e) {
			throw new RTXException(
					"Error initializing resource '" + name + "'", e);
		}
	}
	
	/**
	 * An immutable link in a base chain; a null `contentScript` makes the resource pass its
	 * content through to its base.
	 */
	private static final class Resource
	{
		final String name;
		final Resource base;
		final GroovyScript contentScript;
		
		Resource(String name, Resource base, Element elem)
			throws RTXException
		{
			this.name = name;
			this.base = base;
			GroovyScript contentScript = null;
			Element contentScriptElement = elem.element("ContentScript");
			if (contentScriptElement != null) {
				String scriptText = contentScriptElement.getText();
				try {
					contentScript = GroovyHelper.REGISTRY
						.getGroovyScript(
								scriptText,
								GroovyHelper.CLASS_LOADER, 
								null,
								null);
				} catch (CompilationFailedException e) {
					throw new RTXException("Unable to parse content script", e);
				} catch (TransformException e) {
					throw new RTXException("Unable to read content script text", e);
				}
			}
			this.contentScript = contentScript;
		}
		
		@Override
		public String toString()
		{
			// Recurses through the base chain, so a chain page → frame → root prints as "page
			// (based on frame (based on root))".
			StringBuffer s = new StringBuffer(name);
			if (base != null) {
				s.append(" (based on ");
				s.append(base);
				s.append(")");
			}
			return s.toString();
		}
	}
	
	/**
	 * Evaluates the contents of one of the resources of the service
	 * 
	 * @param resourceName the name of resource to evaluate
	 * @param initialContent the initial content
	 * @param context the current navigation context
	 * @param vars an optional mapping to add as properties to the scripts scope  
	 * @return 
	 * 		the evaluated content
	 * @throws NullPointerException
	 * 		in case <code>resourceName</code> or <code>initialContent</code> is <code>null</code>
	 * @throws IllegalArgumentException
	 * 		in case <code>resourceName</code> is not a valid name
	 * @throws RTXException
	 * 		in case an exception occurs
	 */
	public String evaluateResourceContent(
			String resourceName, 
			String initialContent, 
			Map<String, Object> vars,
			final NavigationContext context) 
		throws RTXException
	{
		// These checks run before the try block, so the caller gets these exceptions directly
		// instead of wrapped in an RTXException.
		if (resourceName == null || initialContent == null)
			throw new NullPointerException();
		Resource resource = resources.get(resourceName);
		if (resource == null) {
			throw new IllegalArgumentException(
					"Invalid resource name '" + resourceName + "'");
		}
		try {
			return doEvaluateContent(resource, initialContent, vars, context);
		} catch (Exception e) {
			throw new RTXException(
					"Error evaluating content of resource '" + resourceName + "'", e);
		}
	}

	private String doEvaluateContent(
			final Resource resource, 
			String initialContent, 
			final Map<String, Object> vars,
			final NavigationContext context)
		throws IllegalAccessException, InstantiationException
	{
		GroovyScript script = resource.contentScript;
		if (script == null)
			return doEvaluateBaseContent(resource, initialContent, vars, context);
		// A new instance on each call, so properties set for one evaluation never reach another.
		GroovyScriptInstance scriptInstance = script.newInstance();
		scriptInstance.setProperty(
				"localContext", 
				new MapAdapter(context.getRequestContext()));
		scriptInstance.setProperty(
				"sessionContext", 
				new MapAdapter(context.getSessionContext()));
		scriptInstance.setProperty(
				"rtx", 
				getManager());
		scriptInstance.setProperty(
				"log",
				getLog());
		scriptInstance.setProperty(
				"service",
				this);
		// The caller's vars are set after the standard properties and can replace them, but
		// `content` and `evaluateBaseContent` are set afterwards, so those two always keep these
		// values.
		if (vars != null) {
			for (Map.Entry<String, Object> entry : vars.entrySet()) {
				scriptInstance.setProperty(
						BeanHelper.asString(entry.getKey()),
						entry.getValue());
			}
		}
		scriptInstance.setProperty(
				"content", 
				initialContent);
		// Groovy calls `doCall` dynamically, which is why the method looks unused; the base runs
		// with the same vars and context but with whatever content the script passes in.
		scriptInstance.setProperty(
				"evaluateBaseContent", 
				new Closure(scriptInstance) {
					@SuppressWarnings("unused")
					public String doCall(String content) throws IllegalAccessException, InstantiationException {
						return doEvaluateBaseContent(resource, content, vars, context);
					}
				});
		Object result = scriptInstance.run();
		// A script that returns nothing makes the evaluation return null.
		return result != null ? result.toString() : null;
	}

	private String doEvaluateBaseContent(
			Resource resource, 
			String initialContent,
			Map<String, Object> vars, 
			NavigationContext context)
		throws IllegalAccessException, InstantiationException
	{
		// The chain ends here: a resource without a base returns the content it receives.
		if (resource.base == null)
			return initialContent;
		return doEvaluateContent(resource.base, initialContent, vars, context);
	}

}
