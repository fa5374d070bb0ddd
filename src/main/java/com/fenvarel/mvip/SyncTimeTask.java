/*
 * Stores the difference between getSyncTime and the server's time as the credential's timeOffset,
 * then reports the credential or the error through signing.callback.
 */
package com.fenvarel.mvip;

import android.os.Handler;

class SyncTimeTask implements Runnable {

	Handler mainThreadHandler;
	CredentialAuthSigning signing;
	NetworkListener listener;
	
	SyncTimeTask(CredentialAuthSigning signing, Handler h, NetworkListener l) {
		this.signing=signing;
		this.mainThreadHandler=h;
		this.listener=l;	
	}
	
	public void run() {
		MVIPException ex = null; 
		try {
			 long timeSyncSeconds = CredentialAuthSigning.getSyncTime();
			 long serverSeconds = signing.getServerTime(signing.serverUrl);
			 // Example: 1000 minus 990 gives 10; if either call throws, timeOffset keeps its
			 // earlier value.
			 signing.timeOffset = timeSyncSeconds - serverSeconds;
		} catch(MVIPException e) {
			ex = e;
		}
		
	    signing.callback(mainThreadHandler,listener,signing, ex);
		
	}

}
