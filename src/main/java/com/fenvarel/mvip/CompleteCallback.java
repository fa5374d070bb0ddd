/*
 * Wraps one finished app-attribute result, an exception or a string, as a Runnable whose run hands
 * both unchanged to the listener's onComplete.
 */
package com.fenvarel.mvip;

class CompleteCallback implements Runnable {
	
	CredentialAuthSigning signing;
	AppAttributesListener attListener;
	MVIPException exp;
	String appName;

	CompleteCallback(CredentialAuthSigning signing, AppAttributesListener l, MVIPException ex, String app) {
		this.signing=signing;
		this.attListener=l;
		this.exp=ex;
		this.appName=app;
	}
	
	public void run() {
		this.attListener.onComplete(this.exp, this.appName);
	}

}
