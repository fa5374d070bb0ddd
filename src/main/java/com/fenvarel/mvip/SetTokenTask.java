/*
 * Runs setToken for the given app name and reports the outcome through signing.callback; the
 * string passed back is always null.
 */
package com.fenvarel.mvip;

import android.os.Handler;

import com.fenvarel.mvip.MVIPException.ErrorCodes;

class SetTokenTask implements Runnable {

	Handler mainThreadHandler;
	CredentialAuthSigning signing;
	AppAttributesListener attListener;
	String appName;
	
	SetTokenTask(CredentialAuthSigning signing, String appName, Handler h, AppAttributesListener l) {
		this.signing=signing;
		this.appName=appName;
		this.mainThreadHandler=h;
		this.attListener=l;
	}
	
	public void run() {
		String returnValue = null;
		MVIPException ex = null;

		try {
			// A false result becomes E_SETTOKEN_FAILURE, so it reaches the listener like a thrown
			// error.
			if (!signing.setToken(appName))
				throw new MVIPException(ErrorCodes.E_SETTOKEN_FAILURE);
		} catch (MVIPException e) {
			ex = e;
		}

		signing.callback(this.mainThreadHandler, this.attListener, returnValue, ex);
	}
}
