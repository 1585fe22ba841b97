/*
 * Runs one transform over a dom4j document, either a compiled XSL stylesheet or a Groovy template,
 * chosen once in the constructor from the transform path's extension. Callers build an instance,
 * then call transform as often as needed; each call returns a Result that pairs the output
 * document with a map of output parameter names to value lists. The XSL route reads parameters
 * from output-param elements in the result, while the Groovy route has the script fill an
 * outputParams map directly. Both routes wrap any failure in RTXException.
 */
package com.cyderex.rtx.xml;

import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.commons.transform.groovy.GroovyTemplateParser;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.groovy.RuntimeGroovyTagProvider;
import com.cyderex.rtx.groovy.ScriptHelperService;
import com.cyderex.rtx.log.Log;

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

/**
 * Holds exactly one prepared transform after a successful constructor call: either xslTemplate or
 * groovyTemplate is set, never both.
 */
public class XMLTransformer {
    /**
     * Shared by every instance, so each Groovy template is parsed with the same registry, tag
     * provider and class loader.
     */
    private static GroovyTemplateParser GROOVY_TEMPLATE_PARSER = new GroovyTemplateParser(GroovyHelper.REGISTRY);
    private static IGroovyTagProvider TRANSFORM_TAG_PROVIDER = new RuntimeGroovyTagProvider();
    
	private Templates xslTemplate = null;
	private GroovyTemplate groovyTemplate = null;
	
	/**
	 * A path ending in ".template" selects Groovy; any other extension, or none ("transform"
	 * yields ""), selects XSL. Any Throwable, including a missing resource, is rethrown as
	 * RTXException.
	 */
	public XMLTransformer(String transformPath, RTXManager mgr) throws RTXException {
		try {
            String extension = StringUtils.substringAfterLast(transformPath, ".");
            
            if("template".equals(extension)) {   //Groovy
                InputStream inStream = null;
                try {
                	// The Class is looked up once and cached in the static field, so later
                	// instances skip Class.forName.
                	Class serviceClass = scriptHelperServiceClass;
                	if(serviceClass==null)
                		serviceClass = scriptHelperServiceClass = Class.forName("com.cyderex.rtx.groovy.ScriptHelperService");
                	ScriptHelperService scriptHelper = (ScriptHelperService) mgr.getService("_scriptHelper", serviceClass);
                    inStream = mgr.getResourceStream(transformPath);
                    // Turns the path into an identifier-like template name, e.g.
                    // "rules/a.template" becomes "rules_a_template".
                    String name = transformPath.replaceAll("[^A-Za-z0-9]", "_");
                    groovyTemplate = GROOVY_TEMPLATE_PARSER.parse(new InputStreamReader(inStream), name, GroovyHelper.CLASS_LOADER, TRANSFORM_TAG_PROVIDER, scriptHelper.getLibraryProvider());
                    groovyTemplate.setOutputMode(1);
                } finally {
                    IOUtils.closeQuietly(inStream);
                }
            } else {
                this.xslTemplate = XMLUtils.getTemplates(transformPath, mgr);
            }
		} catch (Throwable e) {
			throw new RTXException("Error parsing transform file",e);
		}
	}
	
	public boolean isXSL() {
	    if(this.xslTemplate != null) {
	        return true;
	    }
	    return false;
	}
	
	public boolean isGroovy() {
	    if(this.groovyTemplate != null) {
	        return true;
	    }
	    return false;
	}

    /**
     * Returns null when neither template is set. In both routes the values of the returned map are
     * Lists, so callers can treat single and repeated parameters alike.
     */
    public Result transform(Document document, Map inputParameters, RTXService service, Map localContext, Map sessionContext) throws RTXException {
        if (this.isXSL()) {
            try {
                // A new Transformer is made per call because JAXP Templates may be shared across
                // threads but a Transformer may not.
                Transformer transformer = this.xslTemplate.newTransformer();
                if (inputParameters != null) {
                    Iterator i = inputParameters.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry e = (Map.Entry) i.next();
                        // Routed through XMLUtils so that array values and ".array" names are
                        // handled consistently.
                        XMLUtils.setTransformerParameter(transformer, (String) e.getKey(), e.getValue());
                    }
                }
                DocumentResult docResult = new DocumentResult();
                transformer.transform(new DocumentSource(document), docResult);
                Document outputDocument = docResult.getDocument();
                Map outputParameters = XMLUtils.getOutputParameters(outputDocument);
                return new Result(outputDocument, outputParameters);
            } catch (Throwable e) {
                throw new RTXException(e);
            }
        } else if (this.isGroovy()) {
            try {
                // Variables bound here are the names the template script sees; rtx, log and
                // service exist only when a service is passed in.
                Binding binding = new Binding();
                binding.setProperty("localContext", localContext);
                binding.setProperty("sessionContext", sessionContext);
                if(service != null) {
                    binding.setProperty("rtx", service.getManager());
                    binding.setProperty("log", service.getLog());
                    binding.setProperty("service", service);
                }
                binding.setProperty("properties", MapUtils.EMPTY_MAP);
                binding.setProperty("document", document);
                
                binding.setProperty("inputParams", (inputParameters!=null) ? inputParameters : new HashMap());
                Map outputParameters = new HashMap();
                binding.setProperty("outputParams", outputParameters);

                // Must run after the other properties are set, since the closure reads "log" from
                // this same binding.
                this.addClosures(binding);
                
                StringWriter sw = new StringWriter();
                this.groovyTemplate.evaluate(binding, null, sw);
                if(service != null && service.getLog().isTraceEnabled()) {
                    service.logTrace(new StringBuffer("Template evaluation: ").append(SystemUtils.LINE_SEPARATOR).append(sw.toString()).toString());
                }
                Document outputDocument = null;
                String xmlStr = sw.toString();
                // Blank output yields an empty document instead of a parse error.
                if (!StringUtils.isBlank(xmlStr)) {
                    outputDocument = XMLUtils.parse(StringUtils.trim(xmlStr));
                } else {
                    outputDocument = XMLUtils.newDocument();
                }
                // Replacing the value of an existing key is not a structural change, so the key
                // iterator stays valid. Example: a script that sets outputParams.id = 5 ends up
                // with {id=[5]}, while a List value is left as is.
                Iterator i = outputParameters.keySet().iterator();
                while(i.hasNext()) {
                    Object key = i.next();
                    Object value = outputParameters.get(key); 
                    if(!(value instanceof List)) {
                        List valueList = new ArrayList();
                        valueList.add(value);
                        outputParameters.put(key, valueList);
                    }
                }
                return new Result(outputDocument, outputParameters);
            } catch (Throwable e) {
                throw new RTXException(e);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Exposes registerNamespace(prefix, uri) to scripts; it adds the prefix to the XPath namespace
     * map of the shared dom4j DocumentFactory, so the binding affects every later XPath built by
     * that factory.
     */
    private void addClosures(Binding binding) {
        Closure registerNamespace = new Closure(binding) {
            public void doCall(String prefix, String uri) {
                DocumentFactory factory = DocumentFactory.getInstance();
                synchronized (factory) {
                // Changes go to a copy, installed below, so readers never see the map while it is
                // being changed.
                Map nsMap = factory.getXPathNamespaceURIs();
                nsMap = nsMap == null ? new HashMap() : new HashMap(nsMap);
                String oldURI = (String) nsMap.put(prefix, uri);
                // Warns only when a prefix is rebound to a different URI and the factory is not
                // per-thread; rebinding to the same URI is silent.
                if (!"org.dom4j.util.PerThreadSingleton".equals(System.getProperty("org.dom4j.DocumentFactory.singleton.strategy")) && oldURI != null && !oldURI.equals(uri)) {
                    String message = new StringBuffer("The namespace prefix '").append(prefix).append("' is being bound to different URIs: this can have unpredictable effects in a multi-threaded environment. It is strongly recommended either to use different prefixes or set the following Java system property: org.dom4j.DocumentFactory.singleton.strategy=org.dom4j.util.PerThreadSingleton").toString();
                    try {
                        // If no log was bound (no service was passed in) or the lookup fails, the
                        // catch below writes the message to standard error instead.
                        Log log = (Log) ((Binding)this.getOwner()).getProperty("log");
                        log.error(message);
                    } catch (Throwable e) {
                        System.err.println(message);
                    }
                }
                factory.setXPathNamespaceURIs(nsMap);
                }
            }
        };
        binding.setProperty("registerNamespace", registerNamespace);
    }
    
	/**
	 * Immutable pair returned by transform; only this class and its package can create it.
	 */
	public static class Result {
		private Document document;
		private Map outputParameters;

		protected Result(Document document, Map outputParameters) {
			this.document = document;
			this.outputParameters = outputParameters;
		}

		public Document getDocument() {
			return this.document;
		}

		public Map getOutputParameters() {
			return this.outputParameters;
		}
	}
	
	static Class scriptHelperServiceClass;
}
