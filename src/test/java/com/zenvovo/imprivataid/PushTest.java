package com.zenvovo.imprivataid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.imprivataid.bl.BusinessLayerFacade;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.common.cts.IidFcmListenerService;
import com.zenvovo.imprivataid.ui.activities.SingleTokenActivity;
import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.zenvovo.imprivataid.bl.features.FeaturesManager;
import com.zenvovo.imprivataid.bl.notifications.notificationData.NotificationDataFactory;
import com.zenvovo.common.notificationData.NotificationDataParseException;
import com.zenvovo.imprivataid.bl.notifications.notificationData.ApproveDenyNotificationData;
import android.app.Notification;
import android.content.DialogInterface;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(DeviceRobolectricTestRunner.class)
@Config(application = TheApp.class)
public class PushTest {

    private CloudStandIn standIn;
    /**
     * Credential id of the token provisioned in setUp; every queued push targets it.
     */
    private String tokenId;
    /**
     * The screen the lifecycle helpers pause, stop, restart and resume, standing in for the whole
     * app.
     */
    private Activity tokenScreen;

    @Before
    public void setUp() throws Exception {
        standIn = AppTestSupport.pointAtStandIn();
        AppTestSupport.phoneOnlineWithBluetoothOn();
        // Every test therefore begins with a provisioned token and the single token screen
        // resumed.
        tokenScreen = FirstRunTest.provision();
        assertEquals(SingleTokenActivity.class, tokenScreen.getClass());
        tokenId = TokensDAO.getImprToken().getCredentialId();
        // The notifications feature is on by default only from the next start; the user turns it on in Settings.
        BusinessLayerFacade.activateFeature(FeatureType.notifications, null);
        // Activation completes asynchronously, so tests would otherwise race it.
        AppTestSupport.await(() -> BusinessLayerFacade.isFeatureActive(FeatureType.notifications));
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
        AppTestSupport.closeDatabase();
    }

    /** What FCM does with a data message: hands it to the app's listener service. */
    private static void fcmDelivers(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // Builds a fresh service instance for each message, as delivery would. The looper idle
        // below lets dialogs and notifications posted by the service appear before the caller
        // checks.
        Robolectric.buildService(IidFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the app started since the last call, as the system would. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        Intent intent;
        // Re-reads the queue until it is empty, so services started by the services run here are
        // run too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Starts each service with flags 0 and start id 1 after create, as the system would.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> onlyResponse() throws InterruptedException {
        // Waits for exactly one recorded response, so a duplicate send would not satisfy the wait.
        AppTestSupport.await(() -> standIn.pushResponses().size() == 1);
        return standIn.pushResponses().get(0);
    }

    @Test
    public void approveInTheInAppDialogSendsTheHotpOfTheChallenge() throws Exception {
        Map<String, String> push = standIn.queuePush(tokenId, "PUSH_TOKEN", "Sign in to the EMR?");
        // The app is in the foreground here, so the push becomes an in-app dialog.
        fcmDelivers(push);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.alert_dialog_btn_approve).performClick();
        // The approval is carried out by a started service, so no response exists until services
        // are run.
        runStartedServices();

        Map<String, Object> response = onlyResponse();
        // The reply must echo the pushAuthId of the push it answers.
        assertEquals(push.get("pushAuthId"), response.get("pushAuthId"));
        assertEquals(true, response.get("accepted"));
        assertEquals(true, response.get("hotpValid"));
    }

    /** The user leaves the app: its token screen is paused and stopped, and the process goes to the background. */
    private void appInBackground() {
        AppTestSupport.controller(tokenScreen).pause().stop();
        // ProcessLifecycleOwner reports the stop 700 ms after the last activity stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // CREATED is the state ProcessLifecycleOwner reports once the process has stopped.
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
    }

    /** The user comes back to the app: its token screen is restarted (and so started) and resumed. */
    private void appComesToForeground() {
        AppTestSupport.controller(tokenScreen).restart().resume();
        // Proves the process is back at RESUMED before the delayed pending-push check runs.
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        // the token screen checks for a pending push 500 ms after the process resumed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void denyFromTheNotificationInTheBackgroundSendsADecline() throws Exception {
        appInBackground();
        Map<String, String> push = standIn.queuePush(tokenId, "PUSH_TOKEN", "Sign in to the EMR?");
        fcmDelivers(push);

        // In the background the push becomes a system notification with id 1227 instead of a
        // dialog.
        Notification shown = shadowOf(notifications()).getNotification(1227);
        assertNotNull(shown);
        Notification.Action deny = null;
        // Picks the action whose title equals the deny_auth string.
        for (Notification.Action action : shown.actions) {
            if (action.title.toString().equals(RuntimeEnvironment.getApplication().getString(R.string.deny_auth))) {
                deny = action;
            }
        }
        // Sending the deny PendingIntent starts a service, which is run next.
        deny.actionIntent.send();
        runStartedServices();

        Map<String, Object> response = onlyResponse();
        assertEquals(false, response.get("accepted"));
        // A decline carries no hotp.
        assertNull(response.get("hotp"));
    }

    @Test
    public void theNotificationClearsItselfAtItsExpiration() throws Exception {
        appInBackground();
        // Copied into a HashMap so that an expiration of 5000 ms can be added.
        Map<String, String> push = new HashMap<>(standIn.queuePush(tokenId, "PUSH_TOKEN", "Sign in?"));
        push.put("notificationExpirationTime", "5000");
        fcmDelivers(push);
        runStartedServices();

        // At 4900 ms the notification must still be there; at 5100 ms it must be gone, bracketing
        // the 5000 ms deadline by 100 ms on each side.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotNull(shadowOf(notifications()).getNotification(1227));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shadowOf(notifications()).getNotification(1227));
    }

    private AlertDialog numberMatchingDialog() {
        // A number-matching push; its text spans two lines.
        fcmDelivers(standIn.queuePush(tokenId, "AUTH_NUMBER_MATCHING", "Pick the number\nshown on the screen"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void numberMatchingSendsThePickedNumber() throws Exception {
        AlertDialog dialog = numberMatchingDialog();
        ((EditText) shadowOf(dialog).getView()).setText("42");
        // Positive submits the typed number; no services are run, so the reply is sent without
        // them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Map<String, Object> response = onlyResponse();
        assertEquals(true, response.get("accepted"));
        // The picked number comes back as mfaCode.
        assertEquals(42, ((Number) response.get("mfaCode")).intValue());
        assertEquals(true, response.get("hotpValid"));
    }

    @Test
    public void numberMatchingRefusesANumberOutsideTenToNinetyNine() throws Exception {
        AlertDialog dialog = numberMatchingDialog();
        ((EditText) shadowOf(dialog).getView()).setText("07");
        // "07" is 7, below the 10 to 99 range, so the reply is a decline without mfaCode.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Map<String, Object> response = onlyResponse();
        assertEquals(false, response.get("accepted"));
        assertNull(response.get("mfaCode"));
    }

    @Test
    public void comingToTheForegroundShowsThePendingPushOrNothing() throws Exception {
        // started from the launcher, the token screen resumed: the process is in the foreground
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        // The first round has no push queued, so coming back must show nothing.
        appInBackground();
        appComesToForeground();
        // The real-time sleep lets work off the main thread finish before the final idle, so the
        // null check is not made too early.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        appInBackground();
        standIn.queuePush(tokenId, "PUSH_TOKEN", "Sign in from the workstation?");
        appComesToForeground();
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aPushWhileNotificationsAreOffIsHeldAndShownWhenTheyComeOn() throws Exception {
        // With notifications off, a delivered push shows no dialog.
        FeaturesManager.getInstance().deactivateFeature(FeatureType.notifications);
        fcmDelivers(standIn.queuePush(tokenId, "PUSH_TOKEN", "Sign in?"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Turning the feature on again shows the held push after one idle.
        BusinessLayerFacade.activateFeature(FeatureType.notifications, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void anUnknownCategoryIsDropped() {
        Map<String, String> push = new HashMap<>();
        // An unknown category with a valid pushAuthId must produce neither a dialog nor
        // notification 1227.
        push.put("category", "SOMETHING_NEW");
        push.put("pushAuthId", "p-1");
        fcmDelivers(push);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(notifications()).getNotification(1227));
    }

    @Test
    public void eachCategorysBundleParsesAndAMissingOrBadFieldIsRefused() {
        NotificationDataFactory factory = new NotificationDataFactory();
        Bundle approve = new Bundle();
        approve.putString("category", "PUSH_TOKEN");
        approve.putString("pushAuthId", "p-1");
        approve.putString("text", "Sign in?");
        approve.putString("notificationExpirationTime", "45000");
        // A PUSH_TOKEN bundle parses to approve/deny data: the expiration "45000" becomes an
        // Integer, and an absent hotp stays null.
        ApproveDenyNotificationData data = (ApproveDenyNotificationData) factory.parse(approve);
        assertEquals("p-1", data.getID());
        assertEquals(Integer.valueOf(45000), data.getExpirationTime());
        assertNull(data.getHotp());

        Bundle face = new Bundle();
        face.putString("category", "ENROLL_BIO_FACE");
        face.putString("pushId", "f-1");
        // ENROLL_BIO_FACE with a pushId parses as enrolment.
        assertTrue(((com.zenvovo.common.notificationData.BiometricNotificationData) factory.parse(face)).isEnrollment());

        Bundle noCategory = new Bundle();
        noCategory.putString("pushAuthId", "p-2");
        // A bundle without a category yields null rather than an exception.
        assertNull(factory.parse(noCategory));

        // A non-numeric expiration fails with NumberFormatException, not the factory's parse
        // exception.
        approve.putString("notificationExpirationTime", "soon");
        try {
            factory.parse(approve);
            fail();
        } catch (NumberFormatException expected) {
        }
        // A face bundle without pushId fails with NotificationDataParseException.
        face.remove("pushId");
        try {
            factory.parse(face);
            fail();
        } catch (NotificationDataParseException expected) {
        }
    }

    @Test
    public void faceBiometricContinueOpensTheLivenessScreenForThePush() {
        // Queued with null text; the dialog must show the app's own face verification message
        // instead.
        fcmDelivers(standIn.queuePush(tokenId, "AUTH_BIO_FACE", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString()
                .equals(RuntimeEnvironment.getApplication().getString(R.string.face_bio_verify_notif_message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.zenvovo.facial_biometric.ui.LivenessActivity.class.getName(), started.getComponent().getClassName());
        // A default of -1 marks a missing notification id, so the extra must be present and
        // non-negative.
        assertTrue(started.getIntExtra("NOTIFICATION_ID", -1) >= 0);
    }

    @Test
    public void faceBiometricCancelSendsTheCancelReply() throws Exception {
        Map<String, String> push = standIn.queuePush(tokenId, "ENROLL_BIO_FACE", "Enrol your face?");
        fcmDelivers(push);
        // Cancel sends the reply directly; the test runs no services before reading it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Map<String, Object> response = onlyResponse();
        assertEquals(push.get("pushId"), response.get("pushId"));
        assertEquals(false, response.get("accepted"));
    }

    @Test
    public void symantecProvisioningSavesTheTokenAndItsEnrolmentIsReportedToTheCts() throws Exception {
        Map<String, String> provision = new HashMap<>();
        provision.put("category", "PROV_SYMANTEC");
        provision.put("symantecProvisionId", "prov-1");
        provision.put("activationCode", "activation-1");
        provision.put("credentialIdPrefix", "SYMC");
        provision.put("vipServiceUrl", standIn.url() + "/vip");
        fcmDelivers(provision);
        // The token is already saved when fcmDelivers returns.
        assertNotNull(TokensDAO.getImsyToken());

        Map<String, String> enrol = new HashMap<>();
        enrol.put("category", "ENROLL_SYMANTEC");
        enrol.put("symantecProvisionId", "prov-2");
        // A separate enrolment message with its own provision id.
        fcmDelivers(enrol);

        AppTestSupport.await(() -> standIn.imsyValidations().size() == 1);
        assertEquals("prov-2", standIn.imsyValidations().get(0).get("symantecProvisionId"));
    }

    @Test
    public void tappingTheNotificationOpensTheAppAndTheDialog() throws Exception {
        appInBackground();
        fcmDelivers(standIn.queuePush(tokenId, "PUSH_TOKEN", "Sign in to the EMR?"));

        // Tapping sends the content intent, which starts an activity. That intent is replayed into
        // SplashActivity and followed.
        shadowOf(notifications()).getNotification(1227).contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AppTestSupport.follow(Robolectric.buildActivity(com.zenvovo.imprivataid.ui.activities.SplashActivity.class, tap).setup());
        // Gives the delayed pending-push check time to run before waiting for the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
