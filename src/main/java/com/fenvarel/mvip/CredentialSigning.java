package com.fenvarel.mvip;

import android.content.Context;

import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;

/**
 * A signing credential (OCRA suites with a challenge): its codes come from the same shared secret
 * and suite as an authentication credential's.
 */
public class CredentialSigning extends Credential {

	static final String TYPE = "SIGNING";

	public CredentialSigning(Context context, GetSharedSecretResponseInterface response, String serverUrl) {
		super(context, response, serverUrl);
	}

	@Override
	public String getCredentialType() {
		return TYPE;
	}
}
