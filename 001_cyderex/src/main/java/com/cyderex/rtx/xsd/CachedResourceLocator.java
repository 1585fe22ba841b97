/*
 * Resolves schema locations to input streams and serves some remote URIs from a cache document
 * instead of fetching them. The constructor reads the cache resource once and collects the set of
 * cached URI strings. For a cached URI, a lookup parses the cache document again, scans it for the
 * matching entry and returns that entry's text as UTF-8 bytes. File URIs and uncached URIs are
 * opened through URIs, and locations without a scheme go to the RTXManager's resource lookup.
 * resolveVariables substitutes values from the manager's variable properties.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class CachedResourceLocator implements IResourceLocator {

    private final RTXManager rtx;
    /**
     * Values of the uri attribute of each child of the cache root; empty when the cache resource
     * is absent.
     */
    private final Set<String> cachedUris; 
    
    private final StrSubstitutor varReplacer;

    public CachedResourceLocator(RTXManager rtx) throws RTXException {
        this.rtx = rtx;
        Document cacheDoc = getCache();
        Set<String> uris = new HashSet<String>();
        if (cacheDoc != null) {
            Iterator<?> i = cacheDoc.getRootElement().elementIterator();
            while (i.hasNext()) {
                uris.add(((Element)i.next()).attributeValue("uri"));
            }
        }
        cachedUris = Collections.unmodifiableSet(uris);
        varReplacer = new StrSubstitutor(rtx.getVariableProperties());
    }
    
    @Override
    public InputStream getResourceStream(String schemaLocation)
        throws Exception {
        if (StringUtils.isBlank(schemaLocation)) {
            return null;
        }
        // Absolute file locations bypass the cache.
        if (schemaLocation.startsWith("file:/")) {
            return URIs.getInputStream(new URI(schemaLocation));
        }
        // Any other location with a scheme separator, such as an http URL, goes through the URI
        // overload; anything else is treated as an application resource path.
        if (schemaLocation.indexOf("://") != -1) {
            return getResourceStream(new URI(schemaLocation));
        }
        return rtx.getResourceStream(schemaLocation);
    }
    
    @Override
    public InputStream getResourceStream(URI uri)
        throws Exception {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return URIs.getInputStream(uri);
        }
        // Normalizing first lets a URI such as a/./b.xsd match a cache entry stored as a/b.xsd.
        String uriStr = uri.normalize().toString();
        if (!cachedUris.contains(uriStr)) {
            return URIs.getInputStream(uri);
        }
        // The cache is parsed again on each cached hit; only the URI set is kept in memory.
        Document cacheDoc = getCache();
        Iterator<?> i = cacheDoc.getRootElement().elementIterator();
        while (i.hasNext()) {
            Element e = (Element) i.next();
            if (uriStr.equals(e.attributeValue("uri"))) {
                return new ByteArrayInputStream(
                    e.getText().getBytes("UTF-8"));
            }
        }
        // Falls back to a direct fetch when no entry matches during this scan.
        return URIs.getInputStream(uri);
    }

    /**
     * Returns null when the cache resource does not exist, and wraps read or parse failures in
     * RTXException; the stream is closed in every case.
     */
    private Document getCache() throws RTXException {
        InputStream is = null;
        try {
            is = rtx.getResourceStream(
                "/WEB-INF/schemas/_xmlDefinitions.cache");
            if (is == null) {
                return null;
            }
            return new SAXReader().read(is);
        } catch (Exception e) {
            throw new RTXException(
                "An error occurred reading the XML definitions cache", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    @Override
    public String resolveVariables(String value) throws Exception {
        // Blank input, null included, is returned unchanged.
        if (StringUtils.isBlank(value)) {
            return value;
        }
        return varReplacer.replace(value);
    }


}
