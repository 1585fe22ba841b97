/*
 * Supplies a CloseableHttpClient built for a given HttpClientConfiguration, or fails with
 * RTXException.
 */
package com.cyderex.rtx.net;

import com.cyderex.rtx.RTXException;

import org.apache.http.impl.client.CloseableHttpClient;

public interface HttpClientService {
	
	public CloseableHttpClient getHttpClient(HttpClientConfiguration config) throws RTXException;

}
