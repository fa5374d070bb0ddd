/*
 * Asks CTS whether a push is pending for a given token id, sending a JWT signed with the device
 * private key. doInBackground builds and signs the token, sends the query and logs the clock
 * offset from the response Date header. On a 200 it passes the challenge, push id and text to
 * PushManager. It returns true for 200 and 204 and false otherwise, JSON and IO errors included.
 */
package com.zenvovo.imprivataid.asynctasks;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.PrivateKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResponse;
import unnamed.AppLog;
import unnamed.HttpApi;
import unnamed.KeyManager;
import unnamed.LogCategory;
import unnamed.PushManager;

/**
 * An async task that queries the CTS for a pending push of a token
 */
public class QueryPendingPushAsyncTask extends BaseAsyncTask {

    private void parseResponse200(String json) throws JSONException {
        // All three fields are required: getString throws JSONException for a missing key before
        // PushManager is called, and doInBackground logs it and returns false.
        JSONObject mainObject = new JSONObject(json);

        String pushAuthId = mainObject.getString("pushAuthId");
        String challenge = mainObject.getString("challenge");
        String text = mainObject.getString("text");

        PushManager.getInstance().handlePendingPush(challenge, pushAuthId, text);
    }

    private void printResponseTime(ApiResponse response) {
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        String headerDate = response.getHeader("Date");

        try {
            // HTTP Date headers use English day and month names, hence the fixed US locale; a
            // value that cannot be parsed is logged in full instead of an offset.
            Date date = formatter.parse(headerDate);

            long ctsTime = date.getTime();
            long localTime = Calendar.getInstance().getTime().getTime();

            // Positive means the server clock is ahead. Example: server 10:00:05.000 and local
            // 10:00:03.500 give 1500 ms / 1000, logged as "1.500".
            double timeDif = (double)(ctsTime - localTime) / 1000;

            String timeDifStr = String.format(Locale.US, "%.3f", timeDif);

            AppLog.info(LogCategory.app, "CTS time diff: " + timeDifStr + " sec");
        } catch (ParseException e) {
            AppLog.error(LogCategory.app, "CTS full time: " + headerDate, e);
        }
    }

    /**
     * Sends the tokenID to the server to query its pending push
     *
     * @param args the tokenId we are querying for, as first element
     * @return success in communicating to CTS pending push service
     */
    @Override
    protected Boolean doInBackground(Object[] args) {
        String tokenId = (String) args[0];
        byte[] cipherKey = null;

        /*
            Create the JWT
         */
        Map<String, Object> webTokenHeader = new HashMap<String, Object>();
        Map<String, Object> webTokenClaims = new HashMap<String, Object>();

        try {
            webTokenHeader.put("typ", "JWT");
            webTokenHeader.put("alg", "RS256");
            // The only claim is the token id, the same value passed with the request.
            webTokenClaims.put("tokenId", tokenId);

            cipherKey = KeyManager.getCipherKey();
            PrivateKey privateKey = KeyManager.getPrivateKey(cipherKey);

            JwtBuilder builder = Jwts.builder();
            builder.setHeader(webTokenHeader);
            builder.setClaims(webTokenClaims);
            builder.signWith(SignatureAlgorithm.RS256, privateKey);

            /*
    		 * Send the pending push query.
    		 */
            ApiResponse response = HttpApi.queryPendingPush(tokenId, builder.compact());
            printResponseTime(response);

            // 204 means no push is pending but the query worked, so it counts as success; 404 and
            // every other status give false.
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    parseResponse200(response.getBody());
                    return true;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    return true;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return false;
                default:
                    return false;
            }
        } catch (JSONException e) {
            AppLog.error(LogCategory.app, "PENDING_PUSH json error:", e);
        } catch (IOException e) {
            AppLog.error(LogCategory.app, "PENDING_PUSH failed:", e);
        } finally {
            // wipe is reached on every exit path, including the returns inside the switch.
            KeyManager.wipe(cipherKey);
        }
        return false;
    }
}
