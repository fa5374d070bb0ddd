/*
 * Builds a signed RS256 JWT reporting whether OTP provisioning succeeded on the device, posts it
 * through CtsClient and turns the reply into a result for the listener. doInBackground assembles
 * the header and claims, signs them with the key from KeyStoreHelper and keeps the CtsResponse in
 * a field. onPostExecute then reads that field, stores the returned enterprise certificate on a
 * 200 and calls the listener. The listener is reached only on 200 and 204 replies, so other
 * outcomes leave the caller without a callback.
 */
package com.zenvovo.imprivataid.asynctasks;

import android.util.Base64;

import com.zenvovo.imprivataid.MyApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.CtsClient;
import unnamed.CtsResponse;
import unnamed.EnterpriseCertificates;
import unnamed.KeyStoreHelper;
import unnamed.LogCategory;
import unnamed.OtpManager;
import unnamed.PendingRequests;
import unnamed.SigningAlgorithm;
import unnamed.SymantecRequest;
import unnamed.TokenBuilder;
import unnamed.TokenBuilders;

public class ValidateIMSYTokenAsyncTask extends BaseAsyncTask {

    /**
     * Told whether the IMSY token validation succeeded.
     */
    public interface OnIMSYTokenSentListener {

        void onIMSYTokenSentSuccess(boolean success);
    }

    private OnIMSYTokenSentListener mOnIMSYTokenSentListener;
    /**
     * Written by doInBackground and read by onPostExecute; it stays null when no request was
     * pending or the post threw IOException, and then onPostExecute does nothing.
     */
    private CtsResponse response;

    /**
     * Token sent callback.
     * @param listener The listener
     */
    public ValidateIMSYTokenAsyncTask(final OnIMSYTokenSentListener listener) {
        super();
        mOnIMSYTokenSentListener = listener;
    }

    @Override
    protected Void doInBackground(final String... params) {

        final Map<String, Object> myHeaders = new HashMap<String, Object>();
        final Map<String, Object> claims = new HashMap<String, Object>();

        try {
            // params[0] is passed as the first argument of postWithResponse; with no parameters
            // nothing is sent.
            if (params.length > 0) {
                String token = params[0];
                myHeaders.put("typ", "JWT");
                myHeaders.put("alg", "RS256");

                byte[] privateKey = KeyStoreHelper.getDecryptedPrivateKey();
                PrivateKey privateKeyRef = KeyStoreHelper.toPrivateKey(privateKey);
                // The raw key bytes are passed to wipe as soon as the PrivateKey object has been
                // built from them.
                KeyStoreHelper.wipe(privateKey);
                SymantecRequest otpRequest = PendingRequests.getSymantecRequest();
                // Without a pending request no token is built or posted.
                if (otpRequest != null) {
                    claims.put("symantecProvisionId", OtpManager.getInstance().getValue("symantecProvisionId"));
                    boolean success = OtpManager.getInstance().isProvisioned();
                    if (success) {
                        claims.put("provisioned", true);
                        claims.put("symantecCredentialId", otpRequest.getCredentialId());
                        claims.put("symantecTotp", OtpManager.getInstance().getTotp());
                        claims.put("idOnDevice", MyApplication.getInstance().getAuthServiceUuid().toString());
                        // On success errorDetailsDevice is still put, with a null value, so that
                        // claim key appears in both branches.
                        claims.put("errorDetailsDevice", null);
                    } else {
                        claims.put("provisioned", false);
                        claims.put("errorDetailsDevice", OtpManager.getInstance().getValue("Errors"));
                    }
                    TokenBuilder builder = TokenBuilders.create();
                    builder.setHeader(myHeaders);
                    builder.setClaims(claims);
                    // Signs with the same RS256 algorithm named in the alg header.
                    builder.sign(SigningAlgorithm.RS256, privateKeyRef);
                    response = CtsClient.postWithResponse(token, builder.build());
                }
            }

        } catch (IOException e) {
            // Only IOException is caught here; response then keeps its previous value, which is
            // null for a fresh task.
            AppLog.error(LogCategory.symantecToken, "IMSY Validation request failed", e);
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        if (response != null) {
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        String enterpriseInfo = jsonObject.getString("enterpriseInfo");
                        // enterpriseInfo is a Base64 string wrapping another JSON object whose id
                        // and cert fields are read; cert is Base64 again and is stored as decoded
                        // bytes.
                        JSONObject decodedEnterpriseInfo = new JSONObject(new String(Base64.decode(enterpriseInfo, Base64.NO_WRAP)));
                        EnterpriseCertificates.store(decodedEnterpriseInfo.getString("id"),
                                Base64.decode(decodedEnterpriseInfo.getString("cert"), Base64.NO_WRAP));
                        AppLog.info(LogCategory.symantecToken, "The symantec OTP validation request has been successfully received");

                        mOnIMSYTokenSentListener.onIMSYTokenSentSuccess(true);

                    } catch (JSONException e) {
                        AppLog.error(LogCategory.symantecToken, "Failed to retrieve Symantec certificate", e);
                        // A malformed body reports failure to the listener even though the server
                        // answered 200.
                        mOnIMSYTokenSentListener.onIMSYTokenSentSuccess(false);
                    }
                    break;

                case HttpURLConnection.HTTP_NO_CONTENT:
                    // As the log states, 204 is taken to mean the server recorded the failed
                    // provisioning, so the listener gets false.
                    AppLog.info(LogCategory.symantecToken, "CTS has been informed that we couldn't provision the IMSY token");
                    mOnIMSYTokenSentListener.onIMSYTokenSentSuccess(false);
                    break;

                case HttpURLConnection.HTTP_BAD_REQUEST:
                    // 400 and any other status are only logged; the listener is not called.
                    AppLog.error(LogCategory.symantecToken, "Symantec provision not found. "
                            +"This identified symantec provision ID does not exist");
                    break;

                default:
                    AppLog.error(LogCategory.symantecToken, "Device information update has failed. Unknown Error");
                    break;

            }
        }
    }
}
