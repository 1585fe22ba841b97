/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.ContentType), which no registry
 * serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws;

import org.apache.commons.lang.StringUtils;

/**
 * The content type of a web-service message. The known types are shared constants that callers
 * compare with ==; any other value gets an instance of its own.
 */
public final class ContentType {

	public static final ContentType XML = new ContentType("application/xml; charset=UTF-8", "application/xml");
	public static final ContentType JSON = new ContentType("application/json; charset=UTF-8", "application/json");
	public static final ContentType FORM_URL_ENCODED = new ContentType("application/x-www-form-urlencoded", "application/x-www-form-urlencoded");

	private static final ContentType[] KNOWN = { XML, JSON, FORM_URL_ENCODED };
	private static final String[] KNOWN_NAMES = { "XML", "JSON", "FORM_URL_ENCODED" };

	/**
	 * The value sent as the Content-Type header.
	 */
	public final String value;

	/**
	 * The media type. For a value read by of() it is the whole value, so a multipart type keeps its
	 * boundary parameter.
	 */
	public final String mediaType;

	/**
	 * The media type without parameters, in lower case, e.g. "text/xml".
	 */
	private final String type;

	private ContentType(String value, String mediaType) {
		this.value = value;
		this.mediaType = mediaType;
		this.type = StringUtils.substringBefore(mediaType, ";").trim().toLowerCase();
	}

	/**
	 * Reads a Content-Type header or a descriptor value. Null or blank gives XML. A known media type
	 * (whatever its parameters) or constant name gives that constant; any other value, e.g.
	 * "text/xml; charset=UTF-8" or "multipart/related; boundary=x", a new instance keeping it whole.
	 */
	public static ContentType of(String contentType) {
		if (StringUtils.isBlank(contentType)) {
			return XML;
		}
		String type = StringUtils.substringBefore(contentType, ";").trim();
		for (int i = 0; i < KNOWN.length; i++) {
			if (KNOWN[i].type.equalsIgnoreCase(type) || KNOWN_NAMES[i].equalsIgnoreCase(type)) {
				return KNOWN[i];
			}
		}
		return new ContentType(contentType.trim(), contentType.trim());
	}

	public boolean isJson() {
		return type.endsWith("/json") || type.endsWith("+json");
	}

	public boolean isXml() {
		return type.endsWith("/xml") || type.endsWith("+xml");
	}

	public boolean isText() {
		return type.startsWith("text/");
	}

	public boolean isMultipart() {
		return type.startsWith("multipart/");
	}

	/**
	 * True for every type that is not text, XML, JSON, multipart or a form, e.g.
	 * application/octet-stream, application/pdf or image/png.
	 */
	public boolean isBynaryStream() {
		return !(isJson() || isXml() || isText() || isMultipart() || FORM_URL_ENCODED.type.equals(type));
	}

	@Override
	public String toString() {
		return value;
	}
}
