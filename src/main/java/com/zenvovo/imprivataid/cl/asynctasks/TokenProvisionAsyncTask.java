/*
 * Provisions a new token in the background: it asks the server to create one, decrypts the
 * returned HOTP and TOTP secrets with an RSA key, stores both under the token id, and initializes
 * the IMPR token in TokenManager. doInBackground returns a single Boolean, and onPostExecute turns
 * it into exactly one listener callback, success or failure.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import android.util.Base64;

import com.zenvovo.appstorage.dao.KeysDAO;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.cl.requests.CreateTokenRequest;
import com.zenvovo.imprivataid.cl.responses.HttpResponseCode;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenProvisionAsyncTask extends BaseTokenAsyncTask<Void, Void, Boolean> {

    public interface OnProvisionFinishListener {
        void onTokenProvisioned();
        void onProvisionFailed();
    }

    private OnProvisionFinishListener mListener;

    /**
     * The listener is kept for onPostExecute and must not be null, because it is called without a
     * check.
     */
    public TokenProvisionAsyncTask(UUID authServiceUuid, OnProvisionFinishListener listener) {
        super(authServiceUuid);
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        // These start as null so the finally block can be reached from any exit point, including
        // the early return on a non-201 code, before either secret exists.
        byte[] totpSecret = null;
        byte[] hotpSecret = null;

        try {

            // The request has no extra arguments and sends the web token as its body. Only 201
            // counts as created, so a 200 reply is also treated as a failure.
            Response response = tryRequest("CREATE_TOKEN", null, super.getWebToken(), CreateTokenRequest.getRetries());
            if (response.getCode() != 201) {
                Log.e(Workflow.provision, "Zenvovo token provision failed with " + HttpResponseCode.fromInt(response.getCode()).toString());
                return false;
            }

            //Parse Encrypted TOTP Secret and Token Id from server response
            JSONObject responseBody = new JSONObject(response.getBody());
            String tokenId = responseBody.getString("tokenId");
            totpSecret = CryptoManager.rsaDecryptDataWithImprKey(Base64.decode(responseBody.getString("encryptedTotpSecret"), Base64.NO_WRAP));

            //Decrypt HOTP secret and save both secrets to db
            hotpSecret = CryptoManager.rsaDecryptDataWithImprKey(Base64.decode(responseBody.getString("encryptedHotpSecret"), Base64.NO_WRAP));
            // Each secret is stored with a one-letter prefix on the token id, "H" for HOTP and "T"
            // for TOTP. For token id "abc" the keys are "Habc" and "Tabc".
            KeysDAO.save(new Key("H" + tokenId, hotpSecret));

            KeysDAO.save(new Key("T" + tokenId, totpSecret));

            Log.i(Workflow.provision, "Zenvovo token has been provisioned. Token id: " + tokenId);

            // The task's result is whatever initializeIMPRToken returns, so stored keys combined
            // with a failed initialization still report failure.
            return TokenManager.getInstance().initializeIMPRToken(tokenId);
        } catch (IOException | IllegalArgumentException e) {
            Log.x(Workflow.provision, "Zenvovo token provision failed", e);
            return false;
        } catch (JSONException e) {
            Log.x(Workflow.provision, "Zenvovo token provision json error", e);
            return false;
        }
        finally {
            CryptoManager.zeroizeKey(hotpSecret);
            CryptoManager.zeroizeKey(totpSecret);
        }
    }

    @Override
    protected void onPostExecute(Boolean isIMPRProvisioned) {
        super.onPostExecute(isIMPRProvisioned);
        // The Boolean is unboxed here. Every return in doInBackground gives true or false, never
        // null.
        if (isIMPRProvisioned) {
            mListener.onTokenProvisioned();
        } else {
            mListener.onProvisionFailed();
        }
    }

}
