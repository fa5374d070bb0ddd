package com.zenvovo.imprivataid.otpgenerator.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenvovo.imprivataid.MyApplication;

import java.io.IOException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppLog;
import unnamed.CtsClient;
import unnamed.KeyStoreHelper;
import unnamed.LogCategory;
import unnamed.OtpManager;
import unnamed.PendingRequests;
import unnamed.PushNotification;
import unnamed.SigningAlgorithm;
import unnamed.TokenBuilder;
import unnamed.TokenBuilders;

/**
 * Answers an enrollment push: cancels its notification and posts a signed token saying whether the
 * user accepted.
 */
public class ApproveEnrollmentService extends IntentService {

    public ApproveEnrollmentService() {
        // An empty name is passed to IntentService for the worker thread.
        this("");
    }

    public ApproveEnrollmentService(String name) {
        super(name);
    }

    private String buildResponseToken(String hotp, String pushAuthId, boolean approved) {
        final Map<String, Object> myHeaders = new HashMap<String, Object>();
        final Map<String, Object> claims = new HashMap<String, Object>();

        myHeaders.put("typ", "JWT");
        myHeaders.put("alg", "RS256");

        claims.put("pushAuthId", pushAuthId);
        claims.put("accepted", approved);
        claims.put("hotp", hotp);

        TokenBuilder builder = TokenBuilders.create();
        builder.setHeader(myHeaders);
        builder.setClaims(claims);

        //decrypt the private key before signing.
        byte[] decryptedPrivateKey = KeyStoreHelper.getDecryptedPrivateKey();

        PrivateKey privateKeyRef = KeyStoreHelper.toPrivateKey(decryptedPrivateKey);
        builder.sign(SigningAlgorithm.RS256, privateKeyRef);

        //wipe the decrypted key bytes.
        KeyStoreHelper.wipe(decryptedPrivateKey);

        return builder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushNotification notification = PendingRequests.getPushNotification();
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same notification id 1227 as RemoveNotificationsService, so the prompt is
        // cleared whether or not the post below succeeds.
        mNotificationManager.cancel(1227);

        // The auth id comes from the session state, not from the pending notification.
        String pushAuthId = MyApplication.getInstance().getSessionState().getPushAuthId();

        String hotp;
        boolean accepted;
        // Any action containing the accept string counts as acceptance; every other action is
        // treated as a rejection.
        if (intent.getAction().contains("com.zenvovo.imprivataid.ACCEPT_ENROLLMENT")) {
            byte[] enrollmentKey = MyApplication.getInstance().getSessionState().getEnrollmentKey();
            hotp = OtpManager.getInstance().generateHotp(enrollmentKey);
            accepted = true;
        } else {
            hotp = "123456"; //fixed value sent with a rejection
            accepted = false;
        }

        String tokenAccepted = String.format("PUSH NOTIFICATION IS  %s  BY USER",
                accepted ? "ACCEPTED" : "REJECTED");
        AppLog.info(LogCategory.push, tokenAccepted);

        try {
            // Without a pending notification there is no response URL, so nothing is sent.
            if (notification != null) {
                CtsClient.post(notification.getResponseUrl(), buildResponseToken(hotp, pushAuthId, accepted));
            } else {
                AppLog.error(LogCategory.push, "token is null handling push accepted/rejected intent");
            }
        } catch (IOException e) {
            AppLog.error(LogCategory.push, "Send HOTP request failed", e);
        }
    }

}
