/*
 * Returns a commons-httpclient HttpClient for a given HttpClientConfiguration.
 */
package com.cyderex.rtx;

import com.cyderex.rtx.core.HttpClientConfiguration;

import org.apache.commons.httpclient.HttpClient;

public interface RTXHttpClientService {
  public HttpClient getHttpClient(HttpClientConfiguration configuration);
}
