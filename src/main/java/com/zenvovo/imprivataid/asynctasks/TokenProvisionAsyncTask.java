/*
 * Provisions a token on CTS with the signed device token from the base class, then stores the
 * returned secrets and registers the token id. Only a 201 response is parsed. The secrets arrive
 * Base64-encoded and encrypted, are decrypted with the device cipher key and saved under per-token
 * keys. The finally block wipes the cipher key and both plaintext secrets, and onPostExecute
 * reports the outcome to the listener.
 */
package com.zenvovo.imprivataid.asynctasks;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResponse;
import unnamed.AppLog;
import unnamed.HttpApi;
import unnamed.KeyManager;
import unnamed.LogCategory;
import unnamed.ResponseStatus;
import unnamed.Secret;
import unnamed.SecretStore;
import unnamed.TokenManager;

/**
 * Provisions a new token on CTS and stores its HOTP and TOTP secrets
 */
public class TokenProvisionAsyncTask extends BaseTokenAsyncTask<Void, Void, Boolean> {

    /**
     * Notified when provisioning finishes
     */
    private OnProvisionFinishListener mListener;

    /**
     * @param listener notified when provisioning finishes
     */
    public TokenProvisionAsyncTask(OnProvisionFinishListener listener) {
        // Must not be null, since onPostExecute calls it without a check.
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String tokenID;
        byte[] hotpSecret = null;
        byte[] totpSecret = null;
        byte[] cipherKey = null;

        try {
            // Token provision request
            ApiResponse response = HttpApi.provisionToken(super.getWebToken());

            // Any status other than 201 Created counts as failure, other 2xx codes included.
            if (response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
                AppLog.error(LogCategory.provision, "Symantec token provision failed with " + ResponseStatus.fromCode(response.getStatusCode()).toString());
                return false;
            }
            /*
             * Note that for successful requests only; Parse the request response.
             */
            JSONObject mainObject = new JSONObject(response.getBody());
            // The token id also forms the secret keys: "abc" is stored as "Habc" for HOTP and
            // "Tabc" for TOTP.
            tokenID = mainObject.getString("tokenId");

            cipherKey = KeyManager.getCipherKey();
            // NO_WRAP decoding expects one unbroken Base64 string; the decrypted results are
            // plaintext secrets, which the finally block wipes.
            byte[] encryptedTotpSecret = Base64.decode(mainObject.getString("encryptedTotpSecret"), Base64.NO_WRAP);
            totpSecret = KeyManager.decrypt(encryptedTotpSecret, cipherKey);
            byte[] encryptedHotpSecret = Base64.decode(mainObject.getString("encryptedHotpSecret"), Base64.NO_WRAP);
            hotpSecret = KeyManager.decrypt(encryptedHotpSecret, cipherKey);

            /*
             * Save the hotp and totp secrets into the encrypted database
             */
            SecretStore.save(new Secret("H" + tokenID, hotpSecret));
            SecretStore.save(new Secret("T" + tokenID, totpSecret));

            AppLog.info(LogCategory.provision, "Example token has been provisioned. Token id: " + tokenID);

            // The task result is what TokenManager reports for adding the token, even though the
            // secrets are already saved by this point.
            return TokenManager.getInstance().addToken(tokenID);
        } catch (IOException | NullPointerException e) {
            // NullPointerException is caught because getWebToken throws it when the public key
            // cannot be read.
            AppLog.error(LogCategory.provision, "Symantec token provision failed", e);
            return false;
        } catch (JSONException e) {
            AppLog.error(LogCategory.provision, "Symantec token provision json error", e);
            return false;
        } finally {
            KeyManager.wipe(cipherKey);
            KeyManager.wipe(hotpSecret);
            KeyManager.wipe(totpSecret);
        }
    }

    /**
     * Notifies the listener of the provisioning result.
     *
     * @param result provisioning success
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread once doInBackground returns.
        if (result) {
            mListener.onTokenProvisioned();
        } else {
            mListener.onProvisionFailed();
        }
    }

    public interface OnProvisionFinishListener {
        void onProvisionFailed();

        void onTokenProvisioned();
    }
}
