/*
 * Captures a rendered page's response in memory instead of sending it. The output stream and the
 * writer both write into one byte buffer, headers go into a case-insensitive map with one value
 * per name, and a redirect only records its location. Callers render into this wrapper, then read
 * the bytes, the decoded string, the length, a header or the redirect. Each of those readers
 * flushes the writer first, so characters still held in the writer are included.
 */
package com.cyderex.struts;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response that keeps what is written to it: body, content type, headers and redirect stay in
 * this buffer and never reach the wrapped response, so a page can be rendered into it and its
 * outcome read afterwards.
 */
public class HttpServletResponseBuffer extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Keys are case-insensitive, so "content-type" and "Content-Type" share one entry, and each
	 * put replaces the earlier value.
	 */
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private String contentType;
	/**
	 * Used to build the writer and to decode getBufferedOutputString; changed by
	 * setCharacterEncoding or by a charset found in setContentType.
	 */
	private String characterEncoding = "ISO-8859-1";
	private String redirectLocation;
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public HttpServletResponseBuffer(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void setContentType(String type) {
		contentType = type;
		// Only a non-null charset from MultipartHelper.getCharset replaces the encoding; otherwise
		// the previous one stays.
		String charset = MultipartHelper.getCharset(type);
		if (charset != null) {
			characterEncoding = charset;
		}
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		characterEncoding = charset;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setContentLength(int length) {
		// The length is the one of the buffered output (getContentLength).
	}

	@Override
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		// Replaces like setHeader, because the map holds a single value per name.
		headers.put(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		headers.put(name, String.valueOf(value));
	}

	@Override
	public void addIntHeader(String name, int value) {
		headers.put(name, String.valueOf(value));
	}

	@Override
	public void setDateHeader(String name, long date) {
		headers.put(name, formatHttpDate(date));
	}

	@Override
	public void addDateHeader(String name, long date) {
		headers.put(name, formatHttpDate(date));
	}

	private static String formatHttpDate(long date) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; for example, 0
		// gives "Thu, 01 Jan 1970 00:00:00 GMT".
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(date));
	}

	@Override
	public void sendRedirect(String location) {
		redirectLocation = location;
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					buffer.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					buffer.write(b, off, len);
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() {
		if (writer == null) {
			// The writer keeps the encoding current at its first call, while
			// getBufferedOutputString decodes with whatever encoding is current when it is read.
			writer = new PrintWriter(new OutputStreamWriter(buffer, Charset.forName(characterEncoding)));
		}
		return writer;
	}

	@Override
	public void flushBuffer() {
		if (writer != null) {
			// The writer holds characters until flushed, so this moves them into the byte buffer
			// before it is read, measured or cleared.
			writer.flush();
		}
	}

	@Override
	public boolean isCommitted() {
		// Always reports false, so callers that check isCommitted before a reset or forward can go
		// ahead.
		return false;
	}

	@Override
	public void reset() {
		resetBuffer();
		headers.clear();
		// The character encoding is kept across a reset.
		contentType = null;
		redirectLocation = null;
	}

	@Override
	public void resetBuffer() {
		// Flushing first stops characters pending in the writer from reaching the buffer after it
		// has been cleared.
		flushBuffer();
		buffer.reset();
	}

	/**
	 * The last value set for the header, or null.
	 */
	public String getBufferedHeaderValue(String name) {
		return headers.get(name);
	}

	/**
	 * The location of sendRedirect, or null.
	 */
	public String getRedirectLocation() {
		return redirectLocation;
	}

	public byte[] getBufferedOutputBytes() {
		flushBuffer();
		return buffer.toByteArray();
	}

	/**
	 * The output decoded with the response's character encoding (ISO-8859-1 unless set).
	 */
	public String getBufferedOutputString() {
		return new String(getBufferedOutputBytes(), Charset.forName(characterEncoding));
	}

	/**
	 * The number of bytes buffered.
	 */
	public Integer getContentLength() {
		flushBuffer();
		return Integer.valueOf(buffer.size());
	}
}
