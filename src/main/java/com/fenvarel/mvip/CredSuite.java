package com.fenvarel.mvip;

/**
 * The credential suites a credential can be requested for; toString() is the OCRA suite that goes
 * into the request and into each security code.
 */
public enum CredSuite {
	AUTH("OCRA-1:HOTP-SHA1-6:T30S"),
	AUTH_SIGN("OCRA-1:HOTP-SHA1-6:QN06-T30S"),
	OCRA_6_6("OCRA-1:HOTP-SHA1-6:QN06");

	private final String suite;

	CredSuite(String suite) {
		this.suite = suite;
	}

	@Override
	public String toString() {
		return suite;
	}
}
