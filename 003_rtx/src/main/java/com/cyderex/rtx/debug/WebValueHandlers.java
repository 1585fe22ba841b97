/*
 * Maps runtime value types to the way the debugger shows them: a type code from WebVariableType, a
 * short value, extended text and an optional child binding. The constructor registers one handler
 * per type and then seals the registry. HTTP requests are read through WebRequestAdapter into
 * fixed entries, with a sorted child binding for headers. Unit beans appear only as bean
 * properties. BLOBs expose a fixed list of keys, and dom4j nodes show their node type and name
 * plus pretty-printed XML.
 */
package com.cyderex.rtx.debug;

import com.cyderex.debug.binding.BeanBinding;
import com.cyderex.debug.binding.DefaultValueHandler;
import com.cyderex.debug.binding.FixedBinding;
import com.cyderex.debug.binding.IBinding;
import com.cyderex.debug.binding.ValueHandlersBean;
import com.cyderex.debug.profile.GenericVariableType;
import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BasicContentUnitBean;
import com.cyderex.rtx.beans.BasicOperationUnitBean;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;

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
	
	WebValueHandlers(RTXManager rtx) {
        register(ContextValueHandler.LocalContextBox.class, new ContextValueHandler());
        register(ContextValueHandler.SessionContextBox.class, new ContextValueHandler());
        register(WebRequestAdapter.HTTP_SERVLET_REQUEST_CLASS, new HttpServletRequestHandler());
        register(UnitInputsValueHandler.UnitInputsReference.class, new UnitInputsValueHandler(rtx));
        register(UnitResultsValueHandler.UnitResultsCollection.class, new UnitResultsValueHandler(rtx));
        register(BasicContentUnitBean.class, new UnitBeanHandler());
        register(BasicOperationUnitBean.class, new UnitBeanHandler());
        register(ExtendedOperationUnitBean.class, new UnitBeanHandler());
        register(RTXBLOBData.class, new BlobHandler());
        register(Node.class, new XmlNodeValueHandler());
        // Sealing comes after every register call, so all handlers are in place before the
        // registry is used.
        seal();
	}
	
	
	private static class HttpServletRequestHandler extends DefaultValueHandler {

		/**
		 * Matches a lowercase letter at the start or right after a hyphen, so "content-type"
		 * becomes "Content-Type".
		 */
		private static final Pattern HEADER_NAME_INITIALS_PATTERN = Pattern.compile("(?<=^|-)[a-z]");


		public Object identifyType(Object target) {
			return WebVariableType.HTTP_REQUEST;
		}

		public String readValue(Object target) {
			return new WebRequestAdapter(target).toString();
		}

		public boolean isStructured() {
			return true;
		}

		public IBinding readStructure(Object target) {
			WebRequestAdapter req = new WebRequestAdapter(target);
			FixedBinding b = new FixedBinding();
			b.bindFixed("method", "Method", req.getMethod());
			b.bindFixed("remoteHost", "Hostname", req.getRemoteHost());
			b.bindFixed("remoteAddr", "IP Address", req.getRemoteAddr());
			b.bindFixed("localPort", "Server Port", new Integer(req.getLocalPort()));
			b.bindFixed("requestURL", "URL", req.getRequestURL());
			// The header child binding is only added when a names enumeration comes back, which
			// never happens for non-HTTP objects.
			if (req.getHeaderNames() != null) {
				List names = EnumerationUtils.toList(req.getHeaderNames());
				// Sorting uses the names as the container returned them, before capitalisation.
				Collections.sort(names);
				StringBuffer headersText = new StringBuffer();
				FixedBinding hb = new FixedBinding();
				int headersCount = 0;
				for (Iterator namesIter = names.iterator(); namesIter.hasNext(); ) {
					String name = (String)namesIter.next();
					// Values are fetched with the original name, before it is rewritten for
					// display.
					List values = EnumerationUtils.toList(req.getHeaders(name));
					name = capitalizeHeaderName(name);
					// One value is shown as is; otherwise the entry becomes a collection, so two
					// Accept values show "2 values" with both joined by line separators, and zero
					// values show "0 values".
					if (values.size() == 1)
						hb.bindFixed(name, name, null, (String)values.get(0), (String)values.get(0), null);
					else {
						String value = new StringBuffer().append(values.size()).append(" values").toString();
						String extendedValue = StringUtils.join(values, SystemUtils.LINE_SEPARATOR);
						hb.bindFixed(name, name, GenericVariableType.COLLECTION, value, extendedValue, null);
					}
					// The combined headers text gets one "Name: value" line for each value, so a
					// header with two values adds two lines.
					for (Iterator valuesIter = values.iterator(); valuesIter.hasNext(); ) {
						String value = (String)valuesIter.next();
						headersText.append(name).append(": ").append(value).append(SystemUtils.LINE_SEPARATOR);
					}
					headersCount++;
				}
				// Three headers give the label "(3 headers)"; only a count of exactly one uses the
				// singular.
				String label = (headersCount == 1)
						? "(1 header)"
						: new StringBuffer("(").append(headersCount).append(" headers)").toString();
				b.bindFixed("headers", "Headers", GenericVariableType.COLLECTION, label, headersText.toString(), hb);
			}
			return b;
		}

		private String capitalizeHeaderName(String name) {
			StringBuffer s = new StringBuffer();
			Matcher m = HEADER_NAME_INITIALS_PATTERN.matcher(name);
			while (m.find())
				m.appendReplacement(s, m.group().toUpperCase());
			m.appendTail(s);
			return s.toString();
		}

	}
	
	
	private static class UnitBeanHandler extends DefaultValueHandler {

		public Object identifyType(Object target) {
			return WebVariableType.UNIT_BEAN;
		}

		/**
		 * Empty value texts leave the bean's properties, shown through readStructure, as the only
		 * content.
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
	
	
	static class BlobHandler extends DefaultValueHandler {

        /**
         * Fixed order of BLOB properties shown in the structure; "fileExists" is computed
         * separately and the rest are read as bean properties.
         */
        final static Set KEYS;
        
        static {
            Set s = new LinkedHashSet();
            s.add("name");
            s.add("extension");
            s.add("length");
            s.add("virtual");
            s.add("DB");
            s.add("fileExists");
            s.add("attributeId");
            s.add("keyValues");
            KEYS = Collections.unmodifiableSet(s);
        }

        
        private BlobHandler() { }


		public Object identifyType(Object target) {
			return WebVariableType.BLOB;
		}

		/**
		 * Other targets fall back to the default rendering.
		 */
		public String readValue(Object target) {
			if (target instanceof RTXBLOBData)
				return ClassUtils.getShortClassName(target.getClass());
			return super.readValue(target);
		}

		public boolean isStructured() {
			return true;
		}

		public IBinding readStructure(Object target) {
			final RTXBLOBData blob = (RTXBLOBData)target;
			return new BeanBinding(blob) {
                
                {
                    setUsePrettyLabels(true);
                }
                
				protected Set getKeys() {
					return KEYS;
				}

				protected Object readKeyedValue(String key) {
					// fileExists can throw RTXException, so a failure is shown as "!!! Error: "
					// plus the message instead of propagating.
					if ("fileExists".equals(key))
						try {
							return new Boolean(blob.fileExists());
						} catch (RTXException e) {
							return new StringBuffer("!!! Error: ").append(e.getMessage()).toString();
						}
					return super.readKeyedValue(key);
				}

                // The blob object itself identifies this binding.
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
			// The name part is omitted when the node has no name.
			return new StringBuffer("XML ")
					.append(node.getNodeTypeName())
					.append((node.getName() != null) ? (new StringBuffer(": ").append(node.getName()).toString()) : "")
					.toString();
		}

		public String readExtendedValue(Object target) {
			try {
				StringWriter s = new StringWriter();
				// Pretty-print output; any exception while writing turns into bracketed error text
				// instead of failing the display.
				OutputFormat of = OutputFormat.createPrettyPrint();
				XMLWriter xmlw = new XMLWriter(s, of);
				xmlw.write (target);
				xmlw.close();
				return s.toString();
			}
			catch (Exception e) {
				return new StringBuffer("[Error formatting value: ").append(e.getMessage()).append("]").toString();
			}
		}

	}

}
