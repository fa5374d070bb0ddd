/*
 * doInBackground sends one HEALTH_CHECK request through tryRequest with HealthCheckRequest's retry
 * count of 0 and turns the result into online or offline. onPostExecute passes that status to the
 * listener.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import com.zenvovo.imprivataid.cl.requests.HealthCheckRequest;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.ICompletionResultListener;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;

/**
 * Asks the CTS whether it is up (HEALTH_CHECK) and reports it to the listener, if one is given.
 */
public class HealthCheckAsyncTask extends BaseAsyncTask<Void, Void, HealthCheckAsyncTask.Status> {

    public enum Status {
        online,
        offline
    }

    private final ICompletionResultListener<Status> mListener;

    public HealthCheckAsyncTask(ICompletionResultListener<Status> listener) {
        mListener = listener;
    }

    @Override
    protected Status doInBackground(Void... voids) {
        try {
            Response response = tryRequest("HEALTH_CHECK", null, null, HealthCheckRequest.getRetries());
            // A response that is not a success counts as offline, the same as an IOException.
            return response.isSuccess() ? Status.online : Status.offline;
        } catch (IOException e) {
            Log.x(Workflow.connectivity, "CTS health check failed", e);
            return Status.offline;
        }
    }

    @Override
    protected void onPostExecute(Status status) {
        // The listener may be null, and then the status is dropped.
        if (mListener != null) {
            mListener.onComplete(status);
        }
    }
}
