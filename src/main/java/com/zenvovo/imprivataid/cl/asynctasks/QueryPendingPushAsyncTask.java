/*
 * Asks the server whether a push is waiting for a token and, if so, turns the JSON reply into
 * NotificationData for the listener. A static counter, raised in onPreExecute and lowered in
 * onPostExecute, lets callers see how many of these tasks are running. doInBackground sends a
 * PENDING_PUSH request whose body is a JWT holding the token ID. It logs the clock difference from
 * the server's Date header and maps the status code to the Boolean result.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import android.os.Bundle;

import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.imprivataid.bl.notifications.notificationData.NotificationDataFactory;
import com.zenvovo.imprivataid.cl.requests.PendingPushRequest;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.ICompletionResultListener;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryPendingPushAsyncTask extends BaseAsyncTask<Object, Void, Boolean> {
    /**
     * Changed only in onPreExecute and onPostExecute, which AsyncTask runs on the main thread.
     */
    private static int sActiveTaskCount;
    private ICompletionResultListener<NotificationData> mListener;

    public QueryPendingPushAsyncTask (ICompletionResultListener<NotificationData> listener) {
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ++QueryPendingPushAsyncTask.sActiveTaskCount;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        --QueryPendingPushAsyncTask.sActiveTaskCount;
    }

    public static int activeTasksCount() {
        return QueryPendingPushAsyncTask.sActiveTaskCount;
    }

    @Override
    protected Boolean doInBackground(Object[] pendingPushArgs) {
        String tokenId = (String) pendingPushArgs[0];

        Map<String, Object> map = new HashMap<>();
        boolean success = false;
        try {
            map.put("tokenId", tokenId);
            String jwt = CryptoManager.createJWT(map);
            ArrayList<String> credentials = new ArrayList<>();
            credentials.add(tokenId);
            Response response = tryRequest("PENDING_PUSH", credentials, jwt,
                                                PendingPushRequest.getRetries());

            printResponseTime(response);

            // 204 means nothing is pending and 200 carries push data, and both give true. Any
            // other status leaves success false.
            switch (response.getCode()) {
                case 204:
                    success = true;
                    break;
                case 200:
                    // The listener is called from here, on the background thread, before the task
                    // returns.
                    handleResponseData(response.getBody());
                    success = true;
                    break;
            }
        }
        catch (IOException e) {
            Log.x(Workflow.app, "PENDING_PUSH failed:", e);
            return false;
        }
        return success;
    }

    private void handleResponseData(String responseBody) {
        try {
            Bundle pushInfo = new Bundle();
            JSONObject jsonPushData = new JSONObject(responseBody);
            // Every key is copied into the Bundle as a string value, so NotificationDataFactory
            // sees the JSON fields under the same names, apart from the renamed category.
            for (Iterator<String> it = jsonPushData.keys(); it.hasNext(); ) {
                String key = it.next();

                String value = jsonPushData.getString(key);

                // the push category is stored under the "category" key
                String category = key.equals("pushCategory") ?
                        "category" : key;
                pushInfo.putString(category, value);
            }

            // add default category PUSH_TOKEN because this parameter
            // may not exist in the Pending Push Response.
            if (!pushInfo.keySet().contains("category")) {
                pushInfo.putString("category",
                        "PUSH_TOKEN");
            }

            String category = pushInfo.getString("category", "");
            // Only AUTH_NUMBER_MATCHING and PUSH_TOKEN reach the listener. Other categories are
            // logged and dropped, and the listener is not called for them.
            switch (category) {
                case "AUTH_NUMBER_MATCHING":
                case "PUSH_TOKEN":
                    NotificationData parsedMessage = new NotificationDataFactory().parse(pushInfo);
                    mListener.onComplete(parsedMessage);
                    break;
                default:
                    Log.w(Workflow.push, "Unknown push notification [" + category + "] has received.");
                    break;
            }
        } catch (JSONException e) {
            Log.x(Workflow.app, "PENDING_PUSH json error:", e);
        }
    }

    private void printResponseTime(Response response) {
        // Matches the RFC 1123 form of the HTTP Date header. The US locale keeps day and month
        // names in English so they parse.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                Locale.US);

        String dateHeaderFull = response.getHeaderField("Date");

        try {
            Date ctsDate = format.parse(dateHeaderFull);

            long nowTime = Calendar.getInstance().getTime().getTime();
            // A positive value means the server clock is ahead of the device. A header 2 seconds
            // later than the local time gives 2000 ms, logged as "2.000 sec".
            long diff = ctsDate.getTime() - nowTime;
            double diffInSec = diff / 1000.0;
            String diffInSecFormatted = String.format(Locale.US,  "%.3f", diffInSec);
            Log.i(Workflow.app, "CTS time diff: " + diffInSecFormatted + " sec");
        }
        catch (ParseException e) {
            Log.x(Workflow.app, "CTS full time: " + dateHeaderFull, e);
        }
    }
}
