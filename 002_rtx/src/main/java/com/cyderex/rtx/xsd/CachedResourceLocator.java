/*
 * Resolves schema paths and URIs to input streams, serving some remote URIs from a cache document
 * instead of fetching them. The constructor reads the cache once to learn which normalized URIs it
 * holds. A hit re-reads the cache and returns the matching entry's text, while misses, file URIs
 * and plain paths are read directly or through the runtime manager. It also expands configuration
 * variables in strings.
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
	private final Set<String> cachedUris;
	private final StrSubstitutor varReplacer;

	public CachedResourceLocator(RTXManager rtx) throws RTXException {
		this.rtx = rtx;
		// A missing cache resource gives null, which leaves the set empty so every URI is fetched
		// directly.
		Document doc = this.getCache();
		/*
		 * Collects the URIs of the cached entries
		 */
		Set<String> temp = new HashSet<String>();
		if (doc != null) {
			for (Iterator<?> iterator = doc.getRootElement().elementIterator(); iterator.hasNext();) {
				Element entry = (Element) iterator.next();
				// Each child of the root is one entry: its uri attribute is the key and its text
				// is the cached content.
				temp.add(entry.attributeValue("uri"));
			}			
		}
		this.cachedUris = Collections.unmodifiableSet(temp);
		this.varReplacer = new StrSubstitutor(rtx.getConfiguration().getVariables());
	}

	public InputStream getResourceStream(String path) throws Exception {
		if (StringUtils.isBlank(path)) {
			return null;
		}
		if (path.startsWith("file:/")) {
			// file protocol
			return URIs.getInputStream(new URI(path));
		} else if (path.indexOf("://") != -1) {
			// with protocol ://
			return this.getResourceStream(new URI(path));
		} else {
			// without protocol (internal)
			return this.rtx.getResourceStream(path);
		}
	}

	public InputStream getResourceStream(URI uri) throws Exception {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return URIs.getInputStream(uri);
		}
		// Normalized so that equivalent forms, such as ones with ./ segments, match the stored
		// key.
		String uriString = uri.normalize().toString();
		if (!this.cachedUris.contains(uriString)) {
			return URIs.getInputStream(uri);
		} else {
			// Only the URI set is kept in memory, so each hit parses the cache again and scans it;
			// if no entry matches, the URI is fetched directly.
			Document doc = this.getCache();
			for (Iterator<?> iterator = doc.getRootElement().elementIterator(); iterator.hasNext();) {
				Element entry = (Element) iterator.next();
				if (uriString.equals(entry.attributeValue("uri"))) {
					return new ByteArrayInputStream(entry.getText().getBytes("UTF-8"));
				}
			}
			return URIs.getInputStream(uri);
		}
	}
	
	private Document getCache() throws RTXException {
		InputStream input = null;
		try {
			input = this.rtx.getResourceStream("/WEB-INF/schemas/_xmlDefinitions.cache");
			if (input == null) {
				return null;
			}
			SAXReader reader = new SAXReader();
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return reader.read(input);
		} catch (Exception e) {
			throw new RTXException("An error occurred reading the XML definitions cache", e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Null or blank input comes back unchanged; otherwise ${name} placeholders are replaced from
	 * the configuration variables, and unknown ones are left as written.
	 */
	public String resolveVariables(String string) throws Exception {
		if (StringUtils.isBlank(string)) {
			return string;
		}
		return this.varReplacer.replace(string);
	}

}
