package com.fenvarel.mvip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvarel.mvip.MVIPException.ErrorCodes;
import com.fenvarel.mvip.net.AuthSecretResponse;
import com.fenvarel.mvip.net.CredentialRequest;
import com.fenvarel.mvip.net.GetServerTimePDU;
import com.fenvarel.mvip.net.GetSharedSecretResponseInterface;
import com.fenvarel.mvip.net.SecureHttpClient;
import com.fenvarel.mvip.net.SigningSecretResponse;
import com.fenvarel.mvip.vault.VaultCrypto;

import java.io.IOException;
import java.io.Reader;

/**
 * Factory class used to instantiate the {@link Credential} classes. This class
 * offers multiple static functions with varying levels of support. The
 * simplest, with no parameter except for the Android context and device
 * username, uses the default server URL defined in the class. At the
 * other extreme, the function with the most arguments supports a variety of
 * non-default data values so users can set up their own credential requests.
 */
public class CredentialFactory {

	static class CredentialThread extends Thread {
		
		private final Handler handler;
		private Context context;
		final String appName;
		final String userName;
		final String serverUrl;
		final CredSuite suite;
		NetworkListener listener;

		class ResponseRunnable implements Runnable {
			final MVIPException exp;
			final CredentialInterface credObj; 
			ResponseRunnable(MVIPException ex, CredentialInterface c) {
				this.exp=ex;
				this.credObj=c;
			}
			
			public void run() {
				listener.onReceiveResponse(this.exp, this.credObj);
			}
		};
		
		public CredentialThread(Context context, NetworkListener listener, Handler h, String app, String usr,
		        String url, CredSuite suite) {
			this.context = context;
			this.listener = listener;
			this.handler=h;
			this.appName = app;
			this.userName = usr;
			this.serverUrl = url;
			this.suite = suite;
		}

		private void notifyListener(CredentialInterface credObj,
		        MVIPException exception) {
			if(this.handler!=null) {
				this.handler.post(new ResponseRunnable(exception,credObj) );
			} else {
				listener.onReceiveResponse(exception, credObj);
			}
		}
		
		@Override
		public void run() {
			CredentialInterface credObj = null;
			MVIPException exception = null;

			try {
				credObj = requestCredential(this.context, this.serverUrl,
				        this.userName, this.appName, this.suite);
			} catch (MVIPException e) {
				exception = e;
			}

			notifyListener(credObj, exception);
			return;
		}
	}

	private static final String[] labels;
	// XOR-decodes the labels
	static {
        String[] labelsStrings = new String[3];

        String label1 = "";
		char[] data = label1.toCharArray();
		int i = 0; 
		for (int len = data.length; i < len; i++) {
			switch (i%5){
				case 0: data[i] ^= 9; break;
				case 1: data[i] ^= 97; break;
				case 2: data[i] ^= 104; break;
				default: data[i] ^= 74; break;
			}
		}
        labelsStrings[0] = (new String(data)).intern();

        String label2 = "";
        data = label2.toCharArray();
        i = 0;
        for (int len = data.length; i < len; i++) {
            switch (i%5){
                case 0: data[i] ^= 9; break;
                case 1: data[i] ^= 97; break;
                case 2: data[i] ^= 104; break;
                default: data[i] ^= 74; break;
            }
        }
        labelsStrings[1] = (new String(data)).intern();

        String label3 = "";
        data = label3.toCharArray();
        i = 0;
        for (int len = data.length; i < len; i++) {
            switch (i%5){
                case 0: data[i] ^= 9; break;
                case 1: data[i] ^= 97; break;
                case 2: data[i] ^= 104; break;
                default: data[i] ^= 74; break;
            }
        }
        labelsStrings[2] = (new String(data)).intern();

        labels = labelsStrings;
	}

	private static final String defaultServerUrl;
	static {
			defaultServerUrl = ServerEndpoints.DEFAULT_SERVER_URL;
	}

	/**
	 * Constructor scoped private to avoid direct initialization by user
	 */
	private CredentialFactory() {
		// hide constructor
	}

	/*
	 * Given a server, query for its current time
	 */
	private static long fetchServerTime(String serverUrl)
	        throws MVIPException {
		try {
			GetServerTimePDU pdu = new GetServerTimePDU();
			String pduString = pdu.asXML();
			Reader reader = (new SecureHttpClient(serverUrl, pduString, false))
			        .sendRequest();

			pdu.populateFrom(reader);
			return pdu.getServerTimeInMillis();
		} catch (IOException ioe) {
			throw new MVIPException(ErrorCodes.E_NET_IO);
		} catch (MVIPException e) {
			throw e;
		} catch (Exception ex) {
			throw new MVIPException(ErrorCodes.E_NET_GENERAL);
		}
	}

	private static CredentialInterface buildCredential(Context context,
	        GetSharedSecretResponseInterface response, String serverUrl,
	        CredSuite suite) throws MVIPException {
		CredentialInterface credObj = null;
		try {
			byte[] clearText = new VaultCrypto()
			        .decryptSharedSecret(response);
			response.setCipherText(clearText);
			switch (suite) {
			case AUTH:
				credObj = new Credential(context, response, serverUrl);
				break;
			case AUTH_SIGN:
				credObj = new CredentialAuthSigning(context, response, serverUrl);
				break;
			default:
				credObj = new CredentialSigning(context, response, serverUrl);
				break;
			}
		} catch (MVIPException e) {
			throw e;
		} catch (Exception e) {
			throw new MVIPException(
			        ErrorCodes.E_CRYPTO_NEW_CREDENTIAL_GENERAL);
		}

		return credObj;
	}

	private static CredentialInterface requestCredential(Context context,
	        String serverUrl, String userName, String appName, CredSuite suite)
	        throws MVIPException {
		Reader reader = null;
		CredentialInterface credObj = null;

		try {
			CredentialRequest getResponse = new CredentialRequest(appName,
			        userName);
			getResponse.setCredSuite(suite.toString());
			String messageText = getResponse.asXML();

			// Fetch the credential from backend
			reader = (new SecureHttpClient(serverUrl, messageText, false))
			        .sendRequest();

			GetSharedSecretResponseInterface resh = null;
			if (suite.toString().contains(labels[1])) {
				resh = new AuthSecretResponse(getResponse.getRequestSecret(), appName);

			} else {
				resh = new SigningSecretResponse(getResponse.getRequestSecret(),
				        appName);
			}

			resh.populateFrom(reader, suite.toString());

			// check if the credential response contains the server timestamp
			String serverTimeStamp = resh.getServerUTCTimestamp();
			long serverTime = 0;
			/*
			 * Check the response from server to see if it contains the time
			 * stamp, if not fetch the server time using the
			 * {@link CredentialFactory#fetchServerTime(String)} method
			 */
			if (serverTimeStamp == null) {
				// If response did not have timestamp get server time again and
				// proceed
				serverTime = fetchServerTime(serverUrl);
			}else
			{
				serverTime = Long.parseLong(serverTimeStamp+labels[0]);
			}
			resh.setServerTimeInMillis(serverTime);

			credObj = buildCredential(context, resh, serverUrl, suite);
		} catch (IOException ioe) {
			throw new MVIPException(ErrorCodes.E_NET_IO);
		} catch (MVIPException e) {
			throw e;
		} catch (Exception ex) {
			throw new MVIPException(ErrorCodes.E_NET_GENERAL);
		}

		return credObj;
	}

	/**
	 * The most basic version of createCredential. Allows the user to create a
	 * new credential associated with the current deivce, using the multi
	 * function auth credential.
	 * 
	 * @param appName
	 *            The application name for this credential.
	 * @param userName
	 *            The user name to be associated with this credential object.
	 *            This should be thought of as the name used to authenticate the
	 *            user.
	 */
	public static void createCredential(Context context, NetworkListener listener,
	        String appName, String userName) throws MVIPException {
		createCustomCredential(context, listener, appName, userName,
		        defaultServerUrl, CredSuite.AUTH);
	}

	/**
	 * This is another basic version of createCredential. Allows the user to
	 * create a new credential associated with the current deivce, using the
	 * authentication and signing credential.
	 * 
	 * @param appName
	 *            The application name for this credential.
	 * @param userName
	 *            The user name to be associated with this credential object.
	 *            This should be thought of as the name used to authenticate the
	 *            user.
	 */
	public static void createCredentialAuthSigning(Context context, NetworkListener listener,
	        String appName, String userName) throws MVIPException {
		createCustomCredential(context, listener, appName, userName,
		        defaultServerUrl, CredSuite.AUTH_SIGN);
	}

	/**
	 * This is another basic version of createCredential. Allows the user to
	 * create a new credential associated with the current deivce, using the
	 * signing credential.
	 * 
	 * @param appName
	 *            The application name for this credential.
	 * @param userName
	 *            The user name to be associated with this credential object.
	 *            This should be thought of as the name used to authenticate the
	 *            user.
	 */
	public static void createCredentialSigning(Context context, NetworkListener listener,
	        String appName, String userName) throws MVIPException {
		createCustomCredential(context, listener, appName, userName,
		        defaultServerUrl, CredSuite.OCRA_6_6);
	}

	/**
	 * This function id a more refined version of the general createCredential
	 * function. Allows the user to create a new credential associated with the
	 * current deivce, using data such as the server URL and the credential style
	 * that is in line with their service setup.
	 * 
	 * @param appName
	 *            The application name for this credential.
	 * @param userName
	 *            The user name to be associated with this credential object.
	 *            This should be thought of as the name used to authenticate the
	 *            user.
	 * @param serverUrl
	 *            The target server URL
	 * @param suite
	 *            The user's choice for the credential request suite
	 */
	public static void createCustomCredential(Context context, NetworkListener listener,
	        String appName, String userName, String serverUrl, CredSuite suite)
	        throws MVIPException {

		if ((userName == null) || (appName == null) || (suite == null) || (listener==null)) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);			
		}
		if (appName.isEmpty()) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
		}
		if (userName.isEmpty()) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
		}
		if (serverUrl.isEmpty()) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
		}
		if (!serverUrl.contains(labels[2])) {
			throw new MVIPException(ErrorCodes.E_GENERAL_PARAMETER_INVALID);
		}
		Handler handler=null;
		boolean ui=Thread.currentThread()== Looper.getMainLooper().getThread();
		if(ui) {
			handler =new Handler(Looper.getMainLooper());
		}
		new CredentialThread(context, listener, handler, appName, userName, serverUrl, suite).start();
	}
}
