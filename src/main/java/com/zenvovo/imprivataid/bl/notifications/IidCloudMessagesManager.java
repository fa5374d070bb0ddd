/*
 * Entry point for incoming push payloads. process dispatches each one by its category string to a
 * handler that shows a Notify prompt, provisions or validates the Symantec token through
 * TokenManager, or answers the server through CommunicationLayerFacade. Handling is gated by a
 * flag that activate and deactivate toggle; while inactive, only the latest payload is held for 60
 * seconds and is replayed on activation. Data that a prompt's buttons need later is pushed into
 * the shared RAM storage and referenced from intents by the returned integer id. Each payload that
 * passes the gate, whatever its category, is followed by a screen refresh posted to the main
 * thread.
 */
package com.zenvovo.imprivataid.bl.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Pair;

import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.common.notificationData.BiometricNotificationData;
import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.common.ramStorage.IRamStorage;
import com.zenvovo.common.ramStorage.RamStorage;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.BusinessLayerManager;
import com.zenvovo.imprivataid.bl.NotificationActionService;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.IFeatureable;
import com.zenvovo.imprivataid.bl.features.IidFeatureException;
import com.zenvovo.imprivataid.bl.notifications.notificationData.ApproveDenyNotificationData;
import com.zenvovo.imprivataid.bl.notifications.notificationData.SymantecNotificationData;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.cl.requestdata.ApproveDenyRequestData;
import com.zenvovo.imprivataid.cl.requestdata.IDataPushRequestData;
import com.zenvovo.imprivataid.cl.requestdata.MfaApproveDenyRequestData;
import com.zenvovo.imprivataid.common.configuration.ConfigZenvovo;
import com.zenvovo.imprivataid.ui.activities.SplashActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.fenvarel.mvip.CredSuite;
import com.fenvarel.mvip.CredentialFactory;
import com.fenvarel.mvip.CredentialInterface;
import com.fenvarel.mvip.MVIPException;
import com.fenvarel.mvip.NetworkListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IidCloudMessagesManager implements IFeatureable
{
    // singleton implementation
    public static IidCloudMessagesManager getInstance() {
        // The holder class is initialised on first access, so the instance is created lazily and,
        // by JVM class-initialisation rules, exactly once.
        return Singleton.sInstance;
    }

    public IidCloudMessagesManager() {
        this(TokenManager.getInstance(), RamStorage.getInstance());
    }

    /**
     * Package-private so that a token manager and storage can be supplied directly instead of the
     * shared instances.
     */
    IidCloudMessagesManager(TokenManager tokenManager, IRamStorage iRamStorage) {
        mTokenManager = tokenManager;
        mNotificationsStorage = iRamStorage;
    }

    private static class Singleton {
        private static IidCloudMessagesManager sInstance = new IidCloudMessagesManager();
    }

    private final TokenManager mTokenManager;
    private final IRamStorage mNotificationsStorage;
    /**
     * Payload held while the feature is inactive, paired with its expiry time in epoch
     * milliseconds; only one is kept at a time.
     */
    private Pair<NotificationData, Long> mPendingAuthNotification = null;
    private boolean mIsNotificationFeatureActive;

    public void process(final NotificationData notificationData) {

        final String notificationID = notificationData.getID();

        // Example: a push at time T while inactive is held until T+60000, and a later push
        // arriving before activation replaces it.
        if (!mIsNotificationFeatureActive) {
            final Long PENDING_AUTH_NOTIFICATION_VALIDITY_MS = 60000L;
            final Long pendingNotificationExpiryTimestamp = (new Date()).getTime() + PENDING_AUTH_NOTIFICATION_VALIDITY_MS;
            mPendingAuthNotification = new Pair<>(notificationData, pendingNotificationExpiryTimestamp);
            Log.w(Workflow.push, "Feature not enabled: Skip from handling notification " + notificationID);
            return;
        }

        // Each category is cast to the subclass its handler expects, so a payload whose class does
        // not match its category throws ClassCastException here. Unknown categories do nothing but
        // still reach the refresh below.
        switch (notificationData.getCategory()) {
            case "PROV_SYMANTEC" -> {
                Log.i(Workflow.push, "Push for Symantec provision has been received");
                processIMSYProvision((SymantecNotificationData) notificationData);
            }
            case "ENROLL_SYMANTEC" -> {
                Log.i(Workflow.push, "Push for Symantec enrollment has been received");
                processIMSYEnroll((SymantecNotificationData) notificationData);
            }
            case "PUSH_TOKEN" -> {
                Log.i(Workflow.push, "Push for authorization request has been received");
                processIMPRAuth((ApproveDenyNotificationData) notificationData);
            }
            case "AUTH_NUMBER_MATCHING" -> {
                Log.i(Workflow.push, "Push for MFA Fatigue feature has been received");
                processMFAFatigueRequest((ApproveDenyNotificationData) notificationData);
            }
            case "ENROLL_BIO_FACE", "AUTH_BIO_FACE" -> {
                Log.i(Workflow.push, "Push for Biometric feature has been received");
                processBiometricFeature((BiometricNotificationData) notificationData);
            }
            default -> { }
        }

        // The refresh runs on the main thread through the handler, even when the handler above has
        // done nothing.
        TheApp.getMainHandler().post(() -> {
            // We don't know what notification type it is... just refresh the screen
            BusinessLayerManager.getInstance().onEnrolled();
        });
    }

    private void processIMPRAuth(final ApproveDenyNotificationData notificationData) {

        String notificationID = notificationData.getID();

        String notificationText = notificationData.getText();
        if (notificationText == null) {
            notificationText = TheApp.getRString(R.string.approve_message);
        }
        Log.i(Workflow.imprToken, "Remote notification received: ID: " + notificationID + ", msg: " + notificationText);

        // Without a stored IMPR token the push cannot be answered, so a plain prompt to enrol this
        // device is shown and nothing is stored.
        if (TokensDAO.getImprToken() == null) {
            process(Notify.create()
                    .title(TheApp.getInstance().getString(R.string.app_name))
                    .msg(TheApp.getInstance().getString(R.string.enroll_this_device))
                    .cancelable(true)
                    .isAlert(false));
            return;
        }

        // NotificationActionService and SplashActivity look up this stored payload by
        // NOTIFICATION_ID when a button or the body is tapped.
        int notifID = mNotificationsStorage.push(notificationData);

        Intent intentApprove = new Intent(TheApp.getAppContext(), NotificationActionService.class);
        intentApprove.setAction("com.zenvovo.imprivataid.approve_notification");
        intentApprove.putExtra("NOTIFICATION_ID", notifID);
        // Approve, deny and main action share request code PENDING_CODE and differ only by action
        // or type. FLAG_UPDATE_CURRENT lets a newer push overwrite NOTIFICATION_ID in the intents
        // of an older one still showing.
        final PendingIntent approveIntent = PendingIntent.getService(TheApp.getAppContext(), ConfigZenvovo.PENDING_CODE, intentApprove, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentDeny = new Intent(TheApp.getAppContext(), NotificationActionService.class);
        intentDeny.setAction("com.zenvovo.imprivataid.deny_notification");
        intentDeny.putExtra("NOTIFICATION_ID", notifID);
        PendingIntent denyIntent = PendingIntent.getService(TheApp.getAppContext(), ConfigZenvovo.PENDING_CODE, intentDeny, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // No action is set on the main intent; it is told apart from the other two by targeting an
        // activity instead of the service.
        Intent intentMainAction = new Intent(TheApp.getAppContext(), SplashActivity.class);
        intentMainAction.putExtra("NOTIFICATION_ID", notifID);
        PendingIntent mainActionIntent = PendingIntent.getActivity(TheApp.getAppContext(), ConfigZenvovo.PENDING_CODE, intentMainAction, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notify notif = Notify.create()
                .title(TheApp.getInstance().getString(R.string.app_name))
                .msg(notificationText)

                .autoremove(true)

                .hasPositiveButton(true)
                .txtPositive(TheApp.getInstance().getString(R.string.approve_auth))
                .positiveIntent(approveIntent)

                .hasNegativeButton(true)
                .txtNegative(TheApp.getInstance().getString(R.string.deny_auth))
                .negativeIntent(denyIntent)

                .hasNeutralButton(true)
                .txtNeutral(TheApp.getInstance().getString(R.string.close_auth))

                .hasMainAction(true)
                .isCustom(true)
                .mainActionIntent(mainActionIntent)

                .cancelable(false)
                .hasVibration(true);

        // An expiration is applied only when the server supplied one; otherwise none is set here.
        Integer expirationTime = notificationData.getExpirationTime();
        if (expirationTime != null) {
            notif.expirationTime(expirationTime);
        }

        process(notif);

        // Check offline token synchronization since a push was received
        Log.i(Workflow.offlineTokens, "Check offline tokens synchronization to CTS after push notification processing");
        TokenManager.getInstance().checkOfflineTokenDepletion();
    }

    private void processIMSYProvision(final SymantecNotificationData notificationData) {
        // Called back by the credential factory. A non-null credential means success and
        // initialises the token; otherwise the exception's details are recorded on the token.
        NetworkListener listener = (MVIPException e, CredentialInterface credential) -> {
            if (credential != null) {
                Log.i(Workflow.provision, "Symantec token has been provisioned. Token id: " + credential.getCredentialId());
                mTokenManager.initializeIMSYToken(credential);
            } else {
                Log.e(Workflow.provision, "Symantec provision failed with error: " + e.getCode());
                mTokenManager.addErrorDetailsToIMSYToken(e);
            }
        };

        // Any previously stored Symantec token is removed before the new snapshot is saved.
        if (mTokenManager.isIMSYStored()) {
            mTokenManager.removeIMSYToken();
        }

        Log.i(Workflow.symantecToken, "IMSY provision process has started");

        try {
            JSONObject tokenSnapshot = notificationData.getTokenData();

            // The token is saved with a null first argument and the push's token data before
            // provisioning starts. A JSON failure is only logged, and provisioning still goes
            // ahead.
            TokensDAO.save(new IMSYToken(null, tokenSnapshot));

            Log.i(Workflow.symantecToken, "IMSY Token saved to the DB");
        } catch (JSONException e) {
            Log.x(Workflow.symantecToken, "We could not create the JSON data from the IMSY push payload", e);
        }

        String prefix = notificationData.getCredentialIdPrefix();
        String code = notificationData.getActivationCode();
        String url = notificationData.getVipServiceUrl();

        try {
            // All three values are required; if any is null, nothing is requested and the listener
            // never runs.
            if (code != null && prefix != null && url != null) {
                Log.i(Workflow.symantecToken, "Provisioning token from Symantec..." );
                CredSuite authSuite = notificationData.getAuthSuite();
                CredentialFactory.createCustomCredential(TheApp.getAppContext(), listener,
                        code, prefix, url, authSuite);
            } else {
                Log.e(Workflow.symantecToken, "One or more of the required values to provision IMSY came null from GCM.");
            }
        } catch (MVIPException e) {
            Log.x(Workflow.symantecToken, "IMSY Credential creation failed", e);
        }
    }

    private void processIMSYEnroll(final SymantecNotificationData notificationData) {
        // The provision id is written into the token data before validateIMSYToken runs.
        mTokenManager.updateIMSYTokenData("symantecProvisionId", notificationData.getProvisionId());
        mTokenManager.validateIMSYToken();
    }

    private void processMFAFatigueRequest(final ApproveDenyNotificationData notificationData) {
        String notificationID = notificationData.getID();
        Log.i(Workflow.push, "MFA Fatigue notification received: ID: " + notificationID);
        MfaFatigueNotify notify = new MfaFatigueNotify(notificationData, mNotificationsStorage);
        notify.autoremove(true);

        // The reply sends an approval (true) with the entered code and the push's HOTP, while
        // cancel sends a denial (false) without a code; both reuse the push ID captured above.
        notify.replyCallback(mfaCode -> {
            final MfaApproveDenyRequestData data = new MfaApproveDenyRequestData(notificationID, notificationData.getHotp(), true);
            data.mMfaCode = mfaCode;
            process(data);
        });
        notify.cancelCallback(() -> {
            final MfaApproveDenyRequestData cancelData = new MfaApproveDenyRequestData(notificationID, notificationData.getHotp(), false);
            process(cancelData);
        });
        process(notify);
    }

    private void processBiometricFeature(final BiometricNotificationData notificationData) {
        Log.i(Workflow.push, "FaceBiometric notification received with ID: " + notificationData.getID());
        process(new FaceBioNotify(notificationData, mNotificationsStorage));
    }

    /**
     * Each of the three overloads makes a single forwarding call, so the handlers above route all
     * display and network work through these methods.
     */
    void process(Notify data) {
        data.show();
    }

    void process(ApproveDenyRequestData data) {
        CommunicationLayerFacade.authenticate(data);
    }

    void process(IDataPushRequestData data) {
        CommunicationLayerFacade.dataPushResponse(data);
    }

    @Override
    public void activate(FeatureType featureType) throws IidFeatureException {
        Log.i(Workflow.push, "Activate processing push notifications");

        mIsNotificationFeatureActive = true;

        // Example: a payload held at T is replayed if activation comes before T+60000 and dropped
        // otherwise; either way the slot is cleared. Replay goes through process with the flag
        // already set, so it is handled normally.
        if (mPendingAuthNotification != null) {
            final long timestamp = (new Date()).getTime();
            if (mPendingAuthNotification.second > timestamp)
                process(mPendingAuthNotification.first);
            mPendingAuthNotification = null;

        }
    }

    @Override
    public void deactivate(FeatureType featureType) throws IidFeatureException {
        Log.i(Workflow.push, "Deactivate processing push notifications");

        mIsNotificationFeatureActive = false;
        // Deactivation also drops any held payload, so a later activation cannot replay it.
        mPendingAuthNotification = null;
    }
}
