/*
 * Hands out Commons HttpClient instances built from an HttpClientConfiguration, with a per-host
 * connection limit read once from the manager configuration. When the limit is 0, each request
 * gets a fresh client over a SimpleHttpConnectionManager. Otherwise clients over a
 * MultiThreadedHttpConnectionManager are created lazily, one per distinct configuration key, and
 * kept in a synchronized map until dispose shuts their pools down. Building a client sets connect
 * and read timeouts, an optional HTTPS protocol restriction, a proxy taken from the standard JVM
 * proxy system properties with a non-proxy host list, and Basic or NTLM credentials.
 */
package com.cyderex.rtx.core;

import com.jivesoftware.authHelper.utils.CredentialsUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXHttpClientService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class HttpClientService extends AbstractService implements
		RTXUncollectableService, RTXHttpClientService {
	

	public static final String RTX_KEY = "_httpClient";
	/**
	 * Used on both paths: it is called directly when pooling is off, and by the LazyMap on a
	 * missing key when pooling is on.
	 */
	private Transformer transformer;
	
	private static final Log LOG = LogFactory.getLog(HttpClientService.class);
	/**
	 * A synchronized wrapper around a LazyMap, so a get on a missing key builds and stores the
	 * client while holding the map's lock, and two threads asking for the same key receive the
	 * same client.
	 */
	private Map clients;
	
	/**
	 * 0 means no pooling; it is also the value kept when the property is absent or empty.
	 */
	private int httpClientMaxConnectionsPerHost = 0;

	public HttpClientService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		// Read only here, so later changes to the configuration do not reach this service.
		String maxStr = mgr.getConfiguration().getStringProperty("httpClientMaxConnectionsPerHost");
		if (!StringUtils.isEmpty(maxStr)) {
			try {
				this.httpClientMaxConnectionsPerHost = Integer.parseInt(maxStr);
				if (this.httpClientMaxConnectionsPerHost == -1) {
					// -1 is hard coded to disable connection pooling
					this.httpClientMaxConnectionsPerHost = 0;
				} else if (this.httpClientMaxConnectionsPerHost < -1) {
					throw new NumberFormatException("Negative value not allowed");
				}
			} catch (NumberFormatException e) {
				// A non-numeric value fails inside parseInt before the assignment, so the field
				// keeps 0 and pooling stays off.
				LOG.error("Invalid property 'httpClientMaxConnectionsPerHost': " + maxStr, e);
			}
		}
		transformer = new HttpClientTransformer(httpClientMaxConnectionsPerHost);
		// HashMap is not thread-safe and LazyMap writes during get, so every access goes through
		// the synchronized wrapper.
		clients = Collections.synchronizedMap(LazyMap.decorate(new HashMap(), transformer));
	}

	@Override
	public HttpClient getHttpClient(HttpClientConfiguration config) {		
		// Unpooled clients are never stored in the map, so dispose does not reach them.
		if (this.httpClientMaxConnectionsPerHost == 0) {
			// if pooling is disabled, return a new client with its own SimpleHttpConnectionManager
			return (HttpClient) transformer.transform(config);			
		} else {
			// otherwise provide a shared client using a MultiThreadedHttpConnectionManager, created on first request
			return (HttpClient) clients.get(config);
		}
	}

	@Override
	public void dispose() {
		Set keys = clients.keySet();
		// Iterating a view of a synchronizedMap requires holding the map's own lock, so the key
		// set is walked only inside this block.
		synchronized (clients) {
			Iterator i = keys.iterator();
			while (i.hasNext()) {
				Object key = i.next();
				// The key is already present, so get returns the stored client without calling the
				// transformer. The cast holds because entries are stored only when pooling is on,
				// and that is when the transformer builds a MultiThreadedHttpConnectionManager.
				HttpClient client = (HttpClient) clients.get(key);
				((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
				// Removing through the iterator empties the map, so a later getHttpClient builds a
				// new client instead of returning one whose pool is shut down.
				i.remove();
			}
		}
	}
	
	/**
	 * Looks up the shared instance through the manager that owns the given service.
	 */
	public static HttpClientService get(RTXService service) throws RTXException {
        return get(service.getManager());
      }

      public static HttpClientService get(RTXManager rtx) throws RTXException {
        return (HttpClientService) rtx.getService(RTX_KEY, HttpClientService.class);
      }
   
	/**
	 * Builds a newly configured HttpClient on every transform call. The same limit sets both the
	 * per-host and the total connection count, so with a limit of 5 the pool holds at most 5
	 * connections across all hosts together.
	 */
	private static final class HttpClientTransformer implements Transformer {
		
		private int httpClientMaxConnectionsPerHost;
		
		public HttpClientTransformer( int httpClientMaxConnectionsPerHost ) {
			this.httpClientMaxConnectionsPerHost = httpClientMaxConnectionsPerHost;			
		}
		

		public Object transform(Object input) {
			HttpClientConfiguration config = (HttpClientConfiguration) input;
			
			HttpConnectionManager mgr = null;
			// connection pooling disabled. Just use a SimpleHttpConnectionManager
			if (this.httpClientMaxConnectionsPerHost == 0) {
				mgr = new SimpleHttpConnectionManager();
			} else {
				mgr = new MultiThreadedHttpConnectionManager();
				((MultiThreadedHttpConnectionManager) mgr).getParams().setDefaultMaxConnectionsPerHost(this.httpClientMaxConnectionsPerHost);
				((MultiThreadedHttpConnectionManager) mgr).getParams().setMaxTotalConnections(this.httpClientMaxConnectionsPerHost);
				
				// In Commons HttpClient a timeout of 0 means wait forever. The client is still
				// built; only a warning is logged.
				if (config.timeout == 0) {
					LOG.warn("HTTP client connection pool with no timeout can lead to leaked connections");
				}
			}			
			// Applied in both modes: timeout bounds connection setup and soTimeout bounds each
			// socket read.
			mgr.getParams().setConnectionTimeout(config.timeout);
			mgr.getParams().setSoTimeout(config.soTimeout);
			HttpClient client = new HttpClient(mgr);
					
			if (config.https) {
				if (!StringUtils.isBlank(config.sslProtocol)) {
					String scheme = "https";
					Protocol baseHttps = Protocol.getProtocol(scheme);
					ProtocolSocketFactory baseFactory = baseHttps
							.getSocketFactory();
					// The CustomHttpsSocketFactory constructor throws IllegalArgumentException
					// unless the factory it receives is a SecureProtocolSocketFactory, so a
					// registered https factory of another kind makes client creation fail.
					if (baseFactory instanceof CustomHttpsSocketFactory) {
						baseFactory = ((CustomHttpsSocketFactory) baseFactory).base;
					}
					ProtocolSocketFactory customFactory = new CustomHttpsSocketFactory(
							baseFactory, config.sslProtocol);

					Protocol customHttps = new Protocol(scheme, customFactory,
							baseHttps.getDefaultPort());
					// This replaces the "https" protocol for the whole JVM, not only for this
					// client. Each call wraps the factory that an earlier call wrapped, not the
					// earlier wrapper, so the most recently configured protocol wins.
					Protocol.registerProtocol(scheme, customHttps);

				}
				// Each scheme reads its own property set (https.* here, http.* below). The target
				// host from the configuration decides whether the proxy is skipped.
				setProxy(client, System.getProperty("https.proxyHost"), System
						.getProperty("https.proxyPort"), System
						.getProperty("https.nonProxyHosts"), config.host);
			} else {
				setProxy(client, System.getProperty("http.proxyHost"), System
						.getProperty("http.proxyPort"), System
						.getProperty("http.nonProxyHosts"), config.host);
			}
			// The strings must match exactly, so any other method, including null, leaves the
			// client without credentials. With AuthScope.ANY the credentials apply to any host,
			// port and realm, and preemptive mode sends Basic credentials on the first request
			// instead of waiting for a challenge.
			if ("Basic".equals(config.httpAuthMethod)) {
				client.getParams().setAuthenticationPreemptive(true);
				Credentials proxyCreds = new UsernamePasswordCredentials(
						config.httpAuthUsername, config.httpAuthPassword);
				client.getState().setCredentials(AuthScope.ANY,
						proxyCreds);
			} else if ("NTLM".equals(config.httpAuthMethod)) {
				client.getParams().setAuthenticationPreemptive(true);
				CredentialsUtils
						.setNTLMCredentials(client,
								new UsernamePasswordCredentials(
										config.httpAuthUsername,
										config.httpAuthPassword),
								config.httpAuthHost, config.httpAuthDomain);
			}
			return client;
		}

		/**
		 * Sets a proxy only when both the host and the port properties are non-blank, and a
		 * non-numeric port logs an error and leaves the connection direct. Example: proxyHost
		 * "proxy", proxyPort "8080", nonProxyHosts ".corp.local" and host "srv.corp.local" return
		 * early with no proxy. A null host skips the exemption check and uses the proxy.
		 */
		private void setProxy(HttpClient client, String proxyHost,
				String proxyPort, String nonProxyHosts, String host) {
			if (!StringUtils.isBlank(proxyHost)
					&& !StringUtils.isBlank(proxyPort)) {
				if (!StringUtils.isBlank(nonProxyHosts) && host != null) {
					if (isNonProxyHost(nonProxyHosts, host)) {
						LOG.debug("Ignoring proxy for host '" + host + "'");
						return;
					}
				}
				try {
					int portInt = Integer.parseInt(proxyPort);
					client.getHostConfiguration().setProxy(proxyHost, portInt);
					LOG.debug("Using proxy: " + proxyHost + ":" + portInt);
				} catch (NumberFormatException e) {
					LOG.error("Invalid proxy port: " + proxyPort);
				}
			}
		}
		
	}
	
	/**
	 * Entries are separated by "|" and tried as an exact name, then a leading-dot suffix, then a
	 * regex. For example, ".corp.local" matches "srv.corp.local". A leading "*" matches any
	 * prefix, so "*.corp.local" matches "srv.corp.local". Any other pattern that is not a valid
	 * regex throws and is skipped.
	 */
	private static final boolean isNonProxyHost(String nonProxyHosts, String host) {
		if (StringUtils.isBlank(nonProxyHosts)) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(nonProxyHosts, "|");
		while (st.hasMoreTokens()) {
			// Tokens are trimmed, so " localhost | .corp.local " splits into clean entries.
			String regexp = st.nextToken().trim();
			if (host.equals(regexp)) {
				return true; 
			}
			if (regexp.startsWith(".") && host.endsWith(regexp)) {
				return true; 
			}
			// A bare "*" leaves an empty suffix, and every host ends with the empty string, so it
			// matches any host.
			if (regexp.startsWith("*") && host.endsWith(regexp.substring(1))) {
				return true;
			}
			try {
				// String.matches needs the whole host to match, so the pattern "srv" does not
				// match "srv.corp.local".
				if (host.matches(regexp)) {
					return true;
				}
			} catch (Exception e) {
				continue;
			}
		}
		
		return false;
	}

	/**
	 * Wraps the JVM's HTTPS socket factory and, after each socket is created, limits the socket's
	 * enabled protocols to the one configured name, for example "TLSv1.2".
	 */
	private static class CustomHttpsSocketFactory implements
			SecureProtocolSocketFactory {

		private final String protocol;

		private final SecureProtocolSocketFactory base;

		CustomHttpsSocketFactory(ProtocolSocketFactory base, String protocol) {
			if (base == null || !(base instanceof SecureProtocolSocketFactory)) {
				throw new IllegalArgumentException();
			}
			this.base = (SecureProtocolSocketFactory) base;
			this.protocol = protocol;
		}

		private Socket updateSocketProtocol(Socket socket) {
			// Sockets that are not SSL are passed through unchanged.
			if (!(socket instanceof SSLSocket)) {
				return socket;
			}
			SSLSocket sslSocket = (SSLSocket) socket;
			// JSSE rejects a protocol name it does not support with IllegalArgumentException,
			// which then surfaces from the createSocket call.
			sslSocket.setEnabledProtocols(new String[] { protocol });
			return sslSocket;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return updateSocketProtocol(base.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port,
				InetAddress localAddress, int localPort) throws IOException {
			return updateSocketProtocol(base.createSocket(host, port,
					localAddress, localPort));
		}

		@Override
		public Socket createSocket(String host, int port,
				InetAddress localAddress, int localPort, HttpConnectionParams params )
				throws IOException {
			return updateSocketProtocol(base.createSocket(host, port,
					localAddress, localPort, params));
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			// The layered form, which opens SSL over an existing socket such as a proxy tunnel,
			// gets the same restriction.
			return updateSocketProtocol(base.createSocket(socket, host, port,
					autoClose));
		}
		
	}

}
