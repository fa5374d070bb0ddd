package com.fenvarel.mvip;

/**
 * Used to pass back asynchronous app attribute requests.
 *
 */
public interface AppAttributesListener {
	
	/**
	 * Callback to pass back asynchronous app attribute request to client
	 * 
	 * @param exception
	 *            null on success. Otherwise, a {@link MVIPException} object
	 *            holding exception details is passed back.
	 * @param app
	 *            The value returned by the request, or null
	 */
	void onComplete(MVIPException exception, String app);
}
