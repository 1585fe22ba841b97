/*
 * Reads and builds MIME multipart header values. It pulls the charset, boundary, filename and name
 * parameters out of header strings, and it creates boundary strings. It also fills content-type
 * templates for a root message or a nested attachment, derives a Content-ID and a
 * Content-Disposition from a blob's name, and writes CRLF-ended lines. All methods are static, and
 * the only mutable state is the counter used by createUniqueBoundary.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.ws.soap.SoapVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

public final class MultipartHelper {
	
	/**
	 * Counter shared by every caller and advanced on each createUniqueBoundary call, so boundaries
	 * made in one JVM carry increasing numbers.
	 */
	private static int part = 0;
	
	private MultipartHelper() {
		// Hide
	}
		
	public static String getCharset(String contentType) {
		return getHeaderParameterValue(contentType, "charset");
	}
	
	public static String getBoundary(String contentType) {
		return getHeaderParameterValue(contentType, "boundary");
	}

	@SuppressWarnings("rawtypes")
	public static String getFilename(List contentDispositions, String contentType, String contentId) {
		if (contentDispositions == null) {
			contentDispositions = Collections.emptyList();
		}
		for (Iterator it = contentDispositions.iterator(); it.hasNext();) {
			String value = (String) it.next();
			String filename = getHeaderParameterValue(value, "filename");
			if (filename != null) {
				return filename;
			}
		}
		
		String nameValue = getHeaderParameterValue(contentType, "name");
		if (nameValue != null) {
			return nameValue;
		}
		
		return contentId;
	}

	/**
	 * Same lookup as getFilename, but it only reads the name parameter of the dispositions before
	 * falling back to the Content-ID.
	 */
	public static String getName(List<String> contentDispositions, String contentType, String contentId) {
		if (contentDispositions == null) {
			contentDispositions = Collections.emptyList();
		}
		for(String value : contentDispositions) {
			String name = getHeaderParameterValue(value, "name");
			if (name != null) {
				return name;
			}
		}
		return contentId;
	}

	private static String getHeaderParameterValue(String header, String name) {
		if(header == null) {
			return null;
		}
		String value = null;
		String prefix = name + "=";
		
		int pos = header.indexOf(prefix);
		// A match counts only at the start of the header or right after ';' or whitespace. For
		// example, searching "name=" in "attachment; filename=\"a.txt\"" first hits inside
		// "filename=", where the preceding character is 'e', so the search resumes one character
		// later; if nothing else matches, indexOf returns -1.
		while (pos > 0 && header.charAt(pos - 1) != ';' && !Character.isWhitespace(header.charAt(pos - 1))) {
			pos = header.indexOf(prefix, pos + 1);
		}
		if (pos == -1) {
			return null;
		}
		pos += prefix.length();
		
		// The value runs to the next ';' or to the end of the header, then is trimmed: in
		// "multipart/related; boundary=\"abc\"; start=x" the boundary value is "\"abc\"" before
		// unquoting.
		if (header.indexOf(';', pos) == -1) {
			value = header.substring(pos).trim();
		} else {
			value = header.substring(pos, header.indexOf(';', pos)).trim();
		}
		
		// Drops the first and last character, which removes a surrounding pair of quotes.
		if (value.startsWith("\"")) {
			value = value.substring(1, value.length()-1);
		}
		
		return value;
	}

	/**
	 * The result has the form "----=_Part_<counter>_<buffer hash>.<current millis>"; the counter
	 * and the time make repeated calls differ.
	 */
	public static String createUniqueBoundary() {
		StringBuffer sb = new StringBuffer();
		sb.append("----=_Part_").append(part++).append('_')
			.append(sb.hashCode()).append('.').append(System.currentTimeMillis());
		return sb.toString();
	}

	/**
	 * A null SOAP version stands for a REST message, whose root part states its own content type.
	 */
	public static String getMainContentType(String boundary, String startId, SoapVersion soapVersion) {
		// The template's ${boundary} and ${startId} placeholders are filled from this map. A null
		// version picks the REST template with no type parameter, SOAP 1.1 adds type text/xml, and
		// any other version adds application/soap+xml.
		Map vars = new HashMap();
		vars.put("boundary", boundary);
		vars.put("startId", startId);
		
		StrSubstitutor subst = new StrSubstitutor(vars);
		if (soapVersion == null) {
			return subst.replace(MAIN_CONTENT_TYPE_REST);
		} else {
			if (soapVersion == SoapVersion.SOAP_11) {
				return subst.replace(MAIN_CONTENT_TYPE_SOAP_11);
			}
			return subst.replace(MAIN_CONTENT_TYPE_SOAP_12);
		}
	}

	public static String getAttachmentContentType(String boundary, String name) {
		Map vars = new HashMap();
		vars.put("boundary", boundary);
		vars.put("name", name);
		
		StrSubstitutor subst = new StrSubstitutor(vars);
		// Produces a multipart/mixed content type carrying the given boundary and name.
		return subst.replace(ATTACHMENT_CONTENT_TYPE);
	}

	public static String getContentId(RTXBLOBData blob) {
		// The ID is the hashCode of the blob name in angle brackets, so blobs with equal names get
		// equal Content-IDs.
		return "<" + blob.getName().hashCode() + ">";
	}

	public static String getContentDisposition(RTXBLOBData blob) {
		// The blob name is used both as the name and as the filename parameter.
		return "attachment; name=\"" + blob.getName() 
			+ "\"; filename=\"" + blob.getName() + "\"";
	}
	
	public static void writeln(OutputStream out) throws IOException {
		out.write(NEW_LINE);
	}
	
	public static void writeln(String s, OutputStream out) throws IOException {
		// The string is encoded as UTF-8 and followed by CR LF.
		out.write(s.getBytes("UTF-8"));
		out.write(NEW_LINE);
	}
	
	private static final String MAIN_CONTENT_TYPE_REST =
		"multipart/related; start=\"${startId}\"; boundary=\"${boundary}\"";
	
	private static final String MAIN_CONTENT_TYPE_SOAP_11 =
		"multipart/related; type=\"text/xml\"; start=\"${startId}\"; boundary=\"${boundary}\"";

	private static final String MAIN_CONTENT_TYPE_SOAP_12 =
		"multipart/related; type=\"application/soap+xml\"; start=\"${startId}\"; boundary=\"${boundary}\"";
		
	private static final String ATTACHMENT_CONTENT_TYPE =
		"multipart/mixed; boundary=\"${boundary}\"; name=\"${name}\"";
	
	private static final byte[] NEW_LINE;
	static {
		// UTF-8 is required on every Java platform, so the catch does not run in practice and
		// NEW_LINE holds the two bytes CR LF.
		byte[] bytes = new byte[0];
		try {
			bytes = "\r\n".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Nothing
		}
		NEW_LINE = bytes;
	}
}
