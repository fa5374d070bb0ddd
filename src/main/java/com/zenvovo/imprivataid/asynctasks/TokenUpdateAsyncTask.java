package com.zenvovo.imprivataid.asynctasks;

import java.io.IOException;
import java.net.HttpURLConnection;

import unnamed.ApiResponse;
import unnamed.AppLog;
import unnamed.HttpApi;
import unnamed.LogCategory;

/**
 * Updates a specific authentication token based on the available token id
 */
public class TokenUpdateAsyncTask extends BaseTokenAsyncTask<String, Void, Void> {

    /**
     * Updates the info on CTS
     *
     * @param voids the token id as first element
     * @return null
     */
    @Override
    protected Void doInBackground(String... voids) {

        /*
         * Grab the tokenID passed to the AsyncTask
         */
        String tokenID;
        try {
        	// With no argument, no request is sent and the task does nothing.
        	if(voids.length > 0) {
                tokenID = voids[0];

                ApiResponse response = HttpApi.updateToken(tokenID, super.getWebToken());

                // Only 204 counts as success. 404 means CTS does not know this token.
                switch (response.getStatusCode()) {
	                case HttpURLConnection.HTTP_NO_CONTENT:
	                	AppLog.info(LogCategory.app, "Device information has been successfully updated on CTS");
	                    break;
	                case HttpURLConnection.HTTP_NOT_FOUND:
		                AppLog.error(LogCategory.app, "Device information update has failed. BaseToken does not exist");
	                    break;
	                default:
		                AppLog.error(LogCategory.app, "Device information update has failed. Unknown Error");
	            }
        	}
        } catch (IOException | NullPointerException e) {
	        // Failures are only logged. The task always returns null, so callers get no result.
	        AppLog.error(LogCategory.app, "Update token failed", e);
        }
	    return null;
    }
}
