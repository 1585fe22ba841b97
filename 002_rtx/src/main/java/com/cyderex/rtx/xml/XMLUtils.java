/*
 * Static XML helpers used by the transformer and the wider runtime. getTemplates compiles a
 * stylesheet read as an RTX resource, using a TransformerFactory whose class may be set by the
 * model service. Through ResourceLocatorURIResolver, includes and imports load relative to the
 * stylesheet's directory. Parsing goes through a SAXReader with external entities switched off,
 * and serializing writes indented output with non-ASCII characters escaped. The remaining helpers
 * pass parameters to transformers, including multi-valued parameters for Saxon, and gather
 * output-param elements from a result document.
 */
package com.cyderex.rtx.xml;

import com.icl.saxon.Controller;
import com.icl.saxon.om.Builder;
import com.icl.saxon.om.DocumentInfo;
import com.icl.saxon.om.NamePool;
import com.icl.saxon.pattern.AnyNodeTest;
import com.icl.saxon.tree.AttributeCollection;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.model.ModelService;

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

/**
 * The <code>XMLUtils</code> class is a collections of static utility methods.
 */
public class XMLUtils {

  public static final String OUTPUT_NS_URI = "http://www.webml.org/webservices/output";

  /**
   * Matches by local name and namespace URI, so output-param elements are found at any depth and
   * under any prefix.
   */
  public static final String OUTPUT_PARAM_XPATH = ""
      + "//*[local-name(.) = 'output-param' "
      + "and namespace-uri(.) = 'http://www.webml.org/webservices/output']";

  private static class ResourceLocatorURIResolver implements URIResolver {

    private RTXManager rtx;

    private String basePath;

    public ResourceLocatorURIResolver(RTXManager rtx, String basePath) {
      this.rtx = rtx;
      this.basePath = basePath;
    }

    /**
     * With basePath "xsl/" and href "common.xsl", the path is "xsl/common.xsl"; base is used only
     * when both basePath and href are empty. Under JAXP, a null return lets the processor resolve
     * the URI by its own means.
     */
    public Source resolve(String href, String base)
        throws TransformerException {
      String path = StringUtils.defaultIfEmpty(basePath
          + href, base);
      if (StringUtils.isEmpty(path)) {
        return null;
      }
      try {
        InputStream inputStream = rtx.getResourceStream(path);
        if (inputStream == null) {
          return null;
        }
        StreamSource source = new StreamSource(inputStream);
        // Setting the system id gives relative references inside the included file a base, and
        // gives error messages a location.
        source.setSystemId(path);
        return source;
       
      } catch (IOException e) {
        return null;
      }
    }

  }

  public static final Templates getTemplates(String path, RTXManager rtx)
      throws IOException, TransformerConfigurationException, RTXException {
    InputStream inputStream = null;
    try {
      inputStream = rtx.getResourceStream(path);
      if (inputStream == null) {
        // A missing resource becomes an IOException here, before any factory is created.
        throw new IOException(
            "Could not open an input stream for the resource '" + path + "'");
      }
      // Includes and imports resolve relative to the stylesheet's directory, e.g. "xsl/main.xsl"
      // gives "xsl/".
      int lastSlash = path.lastIndexOf('/');
      String basePath = lastSlash >= 0 ? path.substring(0, lastSlash + 1) : "";
      // Each call builds a fresh factory that carries its own resolver.
      TransformerFactory tFactory = createTransformerFactory(rtx);
      tFactory.setURIResolver(new ResourceLocatorURIResolver(rtx, basePath));
      // newTemplates reads the whole stream before the finally block closes it.
      return tFactory.newTemplates(new StreamSource(inputStream));
    } finally {
      IOUtils.closeQuietly(inputStream);
    }
  }

  private static TransformerFactory createTransformerFactory(RTXManager rtx)
      throws RTXException {
    ModelService modelService = rtx.getModelService();
    // An empty or null class name uses the default JAXP lookup.
    String className = modelService.getTransformerFactoryClassName();
    if (StringUtils.isEmpty(className)) {
      return TransformerFactory.newInstance();
    }
    try {
      // The configured class needs a public no-argument constructor; each reflection failure is
      // wrapped in RTXException with the class name.
      return (TransformerFactory) Class.forName(className).newInstance();
    } catch (InstantiationException e) {
      throw new RTXException("Unable to instantiate " + className, e);
    } catch (IllegalAccessException e) {
      throw new RTXException("Unable to instantiate " + className, e);
    } catch (ClassNotFoundException e) {
      throw new RTXException("Unable to instantiate " + className, e);
    }
  }

  /*
   * XML serialization and parsing.
   */

  public static final void serialize(Branch branch, Writer writer)
      throws IOException {
    // Defaults the encoding to UTF-8.
    serialize(branch, writer, "UTF-8");
  }

  public static final void serialize(Branch branch, Writer writer, String encoding)
      throws IOException {
    OutputFormat outputFormat = new OutputFormat();
    outputFormat.setIndent(true);
    outputFormat.setNewlines(true);
    // A null or empty encoding falls back to UTF-8. The caller's Writer does the character
    // encoding, so this value mainly ends up in the XML declaration.
    outputFormat.setEncoding(StringUtils.defaultIfEmpty(encoding, "UTF-8"));
    outputFormat.setNewLineAfterDeclaration(false);
    XMLWriter xmlWriter = new XMLWriter(writer, outputFormat);
    // Characters above 127 are written as character references, so the text stays ASCII whatever
    // the declared encoding is.
    xmlWriter.setMaximumAllowedCharacter(127);
    xmlWriter.write(branch);
    xmlWriter.flush();
    xmlWriter.close();
  }

  public static final Document parse(String string) throws DocumentException {
    // Trimming removes leading whitespace, which would otherwise make a parser reject an XML
    // declaration that does not start the text.
    string = StringUtils.trim(string);
    StringReader reader = new StringReader(string);
    Document doc = parse(reader);
    reader.close();
    return doc;
    
  }

  public static final Document parse(Reader reader) throws DocumentException {
    return createSAXReader().read(reader);
  }

  public static final Document parse(InputStream inputStream) throws DocumentException {
    return createSAXReader().read(inputStream);
  }

  /**
   * Each parse gets a new reader. External general and parameter entities are disabled, so parsed
   * text cannot pull in files or URLs through entities. A parser that refuses either feature
   * causes a RuntimeException.
   */
  private static final SAXReader createSAXReader() {
    SAXReader saxReader = new SAXReader();
    try {
      saxReader.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      saxReader.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      throw new RuntimeException(e);
    }
    return saxReader;
  }

  public static final String toString(Branch branch) {
    // A null branch gives an empty string, not an exception.
    if (branch == null) {
      return "";
    }
    StringWriter writer = new StringWriter();
    try {
      serialize(branch, writer);
      return writer.toString();
    } catch (IOException e) {
      // Never happens.
      return "<io-exception>" + e.getMessage() + "</io-exception>";
    }
    finally{
      IOUtils.closeQuietly(writer);
    }
  }

  /*
   * XSL transformation helper functions.
   */

  public static final void setTransformerParameter(Transformer transformer,
      String name, Object value) throws RTXException {
    // Only a Saxon Controller, detected by class name, with a parameter name ending in ".array"
    // gets a sequence parameter; a single value becomes a sequence of one.
    if (transformer.getClass().getName().equals("com.icl.saxon.Controller")
        && name.endsWith(".array")) {
      if (value instanceof Object[]) {
        setSaxonTransformerArrayParameter(transformer, name, (Object[]) value);
      } else {
        setSaxonTransformerArrayParameter(transformer, name,
            new Object[] { value });
      }
    } else {
      // Other transformers get only the first element, e.g. {"a","b"} sets "a". An empty array
      // sets nothing, so the stylesheet's default value applies.
      if (value instanceof Object[]) {
        Object[] values = (Object[]) value;
        if (values.length > 0) {
          transformer.setParameter(name, values[0]);
        }
      } else {
        transformer.setParameter(name, value);
      }
    }
  }

  /**
   * Creates a SAXON parameter of type sequence in the specified transformer.
   * 
   * @param transformer
   *          the transformer to set the parameter on.
   * @param name
   *          the name of the parameter.
   * @param values
   *          the value of the parameter.
   * @throws RTXException
   *           on error.
   */
  public static final void setSaxonTransformerArrayParameter(
      Transformer transformer, String name, Object[] values)
      throws RTXException {
    // Builds a temporary document with one saxon:token element for each value, a null value giving
    // empty text. The parameter is then set to a node enumeration taken from that document.
    Controller controller = (Controller) transformer;
    Builder builder = controller.makeBuilder();
    NamePool pool = controller.getNamePool();
    try {
      builder.startDocument();
      int[] namespaces = new int[1];
      namespaces[0] = pool.getNamespaceCode("saxon", "http://icl.com/saxon");
      int saxonToken = pool.allocate("saxon", "http://icl.com/saxon", "token");
      AttributeCollection emptyAtts = new AttributeCollection(pool);
      for (int i = 0; i < values.length; i++) {
        builder.startElement(saxonToken, emptyAtts, namespaces, 1);
        String n = (values[i] != null) ? values[i].toString() : "";
        builder.characters(n.toCharArray(), 0, n.length());
        builder.endElement(saxonToken);
      }
      builder.endDocument();
      DocumentInfo doc = builder.getCurrentDocument();
      transformer.setParameter(name, doc.getEnumeration((byte) 3,
          AnyNodeTest.getInstance()));
    } catch (TransformerException e) {
      // Wraps the nested cause when there is one, so the RTXException reports the underlying
      // error.
      if (e.getException() != null) {
        throw new RTXException(e.getException());
      } else {
        throw new RTXException(e);
      }
    }

  }

  /*
   * Output parameters.
   */

  public static final Map getOutputParameters(Document doc) {
    // Returns each name mapped to a List of its values in document order, so repeated names
    // collect into one list.
    List nodes = doc.selectNodes(OUTPUT_PARAM_XPATH);
    Map params = new HashMap();
    for (Iterator i = nodes.iterator(); i.hasNext();) {
      Element outputElem = (Element) i.next();
      String name = outputElem.attributeValue("name");
      String value = outputElem.attributeValue("value");
      // Without a value attribute, the element's inner markup is used: <output-param
      // name="x">a<b/>c</output-param> gives "a<b/>c", and a self-closed element gives "".
      if (value == null) {
        // use inner text
        value = outputElem.asXML();
        value = StringUtils.substringAfter(value, ">");
        value = StringUtils.substringBeforeLast(value, "</");
      }
      List valueList = (List)params.get(name);
      if (valueList == null){
    	  valueList = new ArrayList();
          params.put(name, valueList);
      }
      valueList.add(value);
    }
    return params;
  }

  /*
   * Auxiliary functions.
   */

  public static final Document newDocument() {
    // Creates an empty document from dom4j's shared factory.
    return DocumentFactory.getInstance().createDocument();
  }

  /**
   * Escapes the XML special characters, e.g. "<" becomes "&lt;".
   */
  public static final String escape(String string) {
    return StringEscapeUtils.escapeXml(string);
  }

}
