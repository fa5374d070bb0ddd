/*
 * Packages a transaction progress result, an exception and a JSON parameter object, as a Runnable
 * whose run passes both unchanged to the listener's onTransactionProgress.
 */
package com.fenvarel.mvip;

import org.json.JSONObject;

class ProgressCallback implements Runnable {

	CredentialAuthSigning signing;
	TransactionListener txListener;
	MVIPException exp;
	JSONObject params;
	
	ProgressCallback(CredentialAuthSigning signing, TransactionListener l, MVIPException ex, JSONObject params) {
		this.signing=signing;
		this.txListener=l;
		this.exp=ex;
		this.params = params;
	}
	
	public void run() {
		this.txListener.onTransactionProgress(this.exp, this.params);
	}
}
