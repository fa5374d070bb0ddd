package com.fenvarel.mvip;

/**
 * This listener needs to be implemented by the object on which the MVIP
 * library invocations are performed - it is used to pass back success or
 * failure information (as a {@link CredentialInterface} & {@link MVIPException}
 * object) for asynchronous requests to the MVIP library
 * 
 */
public interface NetworkListener {
	
	/**
	 * Throws back the {@link CredentialInterface} &
	 * {@link MVIPException} object on success or failure of asynchronous operation invocation.
	 * 
	 * @param exception
	 *            null on success. Otherwise, a {@link MVIPException} object
	 *            holding exception details is passed back.
	 * @param credObj
	 *            An object implementing the {@link CredentialInterface} that is
	 *            returned by internal MVIP implementation for asynchronous
	 *            operation invocation requiring an instance of
	 *            {@link Credential} or {@link CredentialSigning}
	 *            or null otherwise.
	 */
	void onReceiveResponse(MVIPException exception, CredentialInterface credObj);

}
