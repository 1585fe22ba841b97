/*
 * Builds a fixed set of application-server settings from a dom4j element and the RTXManager
 * configuration, all resolved once in the package-private constructor. Ports, size limit, paths
 * and URL options come from the element's attributes, while the three encoding settings check the
 * configuration first and then the element. The URL encoding is not read directly but chosen from
 * the two encodings already resolved. Because every field is final and set once, the getters
 * return stored values and never see later configuration changes.
 */
package com.cyderex.rtx.model;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.Blobs;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public final class ApplicationServerModel {
	/**
	 * Default 250 MB
	 */
	public static final long DEFAULT_MAX_UPLOAD_SIZE = 250L * 1024 * 1024;

	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;

	private final int httpPort;

	private final int httpsPort;

	private final String defaultApplicationEncoding;

	private final String defaultServerEncoding;

	private final String urlEncoding;

	private final boolean useDefaultURLEncoding;

	private final String serverName;

	private final String contextPath;

	private final boolean useAbsoluteURL;

	private final long maxUploadFileSize;

	private final String urlExt;

	private final int defaultCookieTimeout;

	ApplicationServerModel(Element descr, RTXManager rtx) {
		// NumberUtils.toInt falls back when the attribute is missing or not numeric, so
		// httpPort="abc" yields 8080.
		this.httpPort = NumberUtils.toInt(descr.valueOf("@httpPort"), 8080);
		this.httpsPort = NumberUtils.toInt(descr.valueOf("@httpsPort"), 8443);
		this.defaultApplicationEncoding = getConfigProperty(descr, "defaultApplicationEncoding", "UTF-8", rtx);
		this.defaultServerEncoding = getConfigProperty(descr, "defaultServerEncoding", "ISO-8859-1", rtx);
		// Only the exact string "true" enables this, so "TRUE" or "yes" leave it false.
		this.useDefaultURLEncoding = "true".equals(getConfigProperty(descr, "useDefaultURLEncoding", "false", rtx));
		this.serverName = descr.valueOf("@serverName");
		this.useAbsoluteURL = "true".equals(descr.valueOf("@useAbsoluteURL"));
		// The 250 MB constant is passed to Blobs as the fallback for a missing or unparsable size.
		this.maxUploadFileSize = Blobs.convertSizeToBytes(descr.valueOf("@maxUploadFileSize"), DEFAULT_MAX_UPLOAD_SIZE);
		this.contextPath = descr.valueOf("@contextPath");
		// A missing or empty urlExt attribute becomes ".do".
		this.urlExt = StringUtils.defaultIfEmpty(descr.valueOf("@urlExt"), ".do");
		// Relies on the encodings assigned above: with all defaults this is "UTF-8", and with
		// useDefaultURLEncoding set to "true" it becomes the server encoding, "ISO-8859-1" by
		// default.
		this.urlEncoding = this.useDefaultURLEncoding ? this.defaultServerEncoding : this.defaultApplicationEncoding;
		this.defaultCookieTimeout = NumberUtils.toInt(descr.valueOf("@defaultCookieTimeout"), 30);
	}

	/**
	 * Resolves a setting in order: configuration property, then the element attribute of the same
	 * name, then the default, treating blank values as missing at each step; for example, a
	 * configuration value of "  " with attribute "UTF-16" yields "UTF-16".
	 */
	private static String getConfigProperty(Element descr, String name, String defaultValue, RTXManager rtx) {
		String value = rtx.getConfiguration().getStringProperty(name);
		if(StringUtils.isBlank(value)) {
			value = descr.attributeValue(name);
		}
		return StringUtils.defaultIfBlank(value, defaultValue);
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public String getDefaultApplicationEncoding() {
		return defaultApplicationEncoding;
	}

	public String getDefaultServerEncoding() {
		return defaultServerEncoding;
	}

	public String getUrlEncoding() {
		return urlEncoding;
	}

	public String getServerName() {
		return serverName;
	}

	public boolean useAbsoluteURL() {
		return useAbsoluteURL;
	}

	public long getMaxUploadFileSize() {
		return maxUploadFileSize;
	}

	public String getUrlExt() {
		return urlExt;
	}

	public String getContextPath() {
		return contextPath;
	}

	public int getDefaultCookieTimeout() {
		return defaultCookieTimeout;
	}

	@Override
	public String toString() {
		// Starts from Object's class-name-and-hash form and adds one line per setting for logging.
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append('{');
		sb.append("\n  httpPort:").append(this.httpPort);
		sb.append("\n  httpsPort:").append(this.httpsPort);
		sb.append("\n  defaultApplicationEncoding:").append(this.defaultApplicationEncoding);
		sb.append("\n  defaultServerEncoding:").append(this.defaultServerEncoding);
		sb.append("\n  useDefaultURLEncoding:").append(this.useDefaultURLEncoding);
		sb.append("\n  serverName:").append(this.serverName);
		sb.append("\n  useAbsoluteURL:").append(this.useAbsoluteURL);
		sb.append("\n  maxUploadFileSize:").append(this.maxUploadFileSize);
		sb.append("\n  urlExt:").append(this.urlExt);
		sb.append("\n  defaultCookieTimeout:").append(this.defaultCookieTimeout);
		sb.append("\n}");
		return sb.toString();
	}

}
