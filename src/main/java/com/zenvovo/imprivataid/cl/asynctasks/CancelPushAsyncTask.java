/*
 * Asks the server to cancel a pending push for the token ID given as the first argument, using a
 * CANCEL_PUSH request with no body. The outcome is only logged: every path, including failed
 * responses and I/O errors, returns true.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import com.zenvovo.imprivataid.cl.requests.CancelPushRequest;
import com.zenvovo.imprivataid.cl.responses.HttpResponseCode;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.util.ArrayList;

public class CancelPushAsyncTask extends BaseAsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... objects) {
        // The first argument must be a String token ID; any other type fails this cast.
        String tokenId = (String) objects[0];

        try{
            ArrayList<String> credentials = new ArrayList<>();
            credentials.add(tokenId);
            Response response = tryRequest("CANCEL_PUSH", credentials, null,
                    CancelPushRequest.getRetries());

            if (response.isSuccess()) {
                Log.d(Workflow.network, "Successfully cancelled push");
                return true;

            } else {
                // A failure logs the status name together with the server's body.
                String responseAsText = HttpResponseCode.fromInt(response.getCode()).toString();
                String failureMessage = "Failed to cancel push " + responseAsText + ", " + response.getBody();
                Log.e(Workflow.app, failureMessage);
                return true;
            }

        }catch (IOException e){
            Log.x(Workflow.app, "Error occurred during push cancellation", e);
        }

        return true;
    }
}
