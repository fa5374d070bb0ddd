package com.fenvarel.mvip.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a TLS session only for the host that the request was addressed to.
 */
public class HostMatchVerifier implements HostnameVerifier {

	private String expectedHost;

	public void setExpectedHost(String host) {
		expectedHost = host;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return expectedHost != null && expectedHost.equalsIgnoreCase(hostname)
				&& HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
