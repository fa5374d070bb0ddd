/*
 * Sends a new device public key to the server for a token, then reports the result to a listener
 * on the main thread. The constructor takes the encoded key and the listener, and the first
 * execute argument is the token ID. doInBackground wraps the key in a JWT under devicePublicKey
 * for a ROTATE_PUBLIC_KEY request, and only a 204 response counts as success.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.cl.requests.RotatePublicKeyRequest;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.ICompletionListener;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RotatePublicKeyAsynkTask extends BaseAsyncTask<String, Void, Boolean> {
    private ICompletionListener mCompleteListener;
    private final String mEncodedPKeyInfo;

    public RotatePublicKeyAsynkTask (String encodedPKeyInfo, ICompletionListener listener) {
        super();
        this.mCompleteListener = listener;
        this.mEncodedPKeyInfo = encodedPKeyInfo;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        try {
            // Without a token ID or key info no request is sent, and the task returns false.
            if ((args.length > 0) && (mEncodedPKeyInfo != null)) {
                String tokenId = args[0];

                ArrayList<String> credentials = new ArrayList<>();
                credentials.add(tokenId);

                Map<String, Object> requestArgs = new HashMap<>();
                requestArgs.put("devicePublicKey", mEncodedPKeyInfo);
                String requestBody = CryptoManager.createJWT(requestArgs);

                Response response = tryRequest("ROTATE_PUBLIC_KEY",
                        credentials, requestBody, RotatePublicKeyRequest.getRetries());
                switch (response.getCode()) {
                    case 204:
                        Log.i(Workflow.tokenMigration, "The public key was successfully updated");
                        return true;

                    // 404 gets its own message because it means the server does not know the
                    // token.
                    case 404:
                        Log.w(Workflow.tokenMigration, "The public key updating failed. The identified token does not exist");
                        return false;

                    default:
                        Log.w(Workflow.tokenMigration, "The public key updating failed with response code: " + response.getCode());
                        return false;
                }
            } else {
                Log.w(Workflow.tokenMigration, "The public key updating failed. Received invalid " +
                        "parameters or public key info is null");
            }

        } catch (Exception e) {
            // Any exception, including runtime ones from JWT creation, is logged and ends in false
            // instead of escaping the task.
            Log.x(Workflow.tokenMigration,"Update Public key Failed", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        // The null check guards the unboxing of the Boolean result.
        if (isSuccess != null && isSuccess) {
            Log.i(Workflow.tokenMigration, "RotatePublicKeyAsynkTask finished with success. " +
                    "Public key rotation succeeded.");
        } else {
            Log.e(Workflow.tokenMigration, "RotatePublicKeyAsynkTask finished with failure. " +
                    "Public key rotation failed.");
        }
        // The listener is posted to the main looper handler, so it runs after onPostExecute
        // returns and receives the same Boolean.
        TheApp.getInstance().getMainLooperHandler().post(()
                -> mCompleteListener.onComplete(isSuccess));
    }
}
