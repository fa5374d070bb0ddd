/*
 * Builds the face-biometric push prompt and routes the user's answer. The constructor sets the
 * title, the Continue and Cancel labels, vibration and a message. When the push carries no text,
 * the message falls back to an enrolment or a verification string. The willSetupNotifications
 * override stores the push data in the shared RAM storage and builds three intents around the
 * returned id. The willSetupDialog override wires the dialog buttons to continueAction and
 * cancelAction. Continue opens or refreshes LivenessActivity, while Cancel reports a cancelled
 * response to the cloud service.
 */
package com.zenvovo.imprivataid.bl.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.zenvovo.cloud.Cloud;
import com.zenvovo.cloud.error.FaceBioError;
import com.zenvovo.common.notificationData.BiometricNotificationData;
import com.zenvovo.common.ramStorage.IRamStorage;
import com.zenvovo.facial_biometric.ui.LivenessActivity;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.NotificationActionService;
import com.zenvovo.imprivataid.common.configuration.ConfigZenvovo;
import com.zenvovo.imprivataid.ui.activities.SplashActivity;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class FaceBioNotify extends Notify {

    /**
     * Push payload whose ID cancelAction reports back and which both storage pushes in this class
     * store.
     */
    private final BiometricNotificationData mNotificationData;
    private final IRamStorage mNotificationsStorage;
    /**
     * Labels are resolved once and reused for both the dialog buttons and the notification
     * actions.
     */
    private final String mContinueText;
    private final String mCancelText;

    public FaceBioNotify(BiometricNotificationData _notificationData, IRamStorage _notificationsStorage) {
        this(_notificationData, _notificationsStorage, TheApp.getInstance());
    }

    public FaceBioNotify(BiometricNotificationData _notificationData, IRamStorage _notificationsStorage, TheApp appInstance) {
        super(appInstance);

        mNotificationData = _notificationData;
        mNotificationsStorage = _notificationsStorage;

        // Set explicitly so that the string lookups below read from the instance that was passed
        // in.
        mAppInstance = appInstance;
        mContinueText = mAppInstance.getString(R.string.face_bio_notif_continue);
        mCancelText = mAppInstance.getString(R.string.face_bio_notif_cancel);

        title(mAppInstance.getString(R.string.app_name))
                .hasPositiveButton(true)
                .txtPositive(mContinueText)
                .hasNegativeButton(true)
                .txtNegative(mCancelText)
                .autoremove(true)
                .expirationTime(90000)
                .cancelable(false)
                .hasVibration(true);

        String msgNotification = _notificationData.getText();
        // Only a null text falls back, so an empty string is shown as is; enrolment pushes get the
        // enrolment wording and all others get the verification wording.
        if (msgNotification == null)
            if (_notificationData.isEnrollment())
                msgNotification = mAppInstance.getString(R.string.face_bio_enroll_notif_message);
            else
                msgNotification = mAppInstance.getString(R.string.face_bio_verify_notif_message);
        msg(msgNotification);
    }

    @Override
    protected void willSetupNotifications() {
        super.willSetupNotifications();

        // Each call stores the payload again, and the returned id is the only link from the
        // intents back to the data, so all three intents carry it as NOTIFICATION_ID.
        int notifID = mNotificationsStorage.push(mNotificationData);
        Intent cancelIntent = new Intent(mAppInstance.getApplicationContext(), NotificationActionService.class);
        cancelIntent.setAction("com.zenvovo.imprivataid.datapush.cancel");
        cancelIntent.putExtra("NOTIFICATION_ID", notifID);
        Intent continuetIntent = new Intent(mAppInstance.getApplicationContext(), SplashActivity.class);
        continuetIntent.setAction("com.zenvovo.imprivataid.faceBio.continue");
        continuetIntent.putExtra("NOTIFICATION_ID", notifID);
        // SINGLE_TOP together with CLEAR_TASK means tapping Continue starts SplashActivity in a
        // task cleared of earlier activities.
        continuetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent mainActionIntent = new Intent(mAppInstance.getApplicationContext(), SplashActivity.class);
        mainActionIntent.setAction("com.zenvovo.imprivataid.datapush.showFaceBio");
        mainActionIntent.putExtra("NOTIFICATION_ID", notifID);
        mainActionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        willSetupNotifications(continuetIntent, cancelIntent, mainActionIntent);
    }

    private void willSetupNotifications(
            Intent continuetIntent,
            Intent cancelIntent,
            Intent mainActionIntent)
    {
        // Replaces the cancelable(false) set in the constructor for whatever is built after this
        // hook.
        cancelable(true);

        // All three PendingIntents share this request code. Continue and main action both target
        // SplashActivity and stay distinct only through their different actions, while cancel is a
        // service PendingIntent and so never matches them.
        final int NOTIF_REQUEST_CODE = ConfigZenvovo.PENDING_CODE;
        final PendingIntent positivePendingIntent = PendingIntent.getActivity(mAppInstance.getApplicationContext(), NOTIF_REQUEST_CODE, continuetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action.Builder continueB = new NotificationCompat.Action.Builder(R.mipmap.check, mContinueText, positivePendingIntent);
        // Declares that Continue opens a screen, unlike Cancel, which goes to a background
        // service.
        continueB.setShowsUserInterface(true);
        positiveAction(continueB.build());

        final PendingIntent negativePendingIntent = PendingIntent.getService(mAppInstance.getApplicationContext(), NOTIF_REQUEST_CODE, cancelIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        negativeAction(new NotificationCompat.Action.Builder(R.mipmap.close, mCancelText, negativePendingIntent).build());

        final PendingIntent mainActionPendingIntent = PendingIntent.getActivity(mAppInstance.getApplicationContext(), NOTIF_REQUEST_CODE, mainActionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        hasMainAction(true).mainActionIntent(mainActionPendingIntent);
    }

    @Override
    protected void willSetupDialog() {
        super.willSetupDialog();

        // Method references bind this instance, so the dialog buttons act on the same payload as
        // the notification actions.
        positiveListener(this::continueAction);
        negativeListener(this::cancelAction);
    }

    public void continueAction() {
        showFaceBiometricDialog();
    }

    public void cancelAction() {
        // Reports a declined result for this push ID with PushCancelled as the error, leaving the
        // other arguments null or empty.
        Cloud.getActive().getCts().sendFaceBioPushResponse(
                mNotificationData.getID(),
                false, null, "", "", new FaceBioError.PushCancelled(), null, null);
    }

    private void showFaceBiometricDialog() {
        // Draws the current foreground screen into a bitmap so LivenessActivity can use it as its
        // dialog background; with no foreground activity this step is skipped.
        AppCompatActivity activity = mAppInstance.getForegroundActivity();
        if (activity != null) {
            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
            ViewGroup rootView0 = (ViewGroup) rootView.getChildAt(0);
            View mainActivityView = rootView0.getChildAt(1);
            // Bitmap.createBitmap throws on a zero width or height, so a view that has not been
            // laid out yet leaves the background unchanged.
            if (mainActivityView.getWidth() > 0 && mainActivityView.getHeight() > 0) {
                Bitmap bm = Bitmap.createBitmap(mainActivityView.getWidth(), mainActivityView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                mainActivityView.draw(canvas);
                LivenessActivity.setDialogsBackground(bm);
            }
        }

        Log.i(Workflow.push, "Show FaceBiometric dialog for notification with ID: " + mNotificationData.getID());
        // If a liveness screen already exists, the new payload is handed to it on its UI thread
        // instead of opening a second screen.
        LivenessActivity activeFacebioActivity = LivenessActivity.getActiveActivity();
        if (activeFacebioActivity != null)
        {
            Log.i(Workflow.facialBio, "The biometric feature is active now so just updating data on that screen.");
            activeFacebioActivity.runOnUiThread(() -> activeFacebioActivity.processNotificationData(mNotificationData));
        }
        else
        {
            // Stores the payload again and passes the id that push returns, so LivenessActivity
            // finds the data in storage under NOTIFICATION_ID.
            int notifID = mNotificationsStorage.push(mNotificationData);

            Intent intent = new Intent(mAppInstance.getApplicationContext(), LivenessActivity.class);
            intent.putExtra("NOTIFICATION_ID", notifID);
            // NEW_TASK is required because the activity is started from the application instance
            // rather than from an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mAppInstance.startActivity(intent);
        }
    }
}
