package com.fenvarel.mvip;

import android.content.Context;

import org.json.JSONObject;

/**
 * This is the base credential interface. All credential types implement these
 * basic functions.
 * 
 */
public interface CredentialInterface {

	/**
	 * Generates a new security code.
	 * 
	 * @return The latest security code
	 * @throws MVIPException
	 *             An {@link MVIPException} object holding exception details.
	 */
	String getSecurityCode(Context context) throws MVIPException;

	/**
	 * Serializes this credential object into a JSON object
	 * 
	 * @return A JSON representation of this credential
	 * @throws MVIPException
	 *             An {@link MVIPException} object holding exception details.
	 */
	JSONObject toJSON(Context context) throws MVIPException;

	/**
	 * Returns the length of the security code.
	 * 
	 * @return Length of security code as an integer
	 */
	int getSecuritycodeLength();

	/**
	 * @return Credential id value
	 */
	String getCredentialId();

	/**
	 * @return Credential type information
	 */
	String getCredentialType();

	/**
	 * @return Credential version information
	 */
	String getVersion();

}
