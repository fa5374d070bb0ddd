/*
 * Sends the user's accept or reject decision for a push request to the server. It logs the
 * decision, even when no token is stored. When a token is stored, it sends a SEND_HOTP request
 * with the token's credential ID as the credential and a JWT of the request arguments as the body.
 * The response is not inspected, I/O errors are only logged, and the task finishes with the base
 * class's null.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.imprivataid.cl.requestdata.ApproveDenyRequestData;
import com.zenvovo.imprivataid.cl.requests.SendHOTPRequest;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.util.ArrayList;

public class ApproveDenyAsyncTask extends BaseAsyncTask<ApproveDenyRequestData, Void, Void> {

    @Override
    protected Void doInBackground(ApproveDenyRequestData... approveDenyRequestData) {

        // get a token to do the async waiting request
        ApproveDenyRequestData requestData = approveDenyRequestData[0];

        IMPRToken imprIdToken = TokensDAO.getImprToken();

        Log.i(Workflow.push, String.format("PUSH NOTIFICATION WITH ID %s IS  %s  BY USER", requestData.getPushId(),
                requestData.getIsAccepted()?"ACCEPTED":"REJECTED"));

        try {
            if (imprIdToken != null) {
                ArrayList<String> credentials = new ArrayList<>();
                credentials.add(imprIdToken.getCredentialId());
                // tryRequest repeats the call after a 5xx status or a socket timeout, one attempt
                // less each time, so a retry count of n allows up to n+1 attempts before it gives
                // up.
                tryRequest("SEND_HOTP", credentials, CryptoManager.createJWT(requestData.getRequestArguments()),
                            SendHOTPRequest.getRetries());
            } else {
                Log.e(Workflow.push, "token is null handling push accepted/rejected intent");
            }
        } catch (IOException e) {
            Log.x(Workflow.push,"Send HOTP request failed" , e);
        }

        return super.doInBackground(approveDenyRequestData);
    }
}
