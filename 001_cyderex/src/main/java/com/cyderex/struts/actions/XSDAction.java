/*
 * Serves an XML Schema named by the "res" request parameter. getDocument obtains the document
 * either as a clone from a document-based XSD provider or by parsing a resource under "schemas/".
 * When type=wsdl, getDocument extracts the schema at the given position inside the WSDL's types
 * element. execute then rewrites relative import and include locations so they point back at this
 * action, and writes the result as indented UTF-8 XML. Any failure sets status 500 and is rethrown
 * as an RTXException.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.xsd.IDocumentBasedXsdProvider;
import com.cyderex.rtx.xsd.IXsdProvider;
import com.cyderex.rtx.xsd.XsdService;

import java.io.InputStream;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XSDAction extends AbstractWRAction {

    /**
     * Returns null because the response body is written directly. The no-cache headers make
     * clients fetch the schema again on each request.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        String resource = null;
        try {
            logDebug("================== Entering XSD Action ==================", mapping);
            response.setHeader("Cache-Control", "no-store,no-cache, must-revalidate");
            response.setDateHeader("Expires", -1);
            response.setHeader("Pragma", "No-cache");
            RTXManager rtx = getRTXManager();
            String uriExt = BeanHelper.asString(servlet.getServletContext().getAttribute("com.cyderex.struts.URL_EXT_KEY"));

            // The base for rewritten links is the mapping path without its leading slash plus the
            // URL extension from the servlet context. For example, "/xsd" with ".do" gives
            // "xsd.do".
            String actionPath = StringUtils.removeStart(mapping.getPath(), "/") + uriExt;
            resource = request.getParameter("res");
            if (StringUtils.isBlank(resource)) {
                throw new RTXException("Missing 'res' parameter");
            }
            // A position is used only for type=wsdl. A missing or non-numeric pos gives -1, which
            // means the whole document.
            int wsdlPos = -1;
            if ("wsdl".equals(request.getParameter("type"))) {
                wsdlPos = NumberUtils.toInt(request.getParameter("pos"), -1);
            }
            Document doc = getDocument(resource, wsdlPos, rtx);
            if (doc == null) {
                throw new RTXException("Invalid schema resource path '" + resource + "'");
            }
            // Only direct children of the root named import or include, in any namespace, are
            // rewritten, and locations containing "://" are left as they are.
            for (Iterator<?> i = doc.getRootElement().selectNodes("*[local-name()='import' or local-name()='include']").iterator(); i.hasNext();) {
                Element refDef = (Element)i.next();
                String schemaLocation = refDef.valueOf("@schemaLocation");
                if (schemaLocation.indexOf("://") == -1) {
                    // For example, resource "a/b.xsd" with schemaLocation "c.xsd" becomes
                    // "a/c.xsd", so the attribute ends up as "xsd.do?res=a/c.xsd".
                    if (resource.indexOf("/") > 0) { // the invoked schema is in a subfolder so we must modify the imported schemaLocation relatively
                        schemaLocation = (StringUtils.substringBeforeLast(resource, "/")) + "/" + schemaLocation;
                    }
                    schemaLocation = StringUtils.removeStart(schemaLocation, "/");
                    refDef.addAttribute("schemaLocation", actionPath + "?res=" + schemaLocation);
                }
            }
            response.setContentType("text/xml;charset=UTF-8");
            response.setCharacterEncoding("UTF-8");
            OutputFormat outFormat = new OutputFormat();
            outFormat.setIndent(true);
            outFormat.setNewlines(true);
            outFormat.setTrimText(true);
            outFormat.setEncoding("UTF-8");
            outFormat.setNewLineAfterDeclaration(false);
            XMLWriter xmlWriter = new XMLWriter(response.getWriter(), outFormat);
            // Characters above 127 are written as character references, so the UTF-8 output
            // contains only ASCII bytes.
            xmlWriter.setMaximumAllowedCharacter(127);
            xmlWriter.write(doc);
            xmlWriter.flush();
            xmlWriter.close();
            return null;
        } catch (Exception e) {
            // The 500 status is set before wrapping, so the client sees an error even if the
            // rethrown exception is handled elsewhere.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw new RTXException("Unable toserve XSD resource '" + resource + "'", e);
        }
    }

    /**
     * Looks the resource up as an XSD provider id first. A document-based provider's document is
     * cloned, so execute's rewriting of schemaLocation leaves the provider's own document
     * untouched. Otherwise the file is read from the schemas folder.
     */
    private Document getDocument(String resource, int wsdlPos, RTXManager rtx) throws Exception {
        XsdService xsdService = XsdService.get(rtx);
        IXsdProvider xsdProvider = xsdService.getXsdProviderById(resource);
        if (xsdProvider instanceof IDocumentBasedXsdProvider) {
            return (Document)((IDocumentBasedXsdProvider)xsdProvider).getXsdDocument().clone();
        } else {
            InputStream input = null;
            try {
                // Normalizing and checking the prefix rejects ids that resolve outside schemas/.
                // For example, "../x.xsd" normalizes to "x.xsd" and yields null.
                String resourcePath = FilenameUtils.normalize("schemas/" + resource, true);
                if (resourcePath == null || !resourcePath.startsWith("schemas/")) {
                    return null;
                }
                input = rtx.getResourceStream(resourcePath);
                if (input == null) {
                    return null;
                }
                Document doc = new SAXReader().read(input);
                if (wsdlPos <= -1) {
                    return doc;
                } else {
                    // XPath positions are 1-based, so pos 0 selects the first schema. If there is
                    // no schema at that position, the method falls through and returns null.
                    Element types = (Element)doc.getRootElement().selectSingleNode("*[local-name()='types']");
                    Element schema = (Element)types.selectSingleNode("*[local-name()='schema']["
                        + (wsdlPos + 1) + "]");
                    if (schema != null) {
                        String tns = schema.valueOf("@targetNamespace");
                        Namespace ns = doc.getRootElement().getNamespaceForURI(tns);
                        // The selected schema is detached from the WSDL and becomes the root of a
                        // new document.
                        doc = DocumentFactory.getInstance().createDocument();
                        doc.add((Element)schema.detach());
                        // When the schema's target-namespace prefix is declared on the WSDL root, it
                        // is copied onto the new root to keep prefixed references resolvable.
                        if (ns != null) {
                            doc.getRootElement().addNamespace(ns.getPrefix(), ns.getURI());
                        }
                        return doc;
                    }
                }
            } finally {
                // The resource stream is closed on every return path, including the early null
                // returns.
                IOUtils.closeQuietly(input);
            }
        }
        return null;
    }
}
