/*
 * Routes incoming push payloads, given either as a JSON string or as a Bundle, to a handler chosen
 * by their category string, and reports each handled category back to the business layer on the
 * main thread. Authorization and number-matching pushes are shown as notifications only while the
 * notification feature is active; otherwise the latest one is buffered with its arrival time.
 * activate replays that buffered push through start if it is still under a minute old, and
 * deactivate discards it. IMSY provisioning pushes save a token record and then ask the credential
 * library to create the credential, whose asynchronous result updates the stored token.
 */
package com.zenvovo.imprivataid.common.cts;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.BusinessLayerManager;
import com.zenvovo.imprivataid.bl.NotificationActionService;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.IFeatureable;
import com.zenvovo.imprivataid.bl.features.IidFeatureException;
import com.zenvovo.imprivataid.bl.notifications.MfaFatigueNotify;
import com.zenvovo.imprivataid.bl.notifications.Notify;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.cl.requestdata.FaceBiometricRequestData;
import com.zenvovo.imprivataid.cl.requestdata.MfaApproveDenyRequestData;
import com.zenvovo.imprivataid.dl.dao.TokensDAO;
import com.zenvovo.imprivataid.dl.models.IMSYToken;
import com.zenvovo.imprivataid.ui.activities.SplashActivity;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;
import com.fenvarel.mvip.CredSuite;
import com.fenvarel.mvip.CredentialFactory;
import com.fenvarel.mvip.MVIPException;
import com.fenvarel.mvip.NetworkListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central point for handling GCM messages regardless of their destination.
 * <p>
 * It is also responsible for activating the receiving of PUSH notifications according to the configured feature
 * </p>
 */
public class IidCloudMessagesManager implements IFeatureable {
    /**
     * Set only by activate and deactivate; processIMPRAuth and processMFAFatigueRequest read it to
     * choose between showing the push and buffering it.
     */
    private boolean mIsNotificationFeatureActive = false;
    /**
     * Holds at most one buffered push: a newer push that arrives while the feature is inactive
     * replaces the older one.
     */
    private Bundle mPendingAuthNotificationBundle;
    /**
     * Wall-clock milliseconds when the buffered push arrived, compared against now in activate to
     * drop stale pushes.
     */
    private long mPendingAuthNotificationTime;

    private static final String REMOTE_PUSH_CATEGORY_FIELD = "category";
    private static final String REMOTE_PUSH_ID_FIELD = "pushId";              // for bio
    private static final String REMOTE_PUSH_AUTH_ID_FIELD = "pushAuthId";     // for auth
    private static final String REMOTE_CHALLENGE_FIELD = "challenge";
    public static final String REMOTE_BODY_FIELD = "text";
    private static final String REMOTE_NOTIFICATION_EXPIRATION_TIME = "notificationExpirationTime";

    private static final String PROVISION_ID_TOKEN_KEY = "symantecProvisionId";
    private static final String ACTIVATION_CODE_TOKEN_KEY = "activationCode";
    private static final String CREDENTIAL_PREFIX_TOKEN_KEY = "credentialIdPrefix";
    private static final String VIP_SERVICE_TOKEN_KEY = "vipServiceUrl";
    private static final String AUTH_SUITE_TOKEN_KEY = "authSuite";

    /**
     * Private so that the holder class below creates the only instance.
     */
    private IidCloudMessagesManager() {
    }

    /**
     * Returns the IidCloudMessagesManager single instance.
     *
     * @return IidCloudMessagesManager single instance
     */
    public static IidCloudMessagesManager getInstance() {
        // The holder class is initialized on first access, so the instance is built on the first
        // getInstance call rather than when this class loads.
        return Singleton.sInstance;
    }

    /**
     * Rebuilds the Bundle shape that start expects from a JSON payload; pushAuthId, challenge and
     * text are required and getString throws JSONException if any is missing, while a missing
     * category defaults to PUSH_TOKEN. Example: {"pushAuthId":"a","challenge":"c","text":"t"}
     * becomes a PUSH_TOKEN Bundle and is handled by processIMPRAuth.
     */
    public void handlePendingPush(String jsonString) throws JSONException {
        JSONObject jObject = new JSONObject(jsonString);
        String pushCategory = jObject.has(REMOTE_PUSH_CATEGORY_FIELD) ? jObject.getString(REMOTE_PUSH_CATEGORY_FIELD) : "PUSH_TOKEN";
        String pushAuthId = jObject.getString(REMOTE_PUSH_AUTH_ID_FIELD);
        String challenge = jObject.getString(REMOTE_CHALLENGE_FIELD);
        String msg = jObject.getString(REMOTE_BODY_FIELD);
        Bundle extras = new Bundle();
        extras.putString(REMOTE_PUSH_CATEGORY_FIELD, pushCategory);
        extras.putString(REMOTE_PUSH_AUTH_ID_FIELD, pushAuthId);
        extras.putString(REMOTE_CHALLENGE_FIELD, challenge);
        extras.putString(REMOTE_BODY_FIELD, msg);
        start(extras);
    }

    /**
     * Launches a cloud push message according to its category (transaction, biometric, etc.).
     *
     * @param extras data from the PUSH message
     */
    public void start(Bundle extras) {
        // A null category returns before the switch, so onEnrolled is not posted for it.
        String pushCategory = extras.getString(REMOTE_PUSH_CATEGORY_FIELD);
        if (pushCategory == null) {
            Log.e(Workflow.push, "Category for push is null");
            return;
        }

        switch (pushCategory) {
            // Both face-biometric categories take the same path, which answers the request with an
            // error rather than performing it.
            case "AUTH_BIO_FACE":
                Log.i(Workflow.push, "Push for Biometric feature has been received");
                processUnsupportedBiometricFeature(extras);
                break;

            case "ENROLL_BIO_FACE":
                Log.i(Workflow.push, "Push for Biometric feature has been received");
                processUnsupportedBiometricFeature(extras);
                break;
            case "PROV_SYMANTEC":
                Log.i(Workflow.push, "Push for Symantec provision has been received");
                processIMSYProvision(extras);
                break;
            case "AUTH_NUMBER_MATCHING":
                Log.i(Workflow.push, "Push for MFA Fatigue feature has been received");
                processMFAFatigueRequest(extras);
                break;
            case "PUSH_TOKEN":
                Log.i(Workflow.push, "Push for authorization request has been received");
                processIMPRAuth(extras);
                break;
            case "ENROLL_SYMANTEC":
                Log.i(Workflow.push, "Push for Symantec enrollment has been received");
                // The provision id is written into the stored IMSY token before validation, so
                // validateIMSYToken sees the value carried by this push.
                TokenManager.getInstance().updateIMSYTokenData(PROVISION_ID_TOKEN_KEY, extras.getString(PROVISION_ID_TOKEN_KEY));
                TokenManager.getInstance().validateIMSYToken();
                break;
            default:
                // Unknown categories are only logged, yet still fall through to the onEnrolled
                // post below.
                Log.w(Workflow.push, "Unknown push notification [" + pushCategory + "] has received");
        }

        // Runs for every non-null category, whatever handler ran; a buffered push replayed by
        // activate goes through start again and posts this a second time.
        TheApp.getMainHandler().post(() -> BusinessLayerManager.getInstance().onEnrolled());
    }

    private void processIMSYProvision(Bundle extras) {

        // Called by the credential library when provisioning ends: a credential initializes the
        // stored IMSY token, otherwise the error is recorded on that token.
        NetworkListener listener = (error, credential) -> {
            if (credential != null) {
                Log.i(Workflow.provision, "Symantec token has been provisioned. Token id: " + credential.getCredentialId());
                TokenManager.getInstance().initializeIMSYToken(credential);
            } else {
                Log.e(Workflow.provision, "Symantec provision failed with error: " + error.getCode());
                TokenManager.getInstance().addErrorDetailsToIMSYToken(error);
            }
        };

        // Checking if IMSY profile has already been stored
        if (TokenManager.getInstance().isIMSYStored()) {
            // Removing the old record first leaves only the token saved below as the IMSY token.
            TokenManager.getInstance().removeIMSYToken();
        }

        Log.i(Workflow.symantecToken, "IMSY provision process has started");

        String provisionIdValue = null;
        String activationCodeValue = null;
        String credentialIdPrefixValue = null;
        String vipServiceUrlValue = null;
        // The credential suite is always CredSuite.AUTH
        CredSuite authSuiteValue = CredSuite.AUTH;

        // org.json drops a key whose put value is null, so any field missing from the push is
        // absent from the saved record rather than stored as null.
        JSONObject tokenData = new JSONObject();
        provisionIdValue = extras.getString(PROVISION_ID_TOKEN_KEY);
        activationCodeValue = extras.getString(ACTIVATION_CODE_TOKEN_KEY);
        credentialIdPrefixValue = extras.getString(CREDENTIAL_PREFIX_TOKEN_KEY);
        vipServiceUrlValue = extras.getString(VIP_SERVICE_TOKEN_KEY);
        try {
            tokenData.put(PROVISION_ID_TOKEN_KEY, provisionIdValue);
            tokenData.put(ACTIVATION_CODE_TOKEN_KEY, activationCodeValue);
            tokenData.put(CREDENTIAL_PREFIX_TOKEN_KEY, credentialIdPrefixValue);
            tokenData.put(VIP_SERVICE_TOKEN_KEY, vipServiceUrlValue);
            tokenData.put(AUTH_SUITE_TOKEN_KEY, authSuiteValue);
            // The token is saved before provisioning starts so that the listener above has a
            // record to initialize or to attach an error to.
            IMSYToken token = new IMSYToken(null, tokenData);
            TokensDAO.save(token);

            Log.i(Workflow.symantecToken, "IMSY Token saved to the DB");
        } catch (JSONException e) {
            // This failure is caught on its own, so the credential request below is still
            // attempted even when saving the record fails.
            Log.x(Workflow.symantecToken, "We could not create the JSON data from the IMSY push payload", e);
        }
        try {
            // Only the three values passed to the credential library are checked; the provision id
            // may be null here.
            if (!(activationCodeValue == null || credentialIdPrefixValue == null || vipServiceUrlValue == null)) {
                Log.i(Workflow.symantecToken, "Provisioning token from Symantec...");
                CredentialFactory.createCustomCredential(TheApp.getAppContext(), listener,
                        activationCodeValue, credentialIdPrefixValue, vipServiceUrlValue, authSuiteValue);
            } else {
                Log.e(Workflow.symantecToken, "One or more of the required values to provision IMSY came null from GCM.");
            }

        } catch (MVIPException e) {
            Log.x(Workflow.symantecToken, "IMSY Credential creation failed", e);
        }
    }

    private void processIMPRAuth(Bundle extras) {
        // The id is read from pushAuthId, not pushId, matching the field written by
        // handlePendingPush.
        String pushId = extras.getString(REMOTE_PUSH_AUTH_ID_FIELD);
        if (!mIsNotificationFeatureActive) {
            // When inactive the whole Bundle is kept with its arrival time so that activate can
            // pass it to start unchanged.
            mPendingAuthNotificationBundle = extras;
            mPendingAuthNotificationTime = new Date().getTime();
            Log.w(Workflow.push, "Feature not enabled: Skip from handling notification " + pushId);
            return;
        }
        String challenge = extras.getString(REMOTE_CHALLENGE_FIELD);
        // Falls back to the default approve text when the push carries no body or a null body.
        String msg = extras.getString(REMOTE_BODY_FIELD, TheApp.getRString(R.string.approve_message));
        Log.i(Workflow.imprToken, "Remote notification received: ID: " + pushId + ", msg: " + msg);
        //remember the current push
        TheApp.getInstance().getPushInfo().setChallenge(challenge);
        TheApp.getInstance().getPushInfo().setPushId(pushId);

        // Without a stored IMPR token there is nothing to approve with, so the user is only
        // prompted to enroll this device.
        if (TokensDAO.getImprToken() == null) {
            Notify.create()
                    .title(TheApp.getInstance().getString(R.string.app_name))
                    .msg(TheApp.getInstance().getString(R.string.enroll_this_device))
                    .cancelable(true)
                    .isAlert(false)
                    .show();
        } else {

            //build the positive button
            Intent intent = new Intent(TheApp.getAppContext(), NotificationActionService.class);
            intent.setAction("com.zenvovo.imprivataid.approve_notification");
            // Approve and deny share request code 8674 but differ by action, so Android keeps them
            // as separate PendingIntents instead of one replacing the other.
            PendingIntent positivePendingIntent = PendingIntent.getService(TheApp.getAppContext(), 8674, intent, PendingIntent.FLAG_IMMUTABLE);
            //build the negative button
            intent = new Intent(TheApp.getAppContext(), NotificationActionService.class);
            intent.setAction("com.zenvovo.imprivataid.deny_notification");
            PendingIntent negativePendingIntent = PendingIntent.getService(TheApp.getAppContext(), 8674, intent, PendingIntent.FLAG_IMMUTABLE);
            //build the main action button
            intent = new Intent(TheApp.getAppContext(), SplashActivity.class);
            // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent for the splash screen with
            // the same request code.
            PendingIntent mainActionPendingIntent = PendingIntent.getActivity(TheApp.getAppContext(), 8674, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notify notification = Notify.create()
                    .title(TheApp.getInstance().getString(R.string.app_name))
                    .msg(msg)
                    .autoremove(true)
                    .hasPositiveButton(true)
                    .txtPositive(TheApp.getInstance().getString(R.string.approve_auth))
                    .positiveIntent(positivePendingIntent)
                    .hasNegativeButton(true)
                    .txtNegative(TheApp.getInstance().getString(R.string.deny_auth))
                    .negativeIntent(negativePendingIntent)
                    .hasNeutralButton(true)
                    .txtNeutral(TheApp.getInstance().getString(R.string.close_auth))
                    .hasMainAction(true)
                    .isCustom(true)
                    .mainActionIntent(mainActionPendingIntent)
                    .cancelable(false)
                    .hasVibration(true);

            // An empty default means no expiration is set; a present value must parse as an int,
            // or parseInt throws and the notification is not shown.
            String strTime = extras.getString(REMOTE_NOTIFICATION_EXPIRATION_TIME, "");
            if (!strTime.isEmpty())
                notification.expirationTime(Integer.parseInt(strTime));

            notification.show();
        }
    }

    private void processUnsupportedBiometricFeature(Bundle extras) {
        // Biometric pushes carry their id in pushId rather than pushAuthId.
        String pushId = extras.getString(REMOTE_PUSH_ID_FIELD);
        String challenge = extras.getString(REMOTE_CHALLENGE_FIELD);

        Log.i(Workflow.push, "Biometric notification received: ID: " + pushId);
        FaceBiometricRequestData data = new FaceBiometricRequestData(pushId, challenge);

        // Facial biometrics are not supported, so the request is answered with an error
        data.mErrorCode = "UnsupportedSystem";
        // The error reply is sent before the alert is shown, so the request is answered whether or
        // not the user dismisses it.
        CommunicationLayerFacade.dataPushResponse(data);
        Notify.create()
                .title(TheApp.getInstance().getString(R.string.app_name))
                .msg(TheApp.getInstance().getString(R.string.facial_biometrics_not_supported_alert_msg))
                .hasPositiveButton(true)
                .txtPositive(TheApp.getInstance().getString(R.string.ok))
                .cancelable(false)
                .hasVibration(true)
                .show();
    }

    private void processMFAFatigueRequest(Bundle extras) {
        String pushAuthId = extras.getString(REMOTE_PUSH_AUTH_ID_FIELD);
        // Same buffering rule as processIMPRAuth: the Bundle and its arrival time wait for
        // activate.
        if (!mIsNotificationFeatureActive) {
            mPendingAuthNotificationBundle = extras;
            mPendingAuthNotificationTime = new Date().getTime();
            Log.w(Workflow.push, "Feature not enabled: Skip from handling notification " + pushAuthId);
            return;
        }

        Log.i(Workflow.push, "MFA Fatigue notification received: ID: " + pushAuthId);
        String challengeStr = extras.getString(REMOTE_CHALLENGE_FIELD);
        String body = extras.getString(REMOTE_BODY_FIELD);
        // Decoded once here and captured by both callbacks, so approve and deny send identical
        // challenge bytes, while push info keeps the original string.
        byte[] challenge = Base64.decode(challengeStr, Base64.DEFAULT);
        //remember the current push
        TheApp.getInstance().getPushInfo().setChallenge(challengeStr);
        TheApp.getInstance().getPushInfo().setPushId(pushAuthId);

        MfaFatigueNotify notification = new MfaFatigueNotify(body);
        notification.autoremove(true);
        notification.replyCallback(mfaCode -> {
            // Push info is cleared before replying so that the stored request is not answered a
            // second time from elsewhere.
            TheApp.getInstance().getPushInfo().clean();
            // The final argument marks approval; the code entered by the user travels with it in
            // mMfaCode.
            MfaApproveDenyRequestData data = new MfaApproveDenyRequestData(pushAuthId, challenge, true);
            data.mMfaCode = mfaCode;
            CommunicationLayerFacade.authenticate(data);
        });
        notification.cancelCallback(() -> {
            TheApp.getInstance().getPushInfo().clean();
            // Cancelling sends a denial for the same id and challenge, with no code attached.
            MfaApproveDenyRequestData data = new MfaApproveDenyRequestData(pushAuthId, challenge, false);
            CommunicationLayerFacade.authenticate(data);
        });
        notification.show();
    }

    @Override
    public void activate(FeatureType featureType) throws IidFeatureException {
        Log.i(Workflow.push, "Activate processing push notifications");
        // The flag is set before the replay so that start reaches the handlers instead of
        // buffering the same push again.
        mIsNotificationFeatureActive = true;

        // A pending push is handled only if it arrived less than a minute ago
        if (mPendingAuthNotificationBundle != null) {
            // Example: a push buffered at t and activated at t+45000 ms gives 45000, under 60000,
            // so it is replayed; at t+60000 it is dropped.
            if (new Date().getTime() - mPendingAuthNotificationTime < 60000L) {
                start(mPendingAuthNotificationBundle);
            }
            // Cleared whether or not it was replayed, so an expired push cannot be replayed by a
            // later activate.
            mPendingAuthNotificationBundle = null;
        }
    }

    @Override
    public void deactivate(FeatureType featureType) throws IidFeatureException {
        Log.i(Workflow.push, "Deactivate processing push notifications");
        mIsNotificationFeatureActive = false;
        // A push buffered before deactivation is discarded, so a later activate cannot replay it.
        mPendingAuthNotificationBundle = null;
    }

    private static class Singleton {
        private static IidCloudMessagesManager sInstance = new IidCloudMessagesManager();
    }
}
