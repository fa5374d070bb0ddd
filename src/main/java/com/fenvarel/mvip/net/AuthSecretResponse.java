package com.fenvarel.mvip.net;

import android.util.Base64;

import com.fenvarel.mvip.MVIPException;
import com.fenvarel.mvip.MVIPException.ErrorCodes;

import org.w3c.dom.Element;

/**
 * The answer for an authentication credential: besides the shared secret, the IV of its payload
 * and, when present, the payload's HMAC (&lt;IV/&gt;, &lt;Digest/&gt;).
 */
public class AuthSecretResponse extends SigningSecretResponse {

	private byte[] iv;
	private byte[] cipherDigest;

	public AuthSecretResponse(String requestSecret, String activationCode) {
		super(requestSecret, activationCode);
	}

	@Override
	void populateExtras(Element root) throws MVIPException {
		try {
			iv = Base64.decode(text(root, "IV"), Base64.DEFAULT);
			String digest = text(root, "Digest");
			cipherDigest = digest == null ? null : Base64.decode(digest, Base64.DEFAULT);
		} catch (RuntimeException e) {
			throw new MVIPException(ErrorCodes.E_NET_NO_RSP_DATA);
		}
	}

	public byte[] getIV() {
		return iv;
	}

	public boolean hasDigest() {
		return cipherDigest != null;
	}

	public byte[] getCipherDigest() {
		return cipherDigest;
	}
}
