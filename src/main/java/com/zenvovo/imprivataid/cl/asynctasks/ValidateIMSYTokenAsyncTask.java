/*
 * Builds a JWT describing the stored IMSY token's state and sends it to the server with the token
 * id as the request argument. The reply is stored in a field that doInBackground and onPostExecute
 * share. onPostExecute reads the status code. A 200 reply carries Base64-encoded JSON holding an
 * enterprise certificate, which is saved before the listener hears true.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import android.util.Base64;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.imprivataid.bl.ble.IidBleManager;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.cl.requests.ValidateIMSYTokenRequest;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.CertificateManager;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateIMSYTokenAsyncTask extends BaseAsyncTask<String, Void, Void> {

    public interface OnIMSYTokenSentListener {
        void onIMSYTokenSentSuccess(boolean success);
    }

    /**
     * Written on the worker thread and read in onPostExecute. It stays null if no token was
     * stored, no argument was given or an IOException occurred, and onPostExecute then does
     * nothing.
     */
    private Response response;
    private OnIMSYTokenSentListener mOnIMSYTokenSentListener;

    public ValidateIMSYTokenAsyncTask(OnIMSYTokenSentListener onIMSYTokenSentListener) {
        mOnIMSYTokenSentListener = onIMSYTokenSentListener;
    }

    @Override
    protected Void doInBackground(String... strings) {

        Map<String, Object> payload = new HashMap<>();

        try {
            // The first argument is the token id, which goes in the request args and not in the
            // JWT payload.
            if (strings.length > 0) {

                // With no stored IMSY token, nothing is sent and the listener is never called.
                IMSYToken imsyToken = TokensDAO.getImsyToken();
                if(imsyToken == null) {
                    return null;
                }

                // The provision id is sent in both branches. The other fields depend on whether
                // provisioning succeeded.
                payload.put("symantecProvisionId", TokenManager.getInstance().getIMSYTokenData("symantecProvisionId"));
                if(TokenManager.getInstance().isIMSYProvisioned()) {
                    payload.put("provisioned", true);
                    payload.put("symantecCredentialId", imsyToken.getCredentialId());
                    payload.put("symantecTotp", TokenManager.getInstance().getIMSYTotp());
                    payload.put("idOnDevice", IidBleManager.getInstance().getAuthServiceUUID().toString());
                    // The key is included with an explicit null value, so the payload always has
                    // errorDetailsDevice, even on success.
                    payload.put("errorDetailsDevice", null);
                }
                else {
                    payload.put("provisioned", false);
                    // If provisioning did not succeed, the stored "Errors" data is sent in place
                    // of the credential id, TOTP and device id.
                    payload.put("errorDetailsDevice", TokenManager.getInstance().getIMSYTokenData("Errors"));
                }

                // The payload map becomes a JWT string, and that string is the whole request body.
                String body = CryptoManager.createJWT(payload);
                String tokenId = strings[0];

                ArrayList<String> args = new ArrayList<>();
                args.add(tokenId);

                response = tryRequest("VALIDATE_IMSY_TOKEN", args, body, ValidateIMSYTokenRequest.getRetries());
            }
        } catch (IOException e) {
            Log.x(Workflow.symantecToken,"IMSY Validation request failed", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(response == null)
            return;

        // Only 204 and 200 reach the listener. 204 reports false, and 200 reports true or false
        // depending on parsing. 400 and any other code are only logged.
        switch (response.getCode()) {
            case 400:
                Log.e(Workflow.symantecToken, "Symantec provision not found. This identified symantec provision ID does not exist");
                break;
            case 204:
                Log.i(Workflow.symantecToken, "CTS has been informed that we couldn't provision the IMSY token");
                mOnIMSYTokenSentListener.onIMSYTokenSentSuccess(false);
                break;
            case 200:
                processOkResponse();
                break;
            default:
                Log.e(Workflow.symantecToken, "Device information update has failed. Unknown Error");
                break;
        }
    }

    /**
     * Expects a body with an "enterpriseInfo" string. That string is Base64 of a JSON object whose
     * "id" and "cert" fields hold the enterprise id and a Base64-encoded certificate.
     */
    private void processOkResponse() {

        try {

            JSONObject responseBody = new JSONObject(response.getBody());
            String enterpriseInfo = responseBody.getString("enterpriseInfo");

            // The decoded bytes become a String in the platform default charset before they are
            // parsed as JSON.
            JSONObject certObject = new JSONObject(new String(Base64.decode(enterpriseInfo, Base64.NO_WRAP)));
            String enterpriseId = certObject.getString("id");
            byte[] cert = Base64.decode(certObject.getString("cert"), Base64.NO_WRAP);

            //Save the enterprise certificate from the server response
            CertificateManager.saveCertificate(enterpriseId, cert);

            Log.i(Workflow.symantecToken, "The symantec OTP validation request has been successfully received");

            mOnIMSYTokenSentListener.onIMSYTokenSentSuccess(true);
        }
        catch (JSONException e) {
            Log.x(Workflow.symantecToken, "Failed to retrieve Symantec certificate", e);
            mOnIMSYTokenSentListener.onIMSYTokenSentSuccess(false);
        }
    }
}
