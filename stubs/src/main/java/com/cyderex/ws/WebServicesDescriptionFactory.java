/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.WebServicesDescriptionFactory),
 * which no registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.resolver.URIResolver;
import com.cyderex.ws.wadl.WadlConstants;
import com.cyderex.xsd.resources.IResourceLocator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * Reads WSDL (with wsdl4j) and WADL (with dom4j) descriptions through the caller's resource
 * locator. Every document read, imports and schemas included, gets its ${...} variables filled
 * from the given map before it is parsed.
 */
public final class WebServicesDescriptionFactory {

	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	private WebServicesDescriptionFactory() {
	}

	public static WebServicesDescription getWsdl(String path, Map<?, ?> variables, IResourceLocator locator) throws WebServiceException {
		try {
			final Loader loader = new Loader(variables, locator);
			WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
			reader.setFeature("javax.wsdl.verbose", false);
			Definition definition = reader.readWSDL(loader.wsdlLocator(path));
			XmlSchemaCollection schemas = loader.newSchemaCollection();
			addSchemas(definition, schemas, new HashSet<Definition>());
			Map<String, WebServiceOperation> operations = new LinkedHashMap<String, WebServiceOperation>();
			for (Object portType : definition.getAllPortTypes().values()) {
				for (Object operation : ((PortType) portType).getOperations()) {
					addOperation(operations, ((Operation) operation).getName());
				}
			}
			return new WebServicesDescription(schemas, operations);
		} catch (Exception e) {
			throw new WebServiceException("Unable to read the WSDL '" + path + "'", e);
		}
	}

	public static WebServicesDescription getWadl(String path, Map<?, ?> variables, IResourceLocator locator) throws WebServiceException {
		try {
			Loader loader = new Loader(variables, locator);
			Document wadl = new SAXReader().read(loader.open(path));
			XmlSchemaCollection schemas = loader.newSchemaCollection();
			Element grammars = wadl.getRootElement().element(WadlConstants.GRAMMARS_QNAME);
			if (grammars != null) {
				for (Object include : grammars.elements(WadlConstants.INCLUDE_QNAME)) {
					String location = loader.resolve(path, ((Element) include).attributeValue("href"));
					schemas.read(loader.open(location), null);
				}
				for (Object schema : grammars.elements(QName.get("schema", XSD_NS))) {
					schemas.read(embeddedSchema((Element) schema, path), null);
				}
			}
			Map<String, WebServiceOperation> operations = new LinkedHashMap<String, WebServiceOperation>();
			for (Object node : wadl.selectNodes("//*[local-name()='method' and namespace-uri()='" + WadlConstants.NAMESPACE_URI + "']")) {
				Element method = (Element) node;
				addOperation(operations, StringUtils.defaultIfEmpty(method.attributeValue("id"), method.getParent().attributeValue("id")));
			}
			return new WebServicesDescription(schemas, operations);
		} catch (Exception e) {
			throw new WebServiceException("Unable to read the WADL '" + path + "'", e);
		}
	}

	private static void addOperation(Map<String, WebServiceOperation> operations, String id) {
		// The first operation of a name wins, e.g. when two port types share an operation name.
		if (!StringUtils.isEmpty(id) && !operations.containsKey(id)) {
			operations.put(id, new WebServiceOperation(id));
		}
	}

	/**
	 * Reads the schemas in the types of the definition and of the definitions it imports.
	 */
	private static void addSchemas(Definition definition, XmlSchemaCollection schemas, Set<Definition> done) {
		if (!done.add(definition)) {
			return;
		}
		if (definition.getTypes() != null) {
			for (Object extension : definition.getTypes().getExtensibilityElements()) {
				if (extension instanceof Schema) {
					schemas.read(((Schema) extension).getElement(), ((Schema) extension).getDocumentBaseURI());
				}
			}
		}
		for (Object imports : definition.getImports().values()) {
			for (Object wsdlImport : (List<?>) imports) {
				if (((Import) wsdlImport).getDefinition() != null) {
					addSchemas(((Import) wsdlImport).getDefinition(), schemas, done);
				}
			}
		}
	}

	/**
	 * Copies an embedded schema into a document of its own, taking along the namespace
	 * declarations of its ancestors that its QName values may use.
	 */
	private static InputSource embeddedSchema(Element schema, String path) {
		Element copy = schema.createCopy();
		for (Element parent = schema.getParent(); parent != null; parent = parent.getParent()) {
			for (Object declared : parent.declaredNamespaces()) {
				Namespace namespace = (Namespace) declared;
				if (copy.getNamespaceForPrefix(namespace.getPrefix()) == null) {
					copy.add(namespace);
				}
			}
		}
		InputSource source = new InputSource(new StringReader(copy.asXML()));
		source.setSystemId(path);
		return source;
	}

	/**
	 * Opens documents through the resource locator, resolving relative locations against the
	 * document that names them; serves wsdl4j and XmlSchema imports alike.
	 */
	private static final class Loader implements URIResolver {

		private static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([^\"']+)");

		private final StrSubstitutor variables;
		private final IResourceLocator locator;

		Loader(Map<?, ?> variables, IResourceLocator locator) {
			this.variables = new StrSubstitutor(variables);
			this.locator = locator;
		}

		/**
		 * "wsdl/a.wsdl" and "b.xsd" give "wsdl/b.xsd"; an absolute location is kept.
		 */
		String resolve(String base, String location) throws Exception {
			return base == null ? location : new URI(base).resolve(new URI(location)).toString();
		}

		InputSource open(String location) throws Exception {
			InputStream in = locator.getResourceStream(location);
			if (in == null) {
				throw new FileNotFoundException(location);
			}
			try {
				byte[] bytes = IOUtils.toByteArray(in);
				Matcher encoding = ENCODING.matcher(new String(bytes, 0, Math.min(bytes.length, 200), "ISO-8859-1"));
				String text = new String(bytes, encoding.find() ? encoding.group(1) : "UTF-8");
				InputSource source = new InputSource(new StringReader(variables.replace(StringUtils.removeStart(text, "\uFEFF"))));
				source.setSystemId(location);
				return source;
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		XmlSchemaCollection newSchemaCollection() {
			XmlSchemaCollection schemas = new XmlSchemaCollection();
			schemas.setSchemaResolver(this);
			return schemas;
		}

		public InputSource resolveEntity(String namespace, String schemaLocation, String baseUri) {
			if (StringUtils.isBlank(schemaLocation)) {
				return null;
			}
			try {
				return open(resolve(baseUri, schemaLocation));
			} catch (Exception e) {
				throw new IllegalStateException("Unable to read the schema '" + schemaLocation + "'", e);
			}
		}

		WSDLLocator wsdlLocator(final String path) {
			return new WSDLLocator() {
				private String latest;

				public InputSource getBaseInputSource() {
					return getImportInputSource(null, path);
				}

				public String getBaseURI() {
					return path;
				}

				public InputSource getImportInputSource(String parentLocation, String importLocation) {
					try {
						latest = resolve(parentLocation, importLocation);
						return open(latest);
					} catch (Exception e) {
						throw new IllegalStateException("Unable to read '" + importLocation + "'", e);
					}
				}

				public String getLatestImportURI() {
					return latest;
				}

				public void close() {
				}
			};
		}
	}
}
