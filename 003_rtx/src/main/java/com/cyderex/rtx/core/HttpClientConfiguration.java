/*
 * Holds an immutable set of HTTP client settings: timeouts, an https flag, the SSL protocol, the
 * host and Basic or NTLM credentials. Values are gathered in the mutable Builder and fixed by the
 * private constructor, which normalizes the credential fields according to the authentication
 * method. equals and hashCode cover every field, so equal settings compare and hash alike and
 * instances can serve as map keys.
 */
package com.cyderex.rtx.core;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public final class HttpClientConfiguration {
	public static final String BASIC_HTTP_AUTHENTICATION = "Basic";
	public static final String NTLM_HTTP_AUTHENTICATION = "NTLM";
	public final int timeout;
	public final int soTimeout;
	public final boolean https;
	public final String host;

	public final String httpAuthMethod;
	public final String httpAuthUsername;
	public final String httpAuthPassword;
	
	public final String httpAuthHost;
	public final String httpAuthDomain;

	public final String sslProtocol;

	public HttpClientConfiguration(final int timeout, final boolean https, final String httpAuthUsername,
			final String httpAuthPassword) {
		// Shortcut for Basic authentication with timeout and https set. soTimeout stays 0, and
		// sslProtocol and host stay null.
		this(Builder.newInstance().setTimeout(timeout).setHttps(https).setBasicHttpAuthentication(httpAuthUsername,
				httpAuthPassword));
	}

	private HttpClientConfiguration(final Builder builder) {
		super();
		this.timeout = builder.timeout;
		this.soTimeout = builder.soTimeout;
		this.https = builder.https;
		this.sslProtocol = builder.sslProtocol;
		this.httpAuthMethod = builder.httpAuthMethod;
		// Basic: a null username becomes "", and an empty username forces an empty password
		// whatever the builder held. Host and domain are dropped even if the builder still carries
		// them from an earlier setNTLMHttpAuthentication call.
		if (BASIC_HTTP_AUTHENTICATION.equals(httpAuthMethod)) {
			this.httpAuthUsername = StringUtils.defaultString(builder.httpAuthUsername);
			if ("".equals(this.httpAuthUsername)) {
				httpAuthPassword = "";
			} else {
				httpAuthPassword = StringUtils.defaultString(builder.httpAuthPassword);
			}
			this.httpAuthDomain = null;
			this.httpAuthHost = null;
		} else if (NTLM_HTTP_AUTHENTICATION.equals(httpAuthMethod)) {
			this.httpAuthUsername = StringUtils.defaultString(builder.httpAuthUsername);
			if ("".equals(this.httpAuthUsername)) {
				httpAuthPassword = "";
			} else {
				httpAuthPassword = StringUtils.defaultString(builder.httpAuthPassword);
			}
			this.httpAuthHost = builder.httpAuthHost;
			this.httpAuthDomain = builder.httpAuthDomain;
		} else {
			// No method or an unknown one: credentials are emptied, so a username set directly on
			// the builder's public fields without a method is discarded.
			httpAuthPassword = "";
			httpAuthUsername = "";
			httpAuthDomain = null;
			httpAuthHost = null;
		}
		this.host = builder.host;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof HttpClientConfiguration)) {
			return false;
		}
		HttpClientConfiguration other = (HttpClientConfiguration) obj;
		// Strings are compared with ObjectUtils.equals, so two nulls are equal. The compared
		// fields are the same ones hashCode uses, which keeps the two consistent.
		if (timeout == other.timeout && soTimeout == other.soTimeout && https == other.https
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

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(timeout).append(soTimeout).append(https).append(sslProtocol).append(
				httpAuthMethod).append(httpAuthUsername).append(httpAuthPassword).append(httpAuthHost).append(
				httpAuthDomain).append(host).toHashCode();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// the password is masked so that it never ends up in logs
		return new ToStringBuilder(this).append("timeout", timeout).append("soTimeout", soTimeout)
				.append("https", https).append("sslProtocol", sslProtocol).append("httpAuthMethod", httpAuthMethod)
				.append("username", httpAuthUsername).append("password",
						StringUtils.isEmpty(httpAuthPassword) ? httpAuthPassword : "****").append("httpAuthHost",
						httpAuthHost).append("httpAuthDomain", httpAuthDomain).append("host", host).toString();
	}

	/**
	 * Fields are public and can be set directly or through the chained setters, each of which
	 * returns this. build can be called repeatedly, each call giving a separate instance from the
	 * current values.
	 */
	public static final class Builder {
		public int timeout = 0;
		public int soTimeout = 0;
		public boolean https;
		public String sslProtocol;
		public String host;

		public String httpAuthMethod;
		public String httpAuthUsername;
		public String httpAuthPassword;

		public String httpAuthHost;
		public String httpAuthDomain;

		public static Builder newInstance() {
			return new Builder();
		}

		private Builder() {
			super();
		}

		public Builder setTimeout(final int timeout) {
			this.timeout = timeout;
			return this;
		}

		public Builder setSoTimeout(final int timeout) {
			this.soTimeout = timeout;
			return this;
		}

		public Builder setHttps(final boolean https) {
			this.https = https;
			return this;
		}

		public Builder setSslProtocol(final String sslProtocol) {
			this.sslProtocol = sslProtocol;
			return this;
		}

		public Builder setBasicHttpAuthentication(final String httpAuthUsername, final String httpAuthPassword) {
			// Replaces any method and credentials set earlier.
			this.httpAuthMethod = BASIC_HTTP_AUTHENTICATION;
			this.httpAuthUsername = httpAuthUsername;
			this.httpAuthPassword = httpAuthPassword;
			return this;
		}

		public Builder setNTLMHttpAuthentication(final String httpAuthUsername, final String httpAuthPassword,
				final String httpAuthHost, final String httpAuthDomain) {
			this.httpAuthMethod = NTLM_HTTP_AUTHENTICATION;
			this.httpAuthUsername = httpAuthUsername;
			this.httpAuthPassword = httpAuthPassword;
			// An empty host or domain is stored as null, so "" and null produce equal
			// configurations.
			this.httpAuthHost = StringUtils.defaultIfEmpty(httpAuthHost, null);
			this.httpAuthDomain = StringUtils.defaultIfEmpty(httpAuthDomain, null);
			return this;
		}

		public Builder setHost(final String host) {
			this.host = host;
			return this;
		}

		public HttpClientConfiguration build() {
			return new HttpClientConfiguration(this);
		}

	}

}
