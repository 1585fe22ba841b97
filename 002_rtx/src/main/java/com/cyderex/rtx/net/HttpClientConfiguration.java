package com.cyderex.rtx.net;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * This class represents the HttpClient configuration, including connection
 * timeout, host address, protocol (http, https) and http authentication.
 */
public final class HttpClientConfiguration {

	public enum HttpAuthMethod {
		NONE, BASIC, NTLM;
	}

	/**
	 * The default has zero timeouts, plain http, no host and a null auth method, so its
	 * credentials are "" and its NTLM host and domain are null.
	 */
	public final static HttpClientConfiguration DEFAULT = HttpClientConfiguration.Builder
			.newInstance().build();

	public final int timeout;

	public final int soTimeout;

	public final boolean https;

	public final String host;

	public final HttpAuthMethod httpAuthMethod;

	public final String httpAuthUsername;

	public final String httpAuthPassword;

	public final String httpAuthHost;

	public final String httpAuthDomain;

	public final String sslProtocol;

	/**
	 * Creates a configuration with the given timeout, http/https and basic
	 * authentication parameters.
	 * 
	 * @param timeout
	 *            to set in miliseconds
	 * @param https
	 *            connection flag
	 * @param username
	 *            for basic authentication, if null no basic authentication is
	 *            used
	 * @param password
	 *            for basic authentication, if null and username is not null, an
	 *            empty string is used as password instead
	 */
	public HttpClientConfiguration(int timeout, boolean https, String username,
			String password) {
		// Always selects BASIC, even for a null username, which the constructor then normalizes to
		// "".
		this(Builder.newInstance().setTimeout(timeout).setHttps(https)
				.setBasicHttpAuthentication(username, password));
	}

	/**
	 * Normalizes credentials so that configurations with the same effect compare equal and share
	 * one cached client. For BASIC and NTLM a null username becomes "", and an empty username
	 * forces an empty password whatever was passed. Example: BASIC("user", null) gives the
	 * password "". Without an auth method both credentials are "", and the NTLM host and domain
	 * are cleared unless NTLM is used.
	 */
	private HttpClientConfiguration(Builder builder) {
		this.timeout = builder.timeout;
		this.soTimeout = builder.soTimeout;
		this.https = builder.https;
		this.sslProtocol = builder.sslProtocol;
		this.httpAuthMethod = builder.httpAuthMethod;
		if (HttpAuthMethod.BASIC.equals(this.httpAuthMethod)) {
			this.httpAuthUsername = StringUtils
					.defaultString(builder.httpAuthUsername);
			if ("".equals(this.httpAuthUsername)) {
				this.httpAuthPassword = "";
			} else {
				this.httpAuthPassword = StringUtils
						.defaultString(builder.httpAuthPassword);
			}
			httpAuthDomain = null;
			httpAuthHost = null;
		} else if (HttpAuthMethod.NTLM.equals(this.httpAuthMethod)) {
			this.httpAuthUsername = StringUtils
					.defaultString(builder.httpAuthUsername);
			if ("".equals(this.httpAuthUsername)) {
				this.httpAuthPassword = "";
			} else {
				this.httpAuthPassword = StringUtils
						.defaultString(builder.httpAuthPassword);
			}
			httpAuthHost = builder.httpAuthHost;
			httpAuthDomain = builder.httpAuthDomain;
		} else {
			this.httpAuthPassword = "";
			this.httpAuthUsername = "";
			httpAuthDomain = null;
			httpAuthHost = null;
		}

		this.host = builder.host;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof HttpClientConfiguration)) {
			return false;
		}

		final HttpClientConfiguration other = (HttpClientConfiguration) obj;
		// equals and hashCode must cover the same fields, because instances are keys of the client
		// cache in DefaultHttpClientService. A field added to one and not the other would break
		// cache lookups.
		if (timeout == other.timeout && soTimeout == other.soTimeout
				&& https == other.https
				&& ObjectUtils.equals(sslProtocol, other.sslProtocol)
				&& ObjectUtils.equals(httpAuthMethod, other.httpAuthMethod)
				&& ObjectUtils.equals(httpAuthHost, other.httpAuthHost)
				&& ObjectUtils.equals(httpAuthDomain, other.httpAuthDomain)
				&& ObjectUtils.equals(httpAuthUsername, other.httpAuthUsername)
				&& ObjectUtils.equals(httpAuthPassword, other.httpAuthPassword)
				&& ObjectUtils.equals(host, other.host)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(timeout).append(soTimeout)
				.append(https).append(sslProtocol).append(httpAuthMethod)
				.append(httpAuthUsername).append(httpAuthPassword)
				.append(httpAuthHost).append(httpAuthDomain).append(host).toHashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("timeout", timeout)
				.append("soTimeout", soTimeout).append("https", https)
				.append("sslProtocol", sslProtocol)
				.append("httpAuthMethod", httpAuthMethod)
				.append("username", httpAuthUsername)
				.append("password", httpAuthPassword)
				.append("httpAuthHost", httpAuthHost)
				.append("httpAuthDomain", httpAuthDomain)
				.append("host", host).toString();
	}

	/**
	 * Fields left unset keep their defaults: timeouts 0, https false, and null protocol, host and
	 * auth method.
	 */
	public static final class Builder {
		int timeout = 0;
		int soTimeout = 0;
		boolean https;
		String sslProtocol;
		String host;

		HttpAuthMethod httpAuthMethod;
		String httpAuthUsername;
		String httpAuthPassword;
		String httpAuthHost;
		String httpAuthDomain;

		public static Builder newInstance() {
			return new Builder();
		}

		private Builder() {

		}

		/**
		 * Sets the connection timeout
		 * 
		 * @param timeout
		 *            to set in miliseconds
		 */
		public Builder setTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		/**
		 * Sets the socket timeout
		 * 
		 * @param soTimeout
		 *            to set in miliseconds
		 */
		public Builder setSoTimeout(int soTimeout) {
			this.soTimeout = soTimeout;
			return this;
		}

		/**
		 * Indicates if it is an https connection. Default: {@code false}
		 * 
		 * @param isHttps
		 *            connection flag
		 */
		public Builder setHttps(boolean isHttps) {
			this.https = isHttps;
			return this;
		}

		/**
		 * Sets the SSL protocol.
		 * 
		 * @param sslProtocol
		 *            name (for example {@code "TLSv1.2"})
		 * @see javax.net.ssl.SSLContext#getInstance(String)
		 * @see javax.net.ssl.SSLContext#getInstance(String, String)
		 */
		public Builder setSslProtocol(String sslProtocol) {
			this.sslProtocol = sslProtocol;
			return this;
		}

		/**
		 * Uses basic http authentication for this HttpClient.
		 * 
		 * @param username
		 *            if <code>null</code> no basic authentication is used
		 * @param password
		 *            if <code>null</code> and username is not null, an empty
		 *            string is used instead
		 */
		public Builder setBasicHttpAuthentication(String username,
				String password) {
			this.httpAuthMethod = HttpAuthMethod.BASIC;
			this.httpAuthUsername = username;
			this.httpAuthPassword = password;
			return this;
		}

		/**
		 * Uses NTLM http authentication for this HttpClient.
		 * 
		 * @param username
		 *            if <code>null</code> no authentication is used
		 * @param password
		 *            if <code>null</code> and username is not null, an empty
		 *            string is used instead
		 * @param ntHost
		 *            the host contacting the credentials, if empty,
		 *            <code>null</code> is used
		 * @param ntDomain
		 *            the credentials' domain, if empty, <code>null</code> is
		 *            used
		 */
		public Builder setNTLMHttpAuthentication(String username,
				String password, String ntHost, String ntDomain) {
			this.httpAuthMethod = HttpAuthMethod.NTLM;
			this.httpAuthUsername = username;
			this.httpAuthPassword = password;
			// Empty values become null, so "" and null give equal configurations.
			this.httpAuthHost = StringUtils.defaultIfEmpty(ntHost, null);
			this.httpAuthDomain = StringUtils.defaultIfEmpty(ntDomain, null);
			return this;
		}

		/**
		 * the host to connect to.
		 * 
		 * @param host
		 */
		public Builder setHost(String host) {
			this.host = host;
			return this;
		}

		public HttpClientConfiguration build() {
			return new HttpClientConfiguration(this);
		}
	}
}
