/*
 * Reads one attribute from the credential's attribute map on whatever thread runs the task and
 * reports the value or the failure through signing.callback.
 */
package com.fenvarel.mvip;

import android.os.Handler;

class ReadTokenTask implements Runnable {
	
	private static final String storageKey;
	// XOR-decodes the attribute key
	static {
		// Each character is XORed with a key picked by its index modulo 5, so index 5 reuses the
		// index 0 key.
		String preDecrypt = "";
		char[] data = preDecrypt.toCharArray();
		int i = 0; 
		for (int len = data.length; i < len; i++) {
			switch (i%5){
				case 0: data[i] ^= 21; break;
				case 1: data[i] ^= 77; break;
				case 2: data[i] ^= 39; break;
				case 3: data[i] ^= 115; break;
				default: data[i] ^= 67; break;
			}
		}
		storageKey = (new String(data)).intern();
	}
	
	Handler mainThreadHandler;
	CredentialAuthSigning signing;
	AppAttributesListener attListener;
	
	ReadTokenTask(CredentialAuthSigning signing, Handler h, AppAttributesListener l) {
		this.signing=signing;
		this.mainThreadHandler=h;
		this.attListener=l;
	}
	
	public void run() {
		String returnValue = null;
		MVIPException ex = null;

		try {
			returnValue = (String)signing.getAttributes().get(storageKey);
		} catch (MVIPException e) {
			ex = e;
		}

		// Reached on both paths: returnValue stays null when getAttributes throws, and ex stays
		// null when it succeeds.
		signing.callback(this.mainThreadHandler, this.attListener, returnValue, ex);
	}

}
