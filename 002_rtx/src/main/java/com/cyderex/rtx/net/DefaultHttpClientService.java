package com.cyderex.rtx.net;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.core.AbstractService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.dom4j.Element;

/**
 * This class implements the DefaultHttpClientService. If no maximum number of
 * connections per host is configured, it creates a new HttpClient for each
 * request. Otherwise it creates a specific HttpClient for each requested
 * HttpClientConfiguration and keeps the configuration-specific instance.
 */
public class DefaultHttpClientService extends AbstractService implements
		UncollectableService, HttpClientService {

	/**
	 * Unique key for the RTX manager.
	 */
	public static final String RTX_KEY = "_httpClient";

	private HttpClientFactory clientFactory;

	private static final Log LOG = LogFactory.getLog(DefaultHttpClientService.class);

	private Map<HttpClientConfiguration, CloseableHttpClient> clients;

	/**
	 * Maximum number of connections per host, read from the configuration.
	 * 0 means that no client is kept and a new one is created for each request.
	 */
	private int httpClientMaxConnectionsPerHost = 0;

	private final String userAgent;

	public DefaultHttpClientService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		{
			// -1 is accepted as an alias for 0, meaning no caching. Values below -1 and
			// non-numeric text are logged and also become 0. Example: "-5" is logged as an error
			// and gives 0.
			final String maxStr = rtx.getConfiguration().getStringProperty(
					"httpClientMaxConnectionsPerHost");
			if (!StringUtils.isEmpty(maxStr)) {
				try {
					httpClientMaxConnectionsPerHost = Integer.parseInt(maxStr);
					if (httpClientMaxConnectionsPerHost == -1) {
						httpClientMaxConnectionsPerHost = 0;
					} else if (httpClientMaxConnectionsPerHost < -1) {
						throw new NumberFormatException(
								"Negative value not allowed");
					}
				} catch (NumberFormatException nfe) {
					httpClientMaxConnectionsPerHost = 0;
					LOG.error("Invalid property 'httpClientMaxConnectionsPerHost': " + maxStr, nfe);
				}
			}
		}
		final String wrVersion = rtx.getModelService().getCydeRexVersion();
		// The result is "CydeRex/" followed by the model's version, or just "CydeRex" when the
		// version is blank.
		userAgent = "CydeRex"
				+ (StringUtils.isBlank(wrVersion) ? "" : '/' + wrVersion);
		clientFactory = new HttpClientFactory(httpClientMaxConnectionsPerHost,
				userAgent);

		// LazyMap builds a client on the first get for a configuration. The synchronized wrapper
		// makes equal configurations share one client even across threads. Because a Transformer
		// cannot throw checked exceptions, an RTXException escapes from the caching path wrapped
		// in a RuntimeException.
		clients = Collections
				.synchronizedMap(LazyMap.decorate(new HashMap<HttpClientConfiguration, CloseableHttpClient>(),
						new Transformer() {

							public Object transform(Object input) {
								try {
									return clientFactory.newHttpClient((HttpClientConfiguration) input);
								} catch (RTXException e) {
									throw new RuntimeException(e);
								}
							}
						}));

	}

	/**
	 * Retrieve a HttpClient with given configuration.
	 * 
	 * @param config
	 *            The HttpClient configuration
	 * @return The HttpClient instance
	 * @throws RTXException
	 *             if the HttpClient cannot be created.
	 */
	@Override
	public CloseableHttpClient getHttpClient(HttpClientConfiguration config) throws RTXException {
		// With 0, every call returns a new client that the caller owns and must close. Cached
		// clients belong to this service and are closed in dispose.
		if (httpClientMaxConnectionsPerHost == 0) {
			return clientFactory.newHttpClient(config);
		}
		return clients.get(config);
	}

	/**
	 * Disposes all internal created HttpClient instances.
	 */
	@Override
	public void dispose() {
		Set<HttpClientConfiguration> s = clients.keySet();
		// Iterating a synchronized map's view requires holding the map's lock. Removing through
		// the iterator empties the cache, so a later get builds a fresh client.
		synchronized (clients) {
			for (Iterator<HttpClientConfiguration> i = s.iterator(); i.hasNext();) {
				HttpClientConfiguration key = i.next();
				HttpClient client = clients.get(key);
				if (client instanceof CloseableHttpClient) {
					try {
						((CloseableHttpClient) client).close();
					} catch (IOException ex) {
						// Do nothing
					}
				}
				i.remove();
			}
		}

	}

	public static DefaultHttpClientService get(Service service) throws RTXException {
		return get(service.getManager());
	}

	public static DefaultHttpClientService get(RTXManager rtx) throws RTXException {
		return (DefaultHttpClientService) rtx.getService(RTX_KEY, DefaultHttpClientService.class);
	}
}
