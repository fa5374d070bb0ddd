package com.zenvovo.imprivataid.cl.asynctasks;

import android.os.AsyncTask;

import com.zenvovo.imprivataid.cl.RequestFactory;
import com.zenvovo.imprivataid.cl.requests.Request;
import com.zenvovo.imprivataid.cl.responses.HttpResponseCode;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.exception.ZenvovoNetworkException;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Shared retry logic for the network tasks. Subclasses call tryRequest from doInBackground on the
 * worker thread.
 */
public abstract class BaseAsyncTask<T, P, R> extends AsyncTask<T, P, R> {

    /**
     *
     * @param type - request type
     * @param credentials - credentials for the specific request
     * @param requestBody - request body
     * @param retryCount - retry count
     * @return Response object
     * @throws IOException - soft exceptions and exceptions thrown after retry count is exhausted
     */
    protected Response tryRequest(String type, ArrayList<String> credentials, String requestBody, int retryCount) throws IOException {
        // retryCount is the number of retries left. A start of 2 allows up to three executions (2,
        // 1, 0) before this branch throws. Each retry recurses once, so the stack depth equals the
        // start value.
        if (retryCount < 0) {
            Log.e(Workflow.network, "Zenvovo request has failed");
            throw new ZenvovoNetworkException("Zenvovo network exception");
        }

        Request request = RequestFactory.getInstance(type, credentials);

        if (request == null) {
            throw new ZenvovoNetworkException("Request created is null. Check request type.");
        }

        request.setBody(requestBody);

        try {
            // Execute request
            Response response = request.execute();

            // Only 5xx responses are retried. Any other code, 4xx included, is returned for the
            // caller to judge.
            if (response.getCode() >= 500) {
                Log.w(Workflow.network, request.getDescription() + " " + HttpResponseCode.fromInt(response.getCode()).toString() + "( " + retryCount + " attempts left)");
                // server error: retry with one attempt less
                return tryRequest(type, credentials, requestBody, retryCount - 1);
            }
            return response;
        } catch (SocketTimeoutException e) {
            Log.x(Workflow.network, request.getDescription() + " timed out ( " + retryCount + " attempts left)", e);
            // timeout: retry with one attempt less
            return tryRequest(type, credentials, requestBody, retryCount - 1);

        } catch (IOException e) {
            // Other I/O errors are not retried and propagate at once.
            Log.x(Workflow.network, "Zenvovo request has failed", e);
            throw e;
        }
    }

    /**
     * No errors are returning from this AysncTask.
     * @param ts the input parameters.
     * @return null.
     */
    @Override
    protected R doInBackground(T... ts) {
        return null;
    }
}
