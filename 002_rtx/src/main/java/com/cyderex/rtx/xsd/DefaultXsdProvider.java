/*
 * Builds a provider's schema collection from the XsdResource children of a descriptor element
 * whose id and name attributes identify it. doInit reads each resource in order into one
 * collection whose imports go through the given URI resolver. A resource is read either as one XSD
 * or as the schemas embedded in a WADL or WSDL document. It then registers every schema in the
 * lookup maps and freezes them. Any failure is wrapped in an RTXException naming the provider, so
 * AbstractXsdProvider.init can reset and retry.
 */
package com.cyderex.rtx.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.xsd.XmlSchemaCollectionFactory;
import com.cyderex.xsd.XsdResourceType;
import com.cyderex.xsd.resources.IResourceLocator;
import com.cyderex.xsd.resources.URIs;
import com.cyderex.xsd.resources.XsdSourceProvider;
import com.cyderex.xsd.resources.XsdURIResolver;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.dom4j.Element;

/**
 * <code>DefaultXsdProvider</code> class describes the default xsd provider.
 */
class DefaultXsdProvider extends AbstractXsdProvider {

	private final Element descr;
	private final XsdURIResolver uriResolver;
	private final IResourceLocator resourceLocator;

	/**
	 * Constructs the default xsd provider.
	 * 
	 * @param descr
	 *            the xsd provider description.
	 * @param uriResolver
	 *            the URI resolver.
	 * @param resourceLocator
	 *            the resource locator.
	 * @param rtx
	 *            the CydeRex runtime manager.
	 * @throws RTXException
	 */
	@SuppressWarnings("unchecked")
	protected DefaultXsdProvider(Element descr, XsdURIResolver uriResolver, IResourceLocator resourceLocator, RTXManager rtx)
			throws RTXException {
		super(descr.valueOf("@id"), descr.valueOf("@name"));
		this.descr = descr;
		this.uriResolver = uriResolver;
		this.resourceLocator = resourceLocator;
	}

	/**
	 * Initialize this xsd provider.
	 * 
	 * @throws RTXException
	 */
	@SuppressWarnings("unchecked")
	protected void doInit() throws RTXException {
		try {
			this.schemas = XmlSchemaCollectionFactory.create(this.uriResolver);
			Set<URI> loadedUris = new HashSet<URI>();
			for (Iterator<Element> iterator = this.descr.elementIterator("XsdResource"); iterator.hasNext();) {
				Element element = iterator.next();
				String path = "";
				// With file set to true the text is a path under schemas/ read through the
				// resource locator; otherwise it is a URI read through URIs together with the
				// locator.
				boolean isFile = "true".equals(element.valueOf("@file"));
				if (isFile) {
					path = "schemas/" + element.getText();
				} else {
					path = element.getText();
				}
				XsdResourceType resType = XsdResourceType.getByValue(element.valueOf("@resourceType"));
				// Skips a resource whose URI was already read, directly or as an import of an
				// earlier one; a path that is not a valid URI makes the URI constructor throw and
				// fails the whole init.
				if (loadedUris.contains(new URI(path).normalize())) {
					continue;
				}
				List<Source> sources = new ArrayList<Source>();
				try {
					// An embedded resource can yield several schema sources from one document; a
					// plain XSD yields at most one, and a null source is skipped.
					if (resType == XsdResourceType.EMBEDDED_WADL_SCHEMA || resType == XsdResourceType.EMBEDDED_WSDL_SCHEMA) {
						sources.addAll(getEmbeddedXsdSources(path, isFile, resType));
					} else {
						Source source = getXsdSource(path, isFile);
						if (source != null) {
							sources.add(source);
						}
					}
					for (Source source : sources) {
						this.schemas.read(source, null);
					}
				} finally {
					for (Source source : sources) {
						if (source instanceof StreamSource) {
							try {
								IOUtils.closeQuietly(((StreamSource) source).getInputStream());
							} catch (Exception e) {
							}
						}
					}
				}
				// Refreshes the loaded set from every schema's source URI after each resource, so
				// schemas pulled in through imports count too. Example: if a.xsd imports b.xsd, a
				// later entry whose URI normalizes to b.xsd's source URI is skipped.
				for (XmlSchema xmlSchema : this.schemas.getXmlSchemas()) {
					if (xmlSchema.getSourceURI() != null) {
						loadedUris.add(new URI(xmlSchema.getSourceURI()).normalize());
					}
				}
			}
			this.mappingNamesToSchemaMap = new HashMap<String, XmlSchema>();
			this.objectToSchemaMap = new HashMap<XmlSchemaObject, XmlSchema>();
			for (XmlSchema xmlSchema : this.schemas.getXmlSchemas()) {
				this.initMembershipMaps(xmlSchema, this.schemas);
			}
			this.mappingNamesToSchemaMap = Collections.unmodifiableMap(this.mappingNamesToSchemaMap);
			this.objectToSchemaMap = Collections.unmodifiableMap(this.objectToSchemaMap);
		} catch (Exception e) {
			throw new RTXException("Unable to initialize the XML schema collection for the XSD provider '" + this.getName() + "[id:" + this.getId()
					+ "]'", e);
		}
	}

	private Source getXsdSource(String path, boolean isFile) throws Exception {
		if (isFile) {
			return XsdSourceProvider.getXsdSource(path, this.resourceLocator.getResourceStream(path));
		}
		return XsdSourceProvider.getXsdSource(path, URIs.getInputStream(new URI(path), this.resourceLocator));
	}

	/**
	 * Opens the document the same way getXsdSource does and asks XsdSourceProvider for its WADL or
	 * WSDL embedded schemas; the document stream is closed before returning.
	 */
	private List<Source> getEmbeddedXsdSources(String path, boolean isFile, XsdResourceType resType) throws Exception {
		List<Source> sources = new ArrayList<Source>();
		InputStream input = null;
		try {
			if (isFile) {
				input = this.resourceLocator.getResourceStream(path);
			} else {
				input = URIs.getInputStream(new URI(path), this.resourceLocator);
			}
			if (resType == XsdResourceType.EMBEDDED_WADL_SCHEMA) {
				sources.addAll(XsdSourceProvider.getWadlEmbeddedXsdSources(path, input));
			} else if (resType == XsdResourceType.EMBEDDED_WSDL_SCHEMA) {
				sources.addAll(XsdSourceProvider.getWsdlEmbeddedXsdSources(path, input));
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
		return sources;
	}

	public String toString() {
		return this.getName() + "[id:" + this.getId() + "]";
	}

}
