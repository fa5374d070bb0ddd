/*
 * Sends the user's response to a data push back to the server as a DATA_PUSH_RESPONSE request. It
 * needs a stored token and at least one request-data argument. The body is a JWT of that
 * argument's request arguments, and the token's credential ID is the credential. Errors are
 * logged, and the task returns null.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.imprivataid.bl.BusinessLayerFacade;
import com.zenvovo.imprivataid.cl.requestdata.IDataPushRequestData;
import com.zenvovo.imprivataid.cl.requests.DataPushResponseRequest;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.util.ArrayList;

public class DataPushResponseAsyncTask extends BaseAsyncTask<IDataPushRequestData, Void, Void> {

    @Override
    @SafeVarargs
    protected final Void doInBackground(IDataPushRequestData... requestData) {

        // The cancel runs before any check, so the notification is removed even when the request
        // is never sent.
        BusinessLayerFacade.cancelPushNotification();

        IMPRToken imprIdToken = TokensDAO.getImprToken();

        if (imprIdToken == null) {
            Log.e(Workflow.push, "Zenvovo Token is null");
            return null;
        }

        if (requestData.length < 1) {
            Log.e(Workflow.push, "Not enough arguments");
            return null;
        }

        String jwt = CryptoManager.createJWT(requestData[0].getRequestArguments());

        try {
            ArrayList<String> credentials = new ArrayList<>();
            credentials.add(imprIdToken.getCredentialId());
            tryRequest("DATA_PUSH_RESPONSE", credentials, jwt, DataPushResponseRequest.getRetries());
        } catch (IOException e) {
            Log.x(Workflow.push, "Send DataPush request failed", e);
        }

        return super.doInBackground(requestData);
    }

}
