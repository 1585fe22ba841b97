/*
 * Stand-in for the maker's commons library (com.cyderex.commons.lang.ClassHelper), which no
 * registry serves: a small working replacement with the members the code calls.
 */
package com.cyderex.commons.lang;

/**
 * Turns names into valid Java identifiers.
 */
public final class ClassHelper {

	private ClassHelper() {
	}

	/** A valid field name: invalid characters become '_', the first letter is lower case. */
	public static String toValidFieldName(String name) {
		String id = toIdentifier(name);
		return Character.toLowerCase(id.charAt(0)) + id.substring(1);
	}

	/** A valid class name: invalid characters become '_', the first letter is upper case. */
	public static String toValidClassName(String name) {
		String id = toIdentifier(name);
		return Character.toUpperCase(id.charAt(0)) + id.substring(1);
	}

	private static String toIdentifier(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(i == 0 ? (Character.isJavaIdentifierStart(c) ? c : '_') : (Character.isJavaIdentifierPart(c) ? c : '_'));
		}
		return sb.length() == 0 ? "_" : sb.toString();
	}
}
