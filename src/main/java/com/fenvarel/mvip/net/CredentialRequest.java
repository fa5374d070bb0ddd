package com.fenvarel.mvip.net;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Asks the service for a new credential for a user:
 * &lt;CredentialRequest&gt;&lt;RequestId/&gt;&lt;User/&gt;&lt;Suite/&gt;&lt;/CredentialRequest&gt;.
 * The request's secret is a random nonce that the answer echoes. The password (activation code)
 * is not sent: the answer is encrypted under it.
 */
public class CredentialRequest {

	private final String userName;
	private final String requestSecret;
	private String credSuite;

	public CredentialRequest(String password, String userName) {
		this.userName = userName;
		byte[] nonce = new byte[16];
		new SecureRandom().nextBytes(nonce);
		requestSecret = Base64.encodeToString(nonce, Base64.NO_WRAP);
	}

	public void setCredSuite(String credSuite) {
		this.credSuite = credSuite;
	}

	/** The request's secret (Base64), which the answer echoes. */
	public String getRequestSecret() {
		return requestSecret;
	}

	public String asXML() {
		return "<CredentialRequest><RequestId>" + requestSecret + "</RequestId><User>" + escape(userName)
				+ "</User><Suite>" + escape(credSuite) + "</Suite></CredentialRequest>";
	}

	static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
