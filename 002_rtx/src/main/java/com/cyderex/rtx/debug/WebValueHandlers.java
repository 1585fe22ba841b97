/*
 * Registers debugger value handlers for web runtime objects, each tying a class to a handler that
 * reports a variable type and a one-line value, and optionally an extended value and a nested
 * structure. The constructor registers every pairing and then calls seal(). The request handler
 * reads everything through a WebRequestAdapter. The bean and blob handlers hand property browsing
 * to BeanBinding, and the XML handler pretty-prints dom4j nodes.
 */
package com.cyderex.rtx.debug;

import com.cyderex.data.blob.Blob;
import com.cyderex.debug.binding.BeanBinding;
import com.cyderex.debug.binding.DefaultValueHandler;
import com.cyderex.debug.binding.FixedBinding;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.debug.binding.ValueHandlersBean;
import com.cyderex.debug.profile.GenericVariableType;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.context.NavigationStatus;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

final class WebValueHandlers extends ValueHandlersBean {

	/**
	 * The manager is passed only to the inputs and results handlers. Each registered class gets
	 * its own handler instance, even where two classes share a handler type.
	 */
	WebValueHandlers(RTXManager rtx) {
		register(NavigationStatus.class, new NavigationStatusValueHandler());
        register(ContextValueHandler.LocalContextBox.class, new ContextValueHandler());
        register(ContextValueHandler.SessionContextBox.class, new ContextValueHandler());
        register(WebRequestAdapter.HTTP_SERVLET_REQUEST_CLASS, new HttpServletRequestHandler());
        register(ComponentInputsValueHandler.ComponentInputsReference.class,
            new ComponentInputsValueHandler(rtx));
        register(ComponentResultsValueHandler.ComponentResultsCollection.class,
            new ComponentResultsValueHandler(rtx));
        register(DefaultViewComponentBean.class, new ComponentBeanHandler());
        register(DefaultOperationBean.class, new ComponentBeanHandler());
        register(Blob.class, new BlobHandler());
        register(Node.class, new XmlNodeValueHandler());
        seal();
    }
    
    private static class HttpServletRequestHandler extends DefaultValueHandler {
    	/**
    	 * Matches a lowercase letter at the start of the name or right after a hyphen, so
    	 * "content-type" becomes "Content-Type" and "accept" becomes "Accept".
    	 */
    	private static final Pattern HEADER_NAME_INITIALS_PATTERN =
            Pattern.compile("(?<=^|-)[a-z]");
    	
        public Object identifyType(Object target) {
            return WebVariableType.HTTP_REQUEST;
        }
        
        public String readValue(Object target) {
            return new WebRequestAdapter(target).toString();
        }
        
        public boolean isStructured() {
            return true;
        }
        
        /**
         * Binds fixed request fields first. It then adds one "Headers" entry whose nested binding
         * holds one child per header, and whose extended value is every header as "Name: value"
         * lines.
         */
        public IBinding readStructure(Object target) {
            WebRequestAdapter req = new WebRequestAdapter(target);
            FixedBinding b = new FixedBinding();
            b.bindFixed("method", "Method", req.getMethod());
            b.bindFixed("remoteHost", "Hostname", req.getRemoteHost());
            b.bindFixed("remoteAddr", "IP Address", req.getRemoteAddr());
            b.bindFixed("localPort", "Server Port",
                new Integer(req.getLocalPort()));
            b.bindFixed("requestURL", "URL", req.getRequestURL());
            // When the adapter reports no header names, the result has no "Headers" entry at all.
            if (req.getHeaderNames() != null) {
            	List<String> names =
                    EnumerationUtils.toList(req.getHeaderNames());
	            // Sorts by the names as received, so children and text lines come out in that
	            // order.
	            Collections.sort(names);
	            StringBuffer headersText = new StringBuffer();
	            FixedBinding hb = new FixedBinding();
            	int headersCount = 0;
                for (Iterator<String> namesIter = names.iterator();
            		namesIter.hasNext();) {
                	String name = namesIter.next();
                	List<String> values =
                		EnumerationUtils.toList(req.getHeaders(name));
                	// Capitalizes only after getHeaders, because the lookup needs the original
                	// name.
                	name = capitalizeHeaderName(name);
                	// A single value is shown directly. Otherwise the entry is a collection: two
                	// Accept values show "2 values", with the values joined by line separators as
                	// the extended value. A header with no values also lands here, as "0 values".
                	if (values.size() == 1) {
	            		hb.bindFixed(name, name, null, values.get(0),
	            			values.get(0), null);	
	            	} else {
	            		String value = values.size() + " values";
	            		String extendedValue =
	            			StringUtils.join(values, SystemUtils.LINE_SEPARATOR);
	            		hb.bindFixed(name, name, GenericVariableType.COLLECTION,
	            			value, extendedValue, null);	
	            	}
                	// Every value gets its own "Name: value" line, so a repeated header appears
                	// once per value.
                	for (Iterator<String> valuesIter = values.iterator();
            			valuesIter.hasNext();) {
                		String value = valuesIter.next();
	                	headersText.append(name);
	                	headersText.append(": ");
	                	headersText.append(value);
	                	headersText.append(SystemUtils.LINE_SEPARATOR);
                	}
	                headersCount++;
	            }
                // Counts header names, not values: three names give "(3 headers)", and one gives
                // "(1 header)".
                String label = headersCount == 1 ? "(1 header)" :
                	"(" + headersCount + " headers)";
                b.bindFixed("headers", "Headers", GenericVariableType.COLLECTION,
                	label, headersText.toString(), hb);
            }
            return b;
        }
        
        private String capitalizeHeaderName(String name) {
        	StringBuffer s = new StringBuffer();
	        Matcher m = HEADER_NAME_INITIALS_PATTERN.matcher(name);
	        while (m.find()) {
	            // The replacement is a single uppercased letter, so it never holds a $ or
	            // backslash that appendReplacement would read as a group reference.
	            m.appendReplacement(s, m.group().toUpperCase());
	        }
	        m.appendTail(s);
	        return s.toString();
    	}
    }
    
    /**
     * Shows component beans as property trees labelled by BeanBinding with pretty labels.
     */
    private static class ComponentBeanHandler extends DefaultValueHandler {
        public Object identifyType(Object target) {
            return WebVariableType.COMPONENT_BEAN;
        }
        
        /**
         * The one-line and extended values are empty, so only the structure carries content.
         */
        public String readValue(Object target) {
            return "";
        }
        
        public String readExtendedValue(Object target) {
            return "";
        }
        
        public boolean isStructured() {
            return true;
        }

        public IBinding readStructure(Object target) {
            BeanBinding b = new BeanBinding(target);
            b.setUsePrettyLabels(true);
            return b;
        }
    }
    
    /**
     * Package-visible but with a private constructor, so only code inside WebValueHandlers can
     * create one.
     */
    static class BlobHandler extends DefaultValueHandler {
    	/**
    	 * A LinkedHashSet keeps the five keys in insertion order for display. It is wrapped
    	 * read-only, so the shared set cannot be changed.
    	 */
    	static final Set<String> KEYS;
    	
    	static {
    		Set<String> s = new LinkedHashSet<String>();
    	    s.add("name");
    	    s.add("type");
    	    s.add("length");
    	    s.add("attribute");
    	    s.add("classKey");
    	    KEYS = Collections.unmodifiableSet(s);
    	}
    	
    	private BlobHandler() {}
        
        public Object identifyType(Object target) {
            return WebVariableType.BLOB;
        }
        
        public String readValue(Object target) {
        	// Blobs show their short class name. Any other target falls back to the default
        	// rendering.
        	if (target instanceof Blob) {
        		return ClassUtils.getShortClassName(target.getClass());
        	}
            return super.readValue(target);
        }
        
        public boolean isStructured() {
            return true;
        }

        public IBinding readStructure(Object target) {
        	// The cast throws ClassCastException for a target that is not a Blob.
        	final Blob blob = (Blob)target;
        	return new BeanBinding(blob) {
                {
	                setUsePrettyLabels(true);
                }
                
                // Limits the browsed properties to KEYS instead of whatever the bean exposes.
                protected Set getKeys() {
                    return KEYS;
                }
                
                // Gives the blob itself as the identity object for the keyed entries.
                protected Object[] getKeyedIdentityObjects() {
                    return new Object[] { blob };
                }
            };
        }
    }
    
    private static class XmlNodeValueHandler extends DefaultValueHandler {
        public Object identifyType(Object target) {
            return WebVariableType.XML;
        }
        
        public String readValue(Object target) {
            Node node = (Node)target;
            // An element named "order" reads "XML Element: order". When the node has no name, only
            // the type name follows "XML".
            return ("XML " + node.getNodeTypeName()) + 
                ((node.getName() != null) ? (": " + node.getName()) : "");
        }
        
        public String readExtendedValue(Object target) {
            try {
                StringWriter s = new StringWriter();
                OutputFormat of = OutputFormat.createPrettyPrint();
                XMLWriter xmlw = new XMLWriter(s, of);
                xmlw.write(target);
                xmlw.close();
                return s.toString();
            } catch (Exception e) {
                // Any failure while writing or closing becomes a bracketed message, so the
                // debugger still receives a string.
                return "[Error formatting value: " + e.getMessage() + "]";
            }
        }
    }
}
