/*
 * Holds one session parameter read from a descriptor element: the element text is its id, and
 * attributes give the name, the URL flag, a type defaulting to "string", a class id and a cookie
 * storage provider, which is null when empty.
 */
package com.cyderex.rtx.model;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public final class SessionParameter {
	public final String id;
	public final String name;
	public final String type;
	public final String classModelId;
	public final boolean appendToUrl;
	public final String cookieStorageProvider;

	SessionParameter(Element descr) {
		id = descr.getText();
		name = descr.attributeValue("name");
		appendToUrl = "true".equals(descr.attributeValue("useURL"));
		type = StringUtils.defaultIfEmpty(descr.attributeValue("type"), "string");
		classModelId = descr.valueOf("@class");
		cookieStorageProvider = StringUtils.defaultIfEmpty(descr.valueOf("@cookieStorageProvider"), null);
	}

	@Override
	public String toString() {
		return name + "[" + id + "]";
	}
	
}
