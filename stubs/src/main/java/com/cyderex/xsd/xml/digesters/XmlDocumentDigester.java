/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.xml.digesters.XmlDocumentDigester),
 * which no registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.xsd.xml.digesters;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;
import com.cyderex.xsd.objects.IXsdObject;
import com.cyderex.xsd.objects.IXsdObjectProperty;
import com.cyderex.xsd.objects.IXsdProperty;
import com.cyderex.xsd.objects.IXsdValueProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Reads an XML element into an IXsdObject: each value property gets the text found at its schema
 * path (properties whose node is absent are left alone, an xsi:nil element gives null), the
 * object is saved, then each element at the path of an object property becomes a new related
 * object, read the same way, and the property is saved.
 */
public class XmlDocumentDigester {

	private static final org.dom4j.QName XSI_NIL = org.dom4j.QName.get("nil", "xsi", "http://www.w3.org/2001/XMLSchema-instance");

	private final Element element;
	private final IXsdObject xsdObject;

	public XmlDocumentDigester(Element element, IXsdObject xsdObject) {
		this.element = element;
		this.xsdObject = xsdObject;
	}

	/** Reads the element and returns the saved object (IXsdObject.getObject()). */
	public Object digest() throws Exception {
		return digest(element, xsdObject);
	}

	private static Object digest(Element element, IXsdObject xsdObject) throws Exception {
		List<IXsdProperty> properties = xsdObject.getProperties();
		for (IXsdProperty property : properties) {
			if (property instanceof IXsdValueProperty) {
				XsdPath path = property.getXmlSchemaElementPath();
				List<XmlSchemaObject> segments = path.segments;
				boolean attribute = path.lastSegment instanceof XmlSchemaAttribute && !segments.isEmpty();
				List<Element> found = find(element, attribute ? segments.subList(0, segments.size() - 1) : segments);
				if (found.isEmpty()) {
					continue;
				}
				Element node = found.get(0);
				if (!attribute) {
					((IXsdValueProperty) property).setValue("true".equals(node.attributeValue(XSI_NIL)) ? null : node.getText());
				} else if (node.attribute(toDom4j(XsdHelper.getQName(path.lastSegment))) != null) {
					((IXsdValueProperty) property).setValue(node.attributeValue(toDom4j(XsdHelper.getQName(path.lastSegment))));
				}
			}
		}
		xsdObject.save();
		for (IXsdProperty property : properties) {
			if (property instanceof IXsdObjectProperty) {
				IXsdObjectProperty objectProperty = (IXsdObjectProperty) property;
				List<Element> found = find(element, property.getXmlSchemaElementPath().segments);
				for (Element child : found) {
					digest(child, objectProperty.createObject());
				}
				if (!found.isEmpty()) {
					objectProperty.save();
				}
			}
		}
		return xsdObject.getObject();
	}

	/**
	 * The elements at the segments below the element: all matches of the last segment, below the
	 * first match of each other one.
	 */
	private static List<Element> find(Element element, List<XmlSchemaObject> segments) {
		List<Element> found = new ArrayList<Element>();
		found.add(element);
		for (XmlSchemaObject segment : segments) {
			List<?> children = found.get(0).elements(toDom4j(XsdHelper.getQName(segment)));
			found.clear();
			for (Object child : children) {
				found.add((Element) child);
			}
			if (found.isEmpty()) {
				break;
			}
		}
		return found;
	}

	private static org.dom4j.QName toDom4j(QName name) {
		return org.dom4j.QName.get(name.getLocalPart(), Namespace.get(name.getNamespaceURI()));
	}
}
