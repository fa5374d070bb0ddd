package com.fenvarel.mvip;

/**
 * The service endpoints used when the caller names none. The app always passes the URL its push
 * gives, so these are placeholders on the reserved .invalid domain, which never resolves.
 */
public final class ServerEndpoints {

	public static final String DEFAULT_SERVER_URL = "https://vip.invalid/prov";
	public static final String PUSH_SERVER_URL = "https://vip.invalid/push";

	private ServerEndpoints() {
	}
}
