/*
 * Builds Apache HttpClient instances from an HttpClientConfiguration plus a connection limit and
 * User-Agent fixed per factory. newHttpClient applies pool limits, timeouts, a pinned SSL
 * protocol, a proxy taken from the JVM's http or https system properties and optional BASIC or
 * NTLM credentials to one builder. setProxy and isNonProxyHost decide whether the target host
 * bypasses that proxy.
 */
package com.cyderex.rtx.net;

import com.google.common.base.Splitter;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.RTXException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

final class HttpClientFactory {

	private static final Log LOG = 
		LogFactory.getLog(HttpClientFactory.class);
	
	private int maxConnectionsPerRoute;
	private final String userAgent;
	
	HttpClientFactory(int maxConnectionsPerRoute, String userAgent) {
		this.maxConnectionsPerRoute = maxConnectionsPerRoute;
		this.userAgent = userAgent;
	}

	public CloseableHttpClient newHttpClient(HttpClientConfiguration config) throws RTXException {
		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		if (this.maxConnectionsPerRoute > 0) {
			httpClientBuilder.setMaxConnPerRoute(this.maxConnectionsPerRoute);
			// The total pool size is set to the per-route limit, so a value of 10 caps the whole
			// client at 10 connections however many hosts it reaches.
			httpClientBuilder.setMaxConnTotal(this.maxConnectionsPerRoute);
		
			// This is checked only when a pool limit is set. A connect timeout of 0 means waiting
			// indefinitely, so a pooled connection can be held forever.
			if(config.timeout == 0) {
				LOG.warn("HTTP client connection pool with no timeout can lead to leaked connections");
			}	
		}
		RequestConfig.Builder requestConfigBuilder = RequestConfig
			.custom()
			.setSocketTimeout(config.soTimeout)
			.setConnectTimeout(config.timeout);
		
		httpClientBuilder.setUserAgent(userAgent);

		if (config.https) {
			// A blank protocol leaves the builder's default SSL setup in place. Otherwise the
			// context and the socket factory are both pinned to that one protocol, with default
			// cipher suites and hostname verification.
			if (!StringUtils.isBlank(config.sslProtocol)) {
				try {
					SSLContext sslContext = SSLContexts
						.custom()
						.useProtocol(config.sslProtocol)
						.build();
					SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, 
						new String[] {config.sslProtocol}, 
						null, 
						SSLConnectionSocketFactory.getDefaultHostnameVerifier());
					httpClientBuilder.setSSLSocketFactory(sslsf);
				} catch (Throwable t) {
					throw new RTXException(String.format("Unable to configure the SSL context using the %s protocol", config.sslProtocol), t);
				}		
			}
			setProxy(
				httpClientBuilder, System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"), 
				System.getProperty("https.nonProxyHosts"), config.host);
		}
		else {
			setProxy(
				httpClientBuilder, System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"), 
				System.getProperty("http.nonProxyHosts"), config.host);
		}
		CredentialsProvider credentialsProvider = null;
		if (HttpClientConfiguration.HttpAuthMethod.BASIC == config.httpAuthMethod) {
			credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(
				AuthScope.ANY,
				new UsernamePasswordCredentials(config.httpAuthUsername, config.httpAuthPassword));
		}
		else if (HttpClientConfiguration.HttpAuthMethod.NTLM == config.httpAuthMethod) {
			credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(
				AuthScope.ANY,
				new NTCredentials(config.httpAuthUsername, config.httpAuthPassword, config.httpAuthHost, config.httpAuthDomain));
		}
		// Authentication is enabled in the request config only when credentials exist. For any
		// other auth method no provider is installed.
		if (credentialsProvider != null) {
			requestConfigBuilder.setAuthenticationEnabled(true);
			httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		}
		return httpClientBuilder
			.setDefaultRequestConfig(requestConfigBuilder.build())
			.build();
	}
	
	private static void setProxy(
		HttpClientBuilder httpClientBuilder,
		String proxyHost, String proxyPort, 
		String nonProxyHosts, String host) {
		// A proxy is set only when both the host and port properties are non-blank. A null config
		// host skips the bypass test, so the proxy is always used.
		if (!StringUtils.isBlank(proxyHost) && !StringUtils.isBlank(proxyPort)) {
			if (!StringUtils.isBlank(nonProxyHosts) && host != null && isNonProxyHost(nonProxyHosts, host)) {
				LOG.debug(new StringBuilder("Ignoring proxy for host '").append(host).append("'").toString());
			}
			else {
				try {
					// A non-numeric port such as "80a" is logged and no proxy is set, so client
					// creation does not fail.
					int portInt = Integer.parseInt(proxyPort);
					httpClientBuilder.setProxy(new HttpHost(proxyHost, portInt));
					LOG.debug(new StringBuilder("Using proxy: ").append(proxyHost).append(":").append(portInt).toString());
				} catch (NumberFormatException e) {
					LOG.error(new StringBuilder("Invalid proxy port: ").append(proxyPort).toString());
				}
			}
		}
	}

	private static final boolean isNonProxyHost(String nonProxyHosts, String host) {
		if (StringUtils.isBlank(nonProxyHosts)) {
			return false;
		}
        // Patterns are separated by '|'. Each is tried in turn as an exact name, a leading-dot
        // suffix, a leading-star suffix and finally a Java regex. For example, host "db.internal"
        // matches "*.internal" through the star rule because it ends with ".internal".
        for (String regexp : Splitter.on('|').split(nonProxyHosts)) {
            if (host.equals(regexp)) {
            	return true;
            }
            if (regexp.startsWith(".") && host.endsWith(regexp)) {
            	return true;
            }
            if (regexp.startsWith("*") && host.endsWith(regexp.substring(1))) {
            	return true;
            }
            // A pattern that is not a valid regex makes matches throw. That is swallowed, so the
            // remaining patterns are still tried.
            try {
                if (host.matches(regexp)) {
                	return true;
                }
            }
            catch (Exception e) {
            	// Ignore
            }
        }
        return false;
	}
}
