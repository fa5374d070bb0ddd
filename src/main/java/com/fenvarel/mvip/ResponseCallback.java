/*
 * Holds an exception and a credential object as a Runnable whose run delivers them unchanged to
 * the stored listener's onReceiveResponse.
 */
package com.fenvarel.mvip;

class ResponseCallback implements Runnable {
	
	CredentialAuthSigning signing;
	NetworkListener listener;
	MVIPException exp;
	CredentialInterface credObj;
	
	ResponseCallback(CredentialAuthSigning signing, NetworkListener l, MVIPException ex, CredentialInterface credObj) {
		this.signing=signing;
		this.listener=l;
		this.exp=ex;
		this.credObj=credObj;
	}
	
	public void run() {
		this.listener.onReceiveResponse(this.exp, this.credObj);
	}
}
