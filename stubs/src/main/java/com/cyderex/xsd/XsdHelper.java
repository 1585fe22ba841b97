/*
 * Stand-in for the maker's schema library (com.cyderex.xsd.XsdHelper), which no registry serves: a
 * small working replacement with the members the runtime calls, and the content-model walk that the
 * readers, builders and digesters of this library share.
 */
package com.cyderex.xsd;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchema;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaChoice;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroup;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupBase;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaGroupRef;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObjectCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaParticle;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContent;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Names, types and children of schema objects. Element and attribute references stand for the
 * declaration they name. Schema objects are compared by identity, as XmlSchema's equals does
 * not tell them apart.
 */
public final class XsdHelper {

	private XsdHelper() {
	}

	/** The QName of an element, attribute or named type (a reference gives the referenced name). */
	public static QName getQName(XmlSchemaObject object) {
		if (object instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) object;
			return element.getQName() != null ? element.getQName() : element.getRefName();
		} else if (object instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) object;
			return attribute.getQName() != null ? attribute.getQName() : attribute.getRefName();
		} else if (object instanceof XmlSchemaType) {
			return ((XmlSchemaType) object).getQName();
		}
		return null;
	}

	/** The type of an element or attribute, the object itself for a type, otherwise null. */
	public static XmlSchemaType getSchemaType(XmlSchemaObject object, XmlSchemaCollection schemas) {
		if (object instanceof XmlSchemaType) {
			return (XmlSchemaType) object;
		}
		XmlSchemaType type = null;
		QName typeName = null;
		if (object instanceof XmlSchemaElement) {
			XmlSchemaElement element = (XmlSchemaElement) object;
			if (element.getRefName() != null && schemas != null) {
				XmlSchemaElement target = schemas.getElementByQName(element.getRefName());
				if (target != null && target != element) {
					element = target;
				}
			}
			type = element.getSchemaType();
			typeName = element.getSchemaTypeName();
		} else if (object instanceof XmlSchemaAttribute) {
			XmlSchemaAttribute attribute = (XmlSchemaAttribute) object;
			if (attribute.getRefName() != null && schemas != null) {
				XmlSchemaAttribute target = schemas.getAttributeByQName(attribute.getRefName());
				if (target != null && target != attribute) {
					attribute = target;
				}
			}
			type = attribute.getSchemaType();
			typeName = attribute.getSchemaTypeName();
		}
		if (type == null && typeName != null && schemas != null) {
			type = schemas.getTypeByQName(typeName);
		}
		return type;
	}

	/**
	 * The element particles of a complex type in document order: base type content first, groups
	 * flattened. With firstChoiceOnly a choice contributes its first item only.
	 */
	public static List<XmlSchemaElement> getElements(XmlSchemaType type, XmlSchemaCollection schemas, boolean firstChoiceOnly) {
		List<XmlSchemaElement> elements = new ArrayList<XmlSchemaElement>();
		addElements(type, schemas, firstChoiceOnly, elements, 0);
		return elements;
	}

	/** The attributes of a complex type, base type attributes first. */
	public static List<XmlSchemaAttribute> getAttributes(XmlSchemaType type, XmlSchemaCollection schemas) {
		List<XmlSchemaAttribute> attributes = new ArrayList<XmlSchemaAttribute>();
		addAttributes(type, schemas, attributes, 0);
		return attributes;
	}

	/** The simple type of the text of a complex type with simple content, otherwise null. */
	public static XmlSchemaSimpleType getSimpleContent(XmlSchemaType type, XmlSchemaCollection schemas) {
		for (int i = 0; i < 20 && type instanceof XmlSchemaComplexType; i++) {
			XmlSchemaComplexType complexType = (XmlSchemaComplexType) type;
			if (!(complexType.getContentModel() instanceof XmlSchemaSimpleContent)) {
				return null;
			}
			XmlSchemaContent content = complexType.getContentModel().getContent();
			QName base = content instanceof XmlSchemaSimpleContentExtension ? ((XmlSchemaSimpleContentExtension) content).getBaseTypeName()
					: content instanceof XmlSchemaSimpleContentRestriction ? ((XmlSchemaSimpleContentRestriction) content).getBaseTypeName() : null;
			type = base == null ? null : schemas.getTypeByQName(base);
		}
		return type instanceof XmlSchemaSimpleType ? (XmlSchemaSimpleType) type : null;
	}

	/**
	 * The child of an object's type named by a mapping segment ("{ns}local", "local" or "@name"),
	 * or null.
	 */
	public static XmlSchemaObject findChild(XmlSchemaObject parent, String segment, XmlSchemaCollection schemas) {
		XmlSchemaType type = getSchemaType(parent, schemas);
		boolean attribute = segment.startsWith("@");
		QName name = QName.valueOf(attribute ? segment.substring(1) : segment);
		List<? extends XmlSchemaObject> children = attribute ? getAttributes(type, schemas) : getElements(type, schemas, false);
		for (XmlSchemaObject child : children) {
			QName childName = getQName(child);
			if (childName != null && childName.getLocalPart().equals(name.getLocalPart())
					&& (name.getNamespaceURI().length() == 0 || name.getNamespaceURI().equals(childName.getNamespaceURI()))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Follows the segments down from an object; each object found is added to trail when given.
	 * Null when a segment does not match.
	 */
	public static XmlSchemaObject findDescendant(XmlSchemaObject object, List<String> segments, XmlSchemaCollection schemas, List<XmlSchemaObject> trail) {
		for (String segment : segments) {
			object = findChild(object, segment, schemas);
			if (object == null) {
				return null;
			}
			if (trail != null) {
				trail.add(object);
			}
		}
		return object;
	}

	private static void addElements(XmlSchemaType type, XmlSchemaCollection schemas, boolean firstChoiceOnly, List<XmlSchemaElement> elements, int depth) {
		if (!(type instanceof XmlSchemaComplexType) || depth > 20) {
			return;
		}
		XmlSchemaComplexType complexType = (XmlSchemaComplexType) type;
		XmlSchemaContent content = complexType.getContentModel() == null ? null : complexType.getContentModel().getContent();
		if (content instanceof XmlSchemaComplexContentExtension) {
			XmlSchemaComplexContentExtension extension = (XmlSchemaComplexContentExtension) content;
			addElements(schemas.getTypeByQName(extension.getBaseTypeName()), schemas, firstChoiceOnly, elements, depth + 1);
			addParticle(extension.getParticle(), schemas, firstChoiceOnly, elements, depth);
		} else if (content instanceof XmlSchemaComplexContentRestriction) {
			addParticle(((XmlSchemaComplexContentRestriction) content).getParticle(), schemas, firstChoiceOnly, elements, depth);
		} else {
			addParticle(complexType.getParticle(), schemas, firstChoiceOnly, elements, depth);
		}
	}

	private static void addParticle(XmlSchemaParticle particle, XmlSchemaCollection schemas, boolean firstChoiceOnly, List<XmlSchemaElement> elements, int depth) {
		if (particle instanceof XmlSchemaElement) {
			elements.add((XmlSchemaElement) particle);
		} else if (particle instanceof XmlSchemaGroupRef && depth < 20) {
			XmlSchemaGroupRef groupRef = (XmlSchemaGroupRef) particle;
			XmlSchemaParticle group = groupRef.getParticle();
			for (int i = 0; group == null && groupRef.getRefName() != null && i < schemas.getXmlSchemas().length; i++) {
				XmlSchema schema = schemas.getXmlSchemas()[i];
				XmlSchemaGroup named = (XmlSchemaGroup) schema.getGroups().getItem(groupRef.getRefName());
				group = named == null ? null : named.getParticle();
			}
			addParticle(group, schemas, firstChoiceOnly, elements, depth + 1);
		} else if (particle instanceof XmlSchemaGroupBase) {
			for (Iterator<?> it = ((XmlSchemaGroupBase) particle).getItems().getIterator(); it.hasNext();) {
				Object item = it.next();
				if (item instanceof XmlSchemaParticle) {
					addParticle((XmlSchemaParticle) item, schemas, firstChoiceOnly, elements, depth);
					if (firstChoiceOnly && particle instanceof XmlSchemaChoice) {
						break;
					}
				}
			}
		}
	}

	private static void addAttributes(XmlSchemaType type, XmlSchemaCollection schemas, List<XmlSchemaAttribute> attributes, int depth) {
		if (!(type instanceof XmlSchemaComplexType) || depth > 20) {
			return;
		}
		XmlSchemaComplexType complexType = (XmlSchemaComplexType) type;
		XmlSchemaContent content = complexType.getContentModel() == null ? null : complexType.getContentModel().getContent();
		XmlSchemaObjectCollection items = complexType.getAttributes();
		if (content instanceof XmlSchemaComplexContentExtension) {
			addAttributes(schemas.getTypeByQName(((XmlSchemaComplexContentExtension) content).getBaseTypeName()), schemas, attributes, depth + 1);
			items = ((XmlSchemaComplexContentExtension) content).getAttributes();
		} else if (content instanceof XmlSchemaSimpleContentExtension) {
			addAttributes(schemas.getTypeByQName(((XmlSchemaSimpleContentExtension) content).getBaseTypeName()), schemas, attributes, depth + 1);
			items = ((XmlSchemaSimpleContentExtension) content).getAttributes();
		}
		for (Iterator<?> it = items.getIterator(); it.hasNext();) {
			Object item = it.next();
			if (item instanceof XmlSchemaAttribute) {
				attributes.add((XmlSchemaAttribute) item);
			}
		}
	}
}
