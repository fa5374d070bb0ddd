package com.fenvarel.mvip.net;

import com.fenvarel.mvip.MVIPException;

import java.io.Reader;

/**
 * The service's answer to a CredentialRequest: the credential's id and its shared secret,
 * encrypted under a key derived (PBKDF2) from the activation code with the salt, iterations and
 * key size the answer gives.
 */
public interface GetSharedSecretResponseInterface {

	void populateFrom(Reader reader, String suite) throws MVIPException;

	/** The server's UTC time in seconds as the answer gives it; null when it gives none. */
	String getServerUTCTimestamp();

	void setServerTimeInMillis(long serverTimeInMillis);

	long getServerTimeInMillis();

	/** Replaces the cipher text by the decrypted shared secret. */
	void setCipherText(byte[] clearText);

	byte[] getCipherText();

	String getActivationCode();

	byte[] getSalt();

	int getIterationCount();

	int getPBEKeySizeInBits();

	String getCredentialId();

	String getSuite();
}
