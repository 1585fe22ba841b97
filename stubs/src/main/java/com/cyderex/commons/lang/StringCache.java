/*
 * Stand-in for the maker's commons library (com.cyderex.commons.lang.StringCache), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.lang;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Shares one instance of each equal string among the descriptors of an application.
 */
public class StringCache {

	private final Map<String, String> strings = new HashMap<String, String>();

	public synchronized String getInternedString(String value) {
		if (value == null) {
			return null;
		}
		String interned = strings.get(value);
		if (interned == null) {
			strings.put(value, value);
			interned = value;
		}
		return interned;
	}

	/**
	 * Replaces the names, attribute values and texts of the element and its descendants by
	 * their shared instances.
	 */
	public void internalizeStrings(Element element) {
		for (Iterator<?> it = element.attributeIterator(); it.hasNext();) {
			Attribute attribute = (Attribute) it.next();
			attribute.setValue(getInternedString(attribute.getValue()));
		}
		for (Iterator<?> it = element.nodeIterator(); it.hasNext();) {
			Node node = (Node) it.next();
			if (node instanceof Element) {
				internalizeStrings((Element) node);
			} else if (node.getNodeType() == Node.TEXT_NODE) {
				node.setText(getInternedString(node.getText()));
			}
		}
	}

	public synchronized void dispose() {
		strings.clear();
	}
}
