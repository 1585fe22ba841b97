/*
 * Loads a transform resource once, at construction, and applies it to dom4j documents. A path
 * ending in ".template" is parsed as a Groovy template, and any other path is compiled into XSLT
 * Templates, so only one of the two fields is filled. transform picks its branch from whichever
 * field is set. The XSLT branch runs the stylesheet with the input parameters and reads
 * output-param elements from the result. The Groovy branch evaluates the template against a
 * binding of context objects and parses the text it writes as XML. Both branches return a Result
 * whose parameter values are Lists.
 */
package com.cyderex.rtx.xml;

import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.log.Log;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.MapAdapter;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.groovy.RuntimeGroovyTagProvider;
import com.cyderex.rtx.groovy.ScriptHelperService;

import groovy.lang.Binding;
import groovy.lang.Closure;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

public class XMLTransformer {

	/**
	 * Static, so one parser and one tag provider serve every instance.
	 */
	private static GroovyTemplateParser GROOVY_TEMPLATE_PARSER = new GroovyTemplateParser(GroovyHelper.REGISTRY);
	private static IGroovyTagProvider TRANSFORM_TAG_PROVIDER = new RuntimeGroovyTagProvider();
	
	private Templates xslTemplate = null;
	private GroovyTemplate groovyTemplate = null;

	public XMLTransformer(String transformPath, RTXManager rtx)
			throws RTXException {
		try {
			// "reports/a.template" gives "template"; a path with no dot gives an empty string and
			// so is treated as a stylesheet.
			String extension = StringUtils.substringAfterLast(transformPath, ".");
			if ("template".equals(extension)){
				InputStream inStream = null;
				try {
					ScriptHelperService scriptHelper = 
						(ScriptHelperService)rtx.getService(
								"_scriptHelper", 
								ScriptHelperService.class);
					inStream = rtx.getResourceStream(transformPath);
					// Builds the template name from the path, e.g. "x/a.template" becomes
					// "x_a_template".
					String name = transformPath.replaceAll("[^A-Za-z0-9]", "_");
					groovyTemplate = GROOVY_TEMPLATE_PARSER.parse(
							new InputStreamReader(inStream), 
							name, 
							GroovyHelper.CLASS_LOADER, 
							TRANSFORM_TAG_PROVIDER,
							scriptHelper.getLibraryProvider());
					groovyTemplate.setOutputMode(1);
				} finally {
					// Runs even when reading or parsing fails, so the resource stream is never
					// left open.
					IOUtils.closeQuietly(inStream);
				}
			} else {
				xslTemplate = XMLUtils.getTemplates(transformPath, rtx);
			}
		} catch (Throwable e) {
			throw new RTXException("Error parsing transform file", e);
		}
	}

	public boolean isXSL(){
		if (xslTemplate!=null){
			return true;
		}
		return false;
	}
	
	public boolean isGroovy(){
		if (groovyTemplate!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null only when neither template was set.
	 */
	public Result transform(
			Document document, 
			Map inputParameters, 
			Service service,
			NavigationContext context) throws RTXException {
		
		if (isXSL()){
			// XSL
			try {
				// A new Transformer is made on every call because a JAXP Templates object may be
				// shared but a Transformer may not.
				Transformer transformer = xslTemplate.newTransformer();
				if (inputParameters != null) {
					for (Iterator i = inputParameters.entrySet().iterator(); i
							.hasNext();) {
						Map.Entry e = (Map.Entry) i.next();
						XMLUtils.setTransformerParameter(transformer, (String) e
								.getKey(), e.getValue());
					}
				}
				DocumentResult docResult = new DocumentResult();
				transformer.transform(new DocumentSource(document), docResult);
		
				Document outputDocument = docResult.getDocument();
				// Output parameters are read from output-param elements that the stylesheet wrote
				// into the result document.
				Map outputParameters = XMLUtils.getOutputParameters(outputDocument);
				return new Result(outputDocument, outputParameters);
			} catch (Throwable e){
				throw new RTXException(e);
			}
		}
		else if (isGroovy()){
			// Groovy
			try {
				Binding binding = new Binding();
				binding.setProperty("localContext", new MapAdapter(context.getRequestContext()));
				binding.setProperty("sessionContext", new MapAdapter(
						context.getSessionContext()));
				binding.setProperty("navigationContext", context);
				// Without a service, the names rtx, log and service are left unbound, and
				// registerNamespace then logs to standard error.
				if (service != null) {
					binding.setProperty("rtx", service.getManager());
					binding.setProperty("log", service.getLog());
					binding.setProperty("service", service);
				}
				binding.setProperty("properties", MapUtils.EMPTY_MAP);
				binding.setProperty("document", document);
				binding.setProperty("inputParams",
						inputParameters != null ? inputParameters
								: new HashMap());
				// The script fills this map through the outputParams variable; it is read back
				// once the template has been evaluated.
				Map outputParameters = new HashMap();
				binding.setProperty("outputParams", outputParameters);
				addClosures(binding);
				StringWriter sw = new StringWriter();
				groovyTemplate.evaluate(binding, null, sw);
				if (service != null && service.getLog().isTraceEnabled()){
					service.logTrace("Template evaluation: " + SystemUtils.LINE_SEPARATOR + sw.toString());
				}
				Document outputDocument = null;
				String xmlStr = sw.toString();
				 // Blank output gives an empty document instead of a parse error.
				 if (StringUtils.isBlank(xmlStr)){
					 outputDocument = XMLUtils.newDocument();
				 } else {
					 outputDocument = XMLUtils.parse(StringUtils.trim(xmlStr));
				 }
				 // All Lists (of Strings)
				for (Iterator i = outputParameters.keySet().iterator(); i.hasNext();){
					Object key = i.next();
					Object value = outputParameters.get(key);
					if (!(value instanceof List)){
						List valueList = new ArrayList();
						valueList.add(value);
						outputParameters.put(key, valueList);
					}
				}
				return new Result(outputDocument, outputParameters);
			} catch (Throwable e){
				throw new RTXException(e);
			}
		}
		return null;
	}
	
	/**
	 * Binds a registerNamespace(prefix, uri) closure that adds a prefix mapping to the XPath
	 * namespace map of dom4j's shared DocumentFactory. It locks the factory so that concurrent
	 * callers do not lose each other's updates.
	 */
	private void addClosures(Binding binding){
		Closure registerNamespace = new Closure(binding){
			public void doCall(String prefix, String uri){
			      DocumentFactory factory = DocumentFactory.getInstance();
			      synchronized (factory) {
			      Map nsMap = factory.getXPathNamespaceURIs();
				  // Changes go to a copy, so readers never see the map while it is being changed.
				  nsMap = nsMap == null ? new HashMap() : new HashMap(nsMap);
			      String oldURI = (String)nsMap.put(prefix, uri);
			      // A warning is issued only when an existing prefix is rebound to a different URI
			      // and the per-thread singleton strategy is not set.
			      if (!"org.dom4j.util.PerThreadSingleton".equals(System.getProperty(
			    	"org.dom4j.DocumentFactory.singleton.strategy")) 
			    	&& oldURI != null && !oldURI.equals(uri)){
			    	String message = 
			    		"The namespace prefix '" + prefix + "' is being bound to different URIs: " +
			    		"this can have unpredictable effects in a multi-threaded environment. It is " +
			    		"strongly recommended either to use different prefixes or set the following " +
			    		"Java system property: " +
			    		"org.dom4j.DocumentFactory.singleton.strategy=org.dom4j.util.PerThreadSingleton";
				    try {    
				    	// The closure's owner is the binding it was built with; if no log is
				    	// bound, the lookup or the call fails and the message goes to standard
				    	// error.
				    	Log log = (Log)((Binding)getOwner()).getProperty("log");
				    	log.error(message);
				    } catch (Throwable e){
				    	System.err.println(message);
				    }
			      }
			      // Swaps in the whole updated copy in a single call.
			      factory.setXPathNamespaceURIs(nsMap);
			      }
			}
		};
		binding.setProperty("registerNamespace", registerNamespace);
	}
	
	/**
	 * Carries the output document and the output parameter map, which maps each name to a List of
	 * values.
	 */
	public static class Result {
		  private Document document;
		  private Map outputParameters;

		  protected Result(Document document, Map outputParameters){
			  this.document = document;
			  this.outputParameters = outputParameters;
		  }
		  public Document getDocument(){
			  return document;
		  }

		  public Map getOutputParameters(){
			  return outputParameters;
		  }
	 }
}
