/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.xml.digesters.XsdObjectDigester), which
 * no registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.xml.digesters;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;
import com.cyderex.xsd.validation.SimpleTypeValidator;
import com.cyderex.xsd.validation.XsdErrorMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Writes an IXsdObject as an XML document. The content follows the schema of the object's
 * element or type: each declared attribute and element reached by a property path is written,
 * in schema order, with the property's value (null values are left out); an object property
 * writes one element per related object, filled from that object's own properties. With
 * validation, every simple value is checked against its type first.
 */
public class XsdObjectDigester {

	private final IXsdObject xsdObject;
	private final boolean validate;
	private QName rootElement;

	public XsdObjectDigester(IXsdObject xsdObject, boolean validate) {
		this.xsdObject = xsdObject;
		this.validate = validate;
	}

	/** The document element name; by default the name of the object's element or type. */
	public void setRootElement(QName rootElement) {
		this.rootElement = rootElement;
	}

	public Document digest() throws Exception {
		QName name = rootElement != null ? rootElement : XsdHelper.getQName(xsdObject.getXmlSchemaObject());
		Map<String, String> prefixes = new HashMap<String, String>();
		Document document = DocumentHelper.createDocument();
		write(document.addElement(Utils.toDom4jQName(name, prefixes)), xsdObject, prefixes);
		return document;
	}

	private void write(Element element, IXsdObject object, Map<String, String> prefixes) throws Exception {
		XmlSchemaCollection schemas = object.getXmlSchemaCollection();
		XmlSchemaObject root = object.getXmlSchemaObject();
		List<IXsdProperty> properties = object.getProperties();
		for (IXsdProperty property : properties) {
			if (property instanceof IXsdValueProperty && property.getXmlSchemaElementPath().segments.isEmpty()) {
				setText(element, root, ((IXsdValueProperty) property).getValue(), schemas, property);
			}
		}
		write(element, XsdHelper.getSchemaType(root, schemas), properties, 0, schemas, prefixes);
	}

	/** Writes the declarations of the type that the properties' segments at depth address. */
	private void write(Element element, XmlSchemaType type, List<IXsdProperty> properties, int depth, XmlSchemaCollection schemas, Map<String, String> prefixes) throws Exception {
		for (XmlSchemaAttribute attribute : XsdHelper.getAttributes(type, schemas)) {
			for (IXsdProperty property : properties) {
				List<XmlSchemaObject> segments = property.getXmlSchemaElementPath().segments;
				if (segments.size() == depth + 1 && segments.get(depth) == attribute && property instanceof IXsdValueProperty) {
					String text = toText(attribute, ((IXsdValueProperty) property).getValue(), schemas, property);
					if (text != null) {
						element.addAttribute(Utils.toDom4jQName(XsdHelper.getQName(attribute), prefixes), text);
					}
				}
			}
		}
		for (XmlSchemaElement child : XsdHelper.getElements(type, schemas, false)) {
			org.dom4j.QName name = Utils.toDom4jQName(XsdHelper.getQName(child), prefixes);
			List<IXsdProperty> deeper = new ArrayList<IXsdProperty>();
			for (IXsdProperty property : properties) {
				List<XmlSchemaObject> segments = property.getXmlSchemaElementPath().segments;
				if (segments.size() <= depth || segments.get(depth) != child) {
					continue;
				} else if (segments.size() > depth + 1) {
					deeper.add(property);
				} else if (property instanceof IXsdValueProperty) {
					Object value = ((IXsdValueProperty) property).getValue();
					if (value != null) {
						setText(element.addElement(name), child, value, schemas, property);
					}
				} else if (property instanceof IXsdObjectProperty) {
					IXsdObjectProperty objectProperty = (IXsdObjectProperty) property;
					List<IXsdObject> related = objectProperty.isCollection() ? objectProperty.getXsdObjects()
							: (objectProperty.getXsdObject() == null ? Collections.<IXsdObject>emptyList() : Collections.singletonList(objectProperty.getXsdObject()));
					for (IXsdObject relatedObject : related) {
						write(element.addElement(name), relatedObject, prefixes);
					}
				}
			}
			if (!deeper.isEmpty()) {
				write(element.addElement(name), XsdHelper.getSchemaType(child, schemas), deeper, depth + 1, schemas, prefixes);
			}
		}
	}

	private void setText(Element element, XmlSchemaObject declaration, Object value, XmlSchemaCollection schemas, IXsdProperty property) throws Exception {
		String text = toText(declaration, value, schemas, property);
		if (text != null) {
			element.setText(text);
		}
	}

	/** The XSD text of a value of the declaration's type, checked when validating. */
	private String toText(XmlSchemaObject declaration, Object value, XmlSchemaCollection schemas, IXsdProperty property) throws Exception {
		XmlSchemaType type = XsdHelper.getSchemaType(declaration, schemas);
		if (!(type instanceof XmlSchemaSimpleType)) {
			return value == null ? null : String.valueOf(value);
		}
		String text = XsdBaseTypeConverters.toXsdValue(XsdBaseType.get((XmlSchemaSimpleType) type, schemas), value);
		if (validate && text != null) {
			XsdErrorMessage error = new SimpleTypeValidator((XmlSchemaSimpleType) type, schemas).validate(text);
			if (error != null) {
				throw new IllegalArgumentException("Invalid value for " + property + " [" + property.getMappingName() + "]: " + error);
			}
		}
		return text;
	}
}
