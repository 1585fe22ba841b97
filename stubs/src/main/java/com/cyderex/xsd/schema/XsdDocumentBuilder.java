/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.schema.XsdDocumentBuilder), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.schema;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Writes a schema document (xsd:schema with elementFormDefault "qualified") whose target
 * namespace is bound to the given prefix; add appends top-level declarations.
 */
public class XsdDocumentBuilder extends AbstractXsdBuilder {

	private final String prefix;
	private final String targetNamespace;
	private final Map<String, String> importPrefixes = new HashMap<String, String>();

	public XsdDocumentBuilder(String prefix, String targetNamespace) {
		super(DocumentHelper.createElement(QName.get("schema", XSD)));
		this.prefix = prefix;
		this.targetNamespace = targetNamespace;
		element.addAttribute("elementFormDefault", "qualified");
		if (targetNamespace != null && targetNamespace.length() > 0) {
			element.addNamespace(prefix, targetNamespace);
			element.addAttribute("targetNamespace", targetNamespace);
		}
	}

	/**
	 * Imports a namespace (once, before the declarations) and returns its prefix: the schema's
	 * own prefix for the target namespace, "xsd" for XML Schema, and "" for no namespace.
	 */
	public String addImport(String namespace, String location) {
		if (namespace != null && namespace.equals(targetNamespace)) {
			return prefix;
		} else if (XSD.getURI().equals(namespace)) {
			return XSD.getPrefix();
		}
		String key = namespace == null ? "" : namespace;
		String importPrefix = importPrefixes.get(key);
		if (importPrefix == null) {
			importPrefix = "";
			Element importElement = DocumentHelper.createElement(QName.get("import", XSD));
			if (key.length() > 0) {
				importPrefix = "ns" + (importPrefixes.size() + 1);
				if (importPrefix.equals(prefix)) {
					importPrefix = "_" + importPrefix;
				}
				element.addNamespace(importPrefix, key);
				importElement.addAttribute("namespace", key);
			}
			importElement.addAttribute("schemaLocation", location);
			element.elements().add(importPrefixes.size(), importElement);
			importPrefixes.put(key, importPrefix);
		}
		return importPrefix;
	}

	/** A new document holding a copy of the schema written so far. */
	public Document build() {
		return DocumentHelper.createDocument(element.createCopy());
	}
}
