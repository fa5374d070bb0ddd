/*
 * Sends the credential's request JSON to a push endpoint, reads the whole reply and passes one
 * JSON object from it to signing.callback. The handler and listener are only handed through to
 * callback. Any failure while building, sending or parsing becomes an MVIPException and is
 * reported through the same callback with a null status. On success ex stays null, so the trailing
 * error callback is skipped.
 */
package com.fenvarel.mvip;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import com.fenvarel.mvip.MVIPException.ErrorCodes;
import com.fenvarel.mvip.net.SecureHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

class SendRequestTask implements Runnable {

	private static final String[] labels;
	// XOR-decodes the labels
	static {
        // The five labels are built by one repeated pass that XORs each character with a key
        // picked by its index modulo 5; they serve as log text, response keys and an expected
        // value.
        String[] labelsStrings = new String[5];

        String label1 = "";
		char[] data = label1.toCharArray();
		int i = 0; 
		for (int len = data.length; i < len; i++) {
			switch (i%5){
				case 0: data[i] ^= 7; break;
				case 1: data[i] ^= 25; break;
				case 2: data[i] ^= 89; break;
				case 3: data[i] ^= 109; break;
				default: data[i] ^= 2; break;
			}
		}
        labelsStrings[0] = (new String(data)).intern();

        String label2 = "";
        data = label2.toCharArray();
        i = 0;
        for (int len = data.length; i < len; i++) {
            switch (i%5){
                case 0: data[i] ^= 7; break;
                case 1: data[i] ^= 25; break;
                case 2: data[i] ^= 89; break;
                case 3: data[i] ^= 109; break;
                default: data[i] ^= 2; break;
            }
        }
        labelsStrings[1] = (new String(data)).intern();

        String label3 = "";
        data = label3.toCharArray();
        i = 0;
        for (int len = data.length; i < len; i++) {
            switch (i%5){
                case 0: data[i] ^= 7; break;
                case 1: data[i] ^= 25; break;
                case 2: data[i] ^= 89; break;
                case 3: data[i] ^= 109; break;
                default: data[i] ^= 2; break;
            }
        }
        labelsStrings[2] = (new String(data)).intern();

        String label4 = "";
        data = label4.toCharArray();
        i = 0;
        for (int len = data.length; i < len; i++) {
            switch (i%5){
                case 0: data[i] ^= 7; break;
                case 1: data[i] ^= 25; break;
                case 2: data[i] ^= 89; break;
                case 3: data[i] ^= 109; break;
                default: data[i] ^= 2; break;
            }
        }
        labelsStrings[3] = (new String(data)).intern();

        String label5 = "";
        data = label5.toCharArray();
        i = 0;
        for (int len = data.length; i < len; i++) {
            switch (i%5){
                case 0: data[i] ^= 7; break;
                case 1: data[i] ^= 25; break;
                case 2: data[i] ^= 89; break;
                case 3: data[i] ^= 109; break;
                default: data[i] ^= 2; break;
            }
        }
        labelsStrings[4] = (new String(data)).intern();

        labels = labelsStrings;
	}

	Handler mainThreadHandler;
	CredentialAuthSigning signing;
	TransactionListener txListener;
	boolean isFingerPrintValidationNeeded;
	
	SendRequestTask(CredentialAuthSigning signing, boolean isFingerPrintValidationNeeded, Handler h, TransactionListener l) {
		this.signing=signing;
		this.isFingerPrintValidationNeeded=isFingerPrintValidationNeeded;
		this.mainThreadHandler=h;
		this.txListener=l;	
	}
	
	public void run() {
        MVIPException ex=null;

        System.out.println(labels[2]);
		try {
			JSONObject reqPdu = signing.buildRequest();
			String endPoint = null;
			// endPoint is set to PUSH_SERVER_URL when serverUrl is null or equals
			// DEFAULT_SERVER_URL; for any other serverUrl it remains null here.
			if(signing.serverUrl!=null)
				if (signing.serverUrl.equals(ServerEndpoints.DEFAULT_SERVER_URL))
					endPoint = ServerEndpoints.PUSH_SERVER_URL;
			if(signing.serverUrl==null)
				endPoint = ServerEndpoints.PUSH_SERVER_URL;
			Reader reader = (new SecureHttpClient(endPoint, reqPdu.toString(), true)).sendRequest();
			BufferedReader bf = new BufferedReader(reader);
			StringBuilder sb = new StringBuilder(); 
			String inputStr = null; 
			String responseStr = "";

			// readLine strips line terminators, so lines are joined with nothing between them;
			// responseStr is still empty, so only inputStr is appended.
			while ((inputStr = bf.readLine()) != null)
				sb.append(responseStr + inputStr); 
			responseStr = sb.toString(); // App will now have complete PDU

			// A reply that is not a JSON object throws JSONException, reported as
			// E_PUSH_REQUEST_JSON_FAILURE.
			JSONObject pullResponse = new JSONObject(responseStr);
			
			//request responded with error
			if(!pullResponse.getString(labels[1]).equals(labels[3])) {
				// Reached when the labels[1] field differs from labels[3]; a missing field makes
				// getString throw JSONException instead.
				throw new MVIPException(ErrorCodes.E_PUSH_MSGRETRIEVAL_FAILURE);
			}

			// getJSONObject throws JSONException when the labels[4] member is absent or not an
			// object.
			JSONObject status = pullResponse.getJSONObject(labels[4]);
			
			// Success path: the status goes out with a null exception.
			signing.callback(mainThreadHandler,txListener,status, null);
				
		} catch (IOException ioe) {
			ex = new MVIPException(ErrorCodes.E_NET_IO);
		} catch (MVIPException e) {
			ex = e;
		} catch (JSONException e) {
			ex = new MVIPException(ErrorCodes.E_PUSH_REQUEST_JSON_FAILURE);
		} catch (Exception e) {
			// Any other failure gets the same code as an unexpected response status.
			ex = new MVIPException(ErrorCodes.E_PUSH_MSGRETRIEVAL_FAILURE);
		}
		
		// Printed on both paths, after the success callback or before the error callback.
		System.out.println(labels[0]); 
		if (ex!=null)
			signing.callback(mainThreadHandler,txListener,null, ex);
	}

}
