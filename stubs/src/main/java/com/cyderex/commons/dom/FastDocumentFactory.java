/*
 * Stand-in for the maker's commons library (com.cyderex.commons.dom.FastDocumentFactory), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.commons.dom;

import org.dom4j.DocumentFactory;

/**
 * The dom4j document factory that the runtime reads its descriptors with.
 */
public class FastDocumentFactory extends DocumentFactory {

	private static final FastDocumentFactory INSTANCE = new FastDocumentFactory();

	public static FastDocumentFactory getInstance() {
		return INSTANCE;
	}
}
