package com.cyderex.rtx.xml;

import com.icl.saxon.Controller;
import com.icl.saxon.om.Builder;
import com.icl.saxon.om.DocumentInfo;
import com.icl.saxon.om.NamePool;
import com.icl.saxon.pattern.AnyNodeTest;
import com.icl.saxon.tree.AttributeCollection;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XMLUtils {
	public static final String OUTPUT_NS_URI = "http://www.webml.org/webservices/output";

	/**
	 * Matching on local-name and namespace-uri finds output-param elements whatever prefix the
	 * document uses for this namespace.
	 */
	public static final String OUTPUT_PARAM_XPATH = "//*[local-name(.) = 'output-param' and namespace-uri(.) = '" + OUTPUT_NS_URI + "']";

	// creates a transformer template for the file located at 'path' into the
	// RTXManager resources
	public static final Templates getTemplates(String path, RTXManager mgr) throws IOException, TransformerConfigurationException, RTXException {
		InputStream inStream = null;
		try {
			inStream = mgr.getResourceStream(path);
			if (inStream == null)
				throw new IOException("Could not open an input stream for the resource '" + path + "'");
			// Keeps the directory part with its trailing slash, e.g. "/WEB-INF/xsl/main.xsl" gives
			// "/WEB-INF/xsl/"; a path without a slash gives "".
			int lastSlash = path.lastIndexOf('/');
			String basePath = lastSlash >= 0 ? path.substring(0, lastSlash + 1) : "";
			TransformerFactory tFactory = createTransformerFactory(mgr);
			tFactory.setURIResolver(new ResourceLocatorURIResolver(mgr, basePath));
			// The stream is closed in finally, so the whole stylesheet must be compiled before
			// this method returns.
			return tFactory.newTemplates(new StreamSource(inStream));
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}

	// creates a TransformerFactory, using the class configured in the model
	// service if any
	private static TransformerFactory createTransformerFactory(RTXManager mgr) throws RTXException {
		ModelService modelService = mgr.getModelService();
		String className = modelService.getTransformerFactoryClassName();
		// With no configured class name the standard JAXP lookup picks the factory.
		if (StringUtils.isEmpty(className))
			return TransformerFactory.newInstance();
		try {
			// The class must have a public no-argument constructor; all three reflection failures
			// are reported the same way.
			return (TransformerFactory) Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			throw new RTXException("Unable to instantiate " + className, e);
		} catch (IllegalAccessException e) {
			throw new RTXException("Unable to instantiate " + className, e);
		} catch (ClassNotFoundException e) {
			throw new RTXException("Unable to instantiate " + className, e);
		}

	}

	/**
	 * Resolves xsl:include, xsl:import and document() references through the manager's resource
	 * lookup instead of the file system.
	 */
	private static class ResourceLocatorURIResolver implements URIResolver {

		private RTXManager mgr;
		private String basePath;

		public ResourceLocatorURIResolver(RTXManager mgr, String basePath) {
			super();
			this.mgr = mgr;
			this.basePath = basePath;
		}

		public Source resolve(String href, String base) throws TransformerException {
			// basePath + href is empty only when both parts are, in which case the
			// processor-supplied base is used on its own.
			String path = StringUtils.defaultIfEmpty(basePath + href, base);
			if (path == null || path.equals(""))
				return null;
			try {
				Source source = getSource(path);
				if (source != null)
					return source;
				// Fallback: derive a directory from the processor's base URI and retry there.
				// Example: base "file:/app/WEB-INF/xsl/main.xsl" with href "common.xsl" becomes
				// "/WEB-INF/xsl", then "/WEB-INF/xsl/common.xsl".
				if(StringUtils.isBlank(base)) {
					return null;
				}
				if(!base.endsWith("/"))
					base = StringUtils.substringBeforeLast(base, "/");
				final int webInfIndex = base.indexOf("/WEB-INF/");
				if(webInfIndex > -1)
					base = base.substring(webInfIndex);
				return getSource(base+"/"+href);
			} catch (IOException e) {
				// Returning null tells the JAXP processor to try its own default resolution.
				return null;
			}
		}

		private Source getSource(String path) throws IOException {
			InputStream inStream = mgr.getResourceStream(path);
			if (inStream != null) {
				StreamSource source = new StreamSource(inStream);
				// The system id lets the processor resolve further relative references from this
				// resource.
				source.setSystemId(path);
				return source;
			}
			return null;
		}

	}

	// serializes a Branch (element, document, ...) to a writer
	public static final void serialize(Branch branch, Writer writer) throws IOException {
		serialize(branch, writer, "UTF-8");
	}

	// serializes a Branch (element, document, ...) to a writer
	public static final void serialize(Branch branch, Writer writer, String encoding) throws IOException {
		OutputFormat outFormat = new OutputFormat();
		outFormat.setIndent(true);
		outFormat.setNewlines(true);
		outFormat.setEncoding(StringUtils.defaultIfEmpty(encoding, "UTF-8"));
		outFormat.setNewLineAfterDeclaration(false);
		XMLWriter xmlWriter = new XMLWriter(writer, outFormat);
		// Characters above 127 are written as character references, so the output is plain ASCII
		// whatever the encoding.
		xmlWriter.setMaximumAllowedCharacter(127);
		xmlWriter.write(branch);
		xmlWriter.flush();
		xmlWriter.close();
	}

	// parses a string in a dom4j Document object
	public static final Document parse(String string) throws DocumentException {
		// Trimming matters because an XML declaration is only valid at the very start of the text.
		string = StringUtils.trim(string);
		StringReader reader = new StringReader(string);
		Document doc = XMLUtils.parse(reader);
		reader.close();
		return doc;
	}

	// parses a reader in a dom4j Document object
	public static final Document parse(Reader reader) throws DocumentException {
		SAXReader saxReader = createSAXReader();
		return saxReader.read(reader);
	}

	// parses an input stream in a dom4j Document object
	public static final Document parse(InputStream inStream) throws DocumentException {
		SAXReader saxReader = createSAXReader();
		return saxReader.read(inStream);
	}

	// creates a SAXReader with external entities disabled
	private static final SAXReader createSAXReader() {
		SAXReader saxReader = new SAXReader();
		try {
			// A parser that does not recognise either feature throws here, and the exception
			// surfaces unchecked from every parse method.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities",false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			return saxReader;
		} catch(SAXException e) {
			throw new RuntimeException(e);
		}
	}

	// serializes a Branch in a string
	public static final String toString(Branch branch) {
		// Null gives an empty string, and a write failure gives an io-exception element instead of
		// throwing.
		if (branch == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		try {
			XMLUtils.serialize(branch, writer);
			return writer.toString();
		} catch (IOException e) {
			return "<io-exception>" + e.getMessage() + "</io-exception>";
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

	// set up a parameter into a javax.xml.transform transformer. The
	// <code>name</code> parameter
	// has to be specialized in order to correctly setup an array of strings
	// (just add a
	// .array suffix to the property name)
	public static final void setTransformerParameter(Transformer transformer, String name, Object value) throws RTXException {
		// Controller is a class of the Saxon implementation of
		// javax.xml.transform
		if (transformer.getClass().getName().equals("com.icl.saxon.Controller") && name.endsWith(".array")) {
			// Saxon specific array parameter setup
			if (value instanceof Object[])
				XMLUtils.setSaxonTransformerArrayParameter(transformer, name, (Object[]) value);
			else
				XMLUtils.setSaxonTransformerArrayParameter(transformer, name, new Object[] {value});
		} else if (value instanceof Object[]) {
			// XSL 1.0 property storage
			Object[] values = (Object[]) value;
			// An empty array sets no parameter at all; {"a","b"} sets the parameter to "a" only.
			if (values.length > 0)
				transformer.setParameter(name, values[0]);
		} else
			transformer.setParameter(name, value);
	}

	// set up an array parameter (only a single property name, but multiple values)
	public static final void setSaxonTransformerArrayParameter(Transformer transformer, String name, Object[] values) throws RTXException {
		//Retrieving a builder for arrays	
		Controller controller = (Controller) transformer;
		Builder builder = controller.makeBuilder();
		NamePool pool = controller.getNamePool();
		try {
			// Builds a small in-memory document with one saxon:token element per value, whose text
			// is the value's string form; a null value becomes an empty token.
			builder.startDocument();
			int[] namespaces = new int[1];
			namespaces[0] = pool.getNamespaceCode("saxon", "http://icl.com/saxon");
			int saxonToken = pool.allocate("saxon", "http://icl.com/saxon", "token");
			AttributeCollection emptyAtts = new AttributeCollection(pool);
			for (int i = 0; i < values.length; i++) {
				builder.startElement(saxonToken, emptyAtts, namespaces, 1);
				String n = (values[i] != null ? values[i].toString() : "");
				builder.characters(n.toCharArray(), 0, n.length());
				builder.endElement(saxonToken);
			}
			builder.endDocument();
			DocumentInfo doc = builder.getCurrentDocument();
			// setup of the array
			transformer.setParameter(name, doc.getEnumeration((byte) 3, AnyNodeTest.getInstance()));
		} catch (TransformerException e) {
			// Unwraps the nested cause, if any, so the RTXException carries the underlying error.
			if(e.getException() != null)
				throw new RTXException(e.getException());
			else
				throw new RTXException(e);
		}
	}

	// extracts ouput parameters from an xml document (searches the document for
	// elements
	// like <output-param name='name' value='value'>value</output-param> )
	public static final Map getOutputParameters(Document doc) {
		// Each matched element adds a value under its name attribute; repeated names collect their
		// values in document order.
		List nodes = doc.selectNodes(OUTPUT_PARAM_XPATH);
		Map params = new HashMap();
		for (Iterator i = nodes.iterator(); i.hasNext();) {
			Element outputElem = (Element) i.next();
			String name = outputElem.attributeValue("name");
			String value = outputElem.attributeValue("value");
			// If the value attribute is missing, the value is the element content
			if (value == null) {
				// Content is cut out of the element's serialized form: for <p:output-param
				// name="x">a<b/></p:output-param> the text after the first ">" and before the last
				// "</" is "a<b/>", so child markup is kept.
				value = outputElem.asXML();
				value = StringUtils.substringAfter(value, ">");
				value = StringUtils.substringBeforeLast(value, "</");
			}
			List valueList = (List) params.get(name);
			if (valueList == null) {
				valueList = new ArrayList();
				params.put(name, valueList);
			}
			valueList.add(value);
		}
		return params;
	}

    public static final Document newDocument() {
        // Uses the shared factory singleton, so any namespace prefixes registered on it apply to
        // this document's XPath queries.
        return DocumentFactory.getInstance().createDocument();
    }
    
	public static final String escape(String string) {
		// Replaces the five XML special characters with entities; other characters pass through as
		// they are.
		return StringEscapeUtils.escapeXml(string);
	}
}
