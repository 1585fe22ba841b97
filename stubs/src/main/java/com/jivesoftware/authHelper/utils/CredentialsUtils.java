/*
 * Shim for the authHelper library (com.jivesoftware.authHelper.utils), which no registry serves:
 * the one call the runtime makes, handed on to commons-httpclient 3.1 NTLM credentials.
 */
package com.jivesoftware.authHelper.utils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang.StringUtils;

public final class CredentialsUtils {

	private CredentialsUtils() {
	}

	/**
	 * Gives the client NTLM credentials for any host, port and realm. A null workstation or domain
	 * goes on as "", as NTCredentials refuses null.
	 *
	 * @param host the workstation the authentication comes from
	 * @param domain the Windows domain of the user
	 */
	public static void setNTLMCredentials(HttpClient client, UsernamePasswordCredentials credentials,
			String host, String domain) {
		client.getState().setCredentials(AuthScope.ANY, new NTCredentials(credentials.getUserName(),
				credentials.getPassword(), StringUtils.defaultString(host), StringUtils.defaultString(domain)));
	}
}
