package com.fenvarel.mvip;

import android.content.Context;
import android.os.Handler;

import com.fenvarel.mvip.MVIPException.ErrorCodes;
import com.fenvarel.mvip.net.GetServerTimePDU;
import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;
import com.fenvarel.mvip.net.SecureHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * An authentication credential that also answers push transactions from its service: it keeps the
 * service's URL, its clock offset to the service and the token of the app it is bound to, and
 * hands the results of its tasks to their listeners.
 */
public class CredentialAuthSigning extends Credential {

	static final String TYPE = "AUTH_SIGNING";

	private final Context context;

	final String serverUrl;

	/** The device's clock less the service's, in seconds (SyncTimeTask sets it). */
	long timeOffset;

	private String appToken;

	public CredentialAuthSigning(Context context, GetSharedSecretResponseInterface response, String serverUrl) {
		super(context, response, serverUrl);
		this.context = context;
		this.serverUrl = serverUrl;
	}

	@Override
	public String getCredentialType() {
		return TYPE;
	}

	/** The device's UTC time in seconds. */
	static long getSyncTime() {
		return System.currentTimeMillis() / 1000L;
	}

	/** The service's UTC time in seconds. */
	long getServerTime(String url) throws MVIPException {
		try {
			GetServerTimePDU pdu = new GetServerTimePDU();
			pdu.populateFrom(new SecureHttpClient(url, pdu.asXML(), false).sendRequest());
			return pdu.getServerTimeInMillis() / 1000L;
		} catch (IOException e) {
			throw new MVIPException(ErrorCodes.E_NET_IO);
		}
	}

	/** The attributes the credential is bound with: its id, its service and the app's token. */
	Map<String, Object> getAttributes() throws MVIPException {
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("credentialId", getCredentialId());
		attributes.put("serverUrl", serverUrl);
		if (appToken != null) {
			attributes.put("token", appToken);
		}
		return attributes;
	}

	boolean setToken(String token) throws MVIPException {
		if (token == null || token.isEmpty()) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
		}
		appToken = token;
		return true;
	}

	/** The pull request for the credential's pending transaction, proved by a current code. */
	JSONObject buildRequest() throws MVIPException {
		try {
			return new JSONObject()
					.put("credentialId", getCredentialId())
					.put("securityCode", getSecurityCode(context))
					.put("time", getSyncTime() - timeOffset);
		} catch (JSONException e) {
			throw new MVIPException(ErrorCodes.E_PUSH_REQUEST_JSON_FAILURE);
		}
	}

	void callback(Handler handler, AppAttributesListener listener, String app, MVIPException ex) {
		post(handler, new CompleteCallback(this, listener, ex, app));
	}

	void callback(Handler handler, NetworkListener listener, CredentialInterface credential, MVIPException ex) {
		post(handler, new ResponseCallback(this, listener, ex, credential));
	}

	void callback(Handler handler, TransactionListener listener, JSONObject params, MVIPException ex) {
		post(handler, new ProgressCallback(this, listener, ex, params));
	}

	/** On the handler's thread, or on this one when there is no handler. */
	private static void post(Handler handler, Runnable callback) {
		if (handler != null) {
			handler.post(callback);
		} else {
			callback.run();
		}
	}
}
