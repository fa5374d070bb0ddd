/*
 * Reports a token id to the server on a background thread and tells the listener, on the main
 * thread, whether the update succeeded. Only an HTTP 204 reply counts as success. Any other
 * status, such as 404 or 500, is logged and reported as a failure.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import android.os.Handler;
import android.os.Looper;

import com.zenvovo.imprivataid.cl.requests.UpdateTokenRequest;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.ICompletionListener;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Sends the token id, passed as the first argument, to the server. The listener learns whether the
 * update succeeded.
 */
public class TokenUpdateAsyncTask extends BaseTokenAsyncTask<String, Void, Void> {

    private ICompletionListener mCompleteListener;

    public TokenUpdateAsyncTask(UUID authServiceUuid, ICompletionListener listener) {
        super(authServiceUuid);
        mCompleteListener = listener;
    }

    @Override
    protected Void doInBackground(String... strings) {
        try {
            // With no arguments, no request is sent and the listener is not called.
            if (strings.length > 0) {
                String tokenId = strings[0];
                String webToken = super.getWebToken();

                ArrayList<String> args = new ArrayList<>();
                args.add(tokenId);
                Response response = tryRequest("UPDATE_TOKEN", args, webToken, UpdateTokenRequest.getRetries());

                boolean success = true;
                // Only 204 sets success to true. For example, a 200 reply falls to the default
                // branch and reports false.
                switch (response.getCode()) {
                    case 204:
                        Log.i(Workflow.app, "Device information has been successfully updated on CTS");
                        break;
                    case 404:
                        success = false;
                        Log.e(Workflow.app, "Device information update has failed. BaseToken does not exist");
                        break;
                    default:
                        success = false;
                        Log.e(Workflow.app, "Device information update has failed. Unknown Error");
                        break;
                }

                // The lambda needs an effectively final copy because success is reassigned in the
                // switch.
                boolean finalSuccess = success;
                // doInBackground runs on a worker thread, so the result is posted to the main
                // looper and the listener runs on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> mCompleteListener.onComplete(finalSuccess));
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.x(Workflow.app, "Update token failed", e);
        }
        return null;
    }
}
