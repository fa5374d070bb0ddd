/*
 * Drives the settings screen under Robolectric the way a user reaches it. Each test provisions a
 * token through the first-run screens, opens the settings from the token screen's menu, and then
 * clicks a switch or button. It then checks the feature state in FeaturesManager, the activity or
 * service started, the dialog shown, or what the CloudStandIn received. Setup points the app at a
 * new CloudStandIn, puts the phone online with Bluetooth on, grants the runtime permissions and
 * rebinds the BLE manager's adapter. The last two tests call FeaturesManager directly, with no
 * screen built.
 */
package com.zenvovo.imprivataid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvovo.appstorage.dao.OfflineTokenDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.imprivataid.bl.IidForegroundService;
import com.zenvovo.imprivataid.bl.ble.IidBleManager;
import com.zenvovo.imprivataid.bl.features.CapabilityState;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.bl.features.FeaturesManager;
import com.zenvovo.imprivataid.ui.activities.GettingYourTokenActivity;
import com.zenvovo.imprivataid.ui.activities.OfflineTokenActivity;
import com.zenvovo.imprivataid.ui.activities.SettingsActivity;
import com.zenvovo.imprivataid.ui.activities.SingleTokenActivity;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.LogFileManager;
import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The settings screen's jobs, each run from the token screen's menu, and the rules they rest on. */
@RunWith(DeviceRobolectricTestRunner.class)
@Config(application = TheApp.class)
public class SettingsTest {

    /**
     * The runtime permissions the three features can ask for, all granted in setUp so a switch
     * turns on without a prompt; a test that needs the prompt denies one of them again.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACTIVITY_RECOGNITION};

    /**
     * Started for each test by pointAtStandIn and stopped in tearDown; tests read what it received
     * and tell it to fail requests.
     */
    private CloudStandIn standIn;
    /**
     * Set by settings() and reused by openSettings(), so the settings can be opened again from the
     * same token screen.
     */
    private Activity tokenScreen;

    @Before
    public void setUp() throws Exception {
        standIn = AppTestSupport.pointAtStandIn();
        AppTestSupport.phoneOnlineWithBluetoothOn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The phone's adapter does offloaded filtering and scan batching (HFA support), which
        // Robolectric's adapter cannot report; the app keeps that answer under this preference.
        SharedPreferencesUtils.setBoolean("hfasupport", true);
        // The BLE manager singleton outlives the test's sandbox reset and keeps the adapter of an
        // earlier test; on a phone it holds the one adapter the system has, as set here.
        java.lang.reflect.Field adapter = IidBleManager.class.getDeclaredField("mBluetoothAdapter");
        // The field is private, so it must be made accessible; the singleton is fetched with
        // getInstance so the instance the app uses gets the adapter.
        adapter.setAccessible(true);
        adapter.set(IidBleManager.getInstance(), android.bluetooth.BluetoothAdapter.getDefaultAdapter());
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, pass or fail, so a failed test leaves no server running and no
        // database open for the next one.
        standIn.stop();
        AppTestSupport.closeDatabase();
    }

    /** Provisions the token as on first run, then opens the settings from the token screen's menu. */
    private Activity settings() throws Exception {
        // Set before anything is launched, so whatever the first-run screens ask of FCM finds this
        // token.
        AppTestSupport.fcmDeliversToken("fcm-token-1");
        Activity intro = AppTestSupport.click(AppTestSupport.launch(), R.id.button_first_time);
        Activity gettingToken = AppTestSupport.click(intro, R.id.button_turn_on);
        assertEquals(GettingYourTokenActivity.class, gettingToken.getClass());
        // Provisioning finishes off the main thread, so the test polls until the
        // getting-your-token screen has started its next activity; follow then moves to that
        // screen.
        AppTestSupport.await(() -> shadowOf(gettingToken).peekNextStartedActivity() != null);
        tokenScreen = AppTestSupport.follow(gettingToken);
        assertEquals(SingleTokenActivity.class, tokenScreen.getClass());
        return openSettings();
    }

    private Activity openSettings() {
        // clickMenuItem calls the options-item handler for the features entry directly, without
        // opening the menu.
        shadowOf(tokenScreen).clickMenuItem(R.id.action_features);
        Activity settings = AppTestSupport.follow(tokenScreen);
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /**
     * Enabled means the feature is switched on; active also needs the feature's capabilities, as
     * the last test shows when Bluetooth is turned off.
     */
    private static boolean enabled(FeatureType type) {
        return FeaturesManager.getInstance().isFeatureEnabled(type);
    }

    private static boolean active(FeatureType type) {
        return FeaturesManager.getInstance().isFeatureActive(type);
    }

    @Test
    public void eachSwitchTurnsItsFeatureOnAndOff() throws Exception {
        Activity settings = settings();
        // Runs the same off-on-off cycle for each of the three switches, mapping each switch id to
        // its FeatureType.
        for (int id : new int[]{R.id.switch_feature_notifications, R.id.switch_feature_hfa, R.id.switch_feature_swable}) {
            FeatureType type = id == R.id.switch_feature_notifications ? FeatureType.notifications
                    : id == R.id.switch_feature_hfa ? FeatureType.hfa : FeatureType.swable;
            Switch featureSwitch = settings.findViewById(id);
            // First run can leave a feature on (notifications and hfa start enabled), so a checked
            // switch is clicked off first to start from a known state.
            if (featureSwitch.isChecked()) {
                featureSwitch.performClick();
            }
            assertFalse(type.name(), enabled(type));

            featureSwitch.performClick();
            // Idling the main looper lets the work posted by the click run before the checks;
            // active can be asserted because every permission was granted and Bluetooth is on.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(type.name(), featureSwitch.isChecked());
            assertTrue(type.name(), active(type));

            // The switch-off check needs no idle: enabled is false as soon as the click returns.
            featureSwitch.performClick();
            assertFalse(type.name(), enabled(type));
            assertFalse(type.name(), featureSwitch.isChecked());
        }
    }

    @Test
    public void hfaSwitchStartsTheForegroundService() throws Exception {
        Switch hfa = settings().findViewById(R.id.switch_feature_hfa);
        if (hfa.isChecked()) {
            hfa.performClick();
        }
        // Each call to getNextStartedService removes one intent, so this loop empties the queue of
        // services started earlier; the next intent read is then the one started by this click.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // earlier starts are not this switch's
        }
        hfa.performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IidForegroundService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void missingCapabilityShowsItsWarning() throws Exception {
        Activity settings = settings();
        Switch notifications = settings.findViewById(R.id.switch_feature_notifications);
        // Both switches are turned on, because a warning is expected for an enabled feature whose
        // capability is missing.
        if (!notifications.isChecked()) {
            notifications.performClick();
        }
        Switch hfa = settings.findViewById(R.id.switch_feature_hfa);
        if (!hfa.isChecked()) {
            hfa.performClick();
        }
        // Notifications are disabled system-wide and the adapter is turned off after the switches
        // are set, so each feature stays enabled but loses one capability.
        shadowOf(settings.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // the user goes back to the token screen, then opens the settings again
        org.robolectric.android.controller.ActivityController<? extends Activity> closing = AppTestSupport.controller(settings).pause();
        AppTestSupport.controller(tokenScreen).restart().resume();
        closing.stop().destroy();
        Activity shown = openSettings();
        TextView notificationsWarning = shown.findViewById(R.id.text_view_feature_notifications_warning);
        TextView hfaWarning = shown.findViewById(R.id.text_view_feature_hfa_warning);
        // Each warning is matched on one word of its text, so rewording these strings can break
        // the checks.
        assertEquals(View.VISIBLE, notificationsWarning.getVisibility());
        assertTrue(notificationsWarning.getText().toString(), notificationsWarning.getText().toString().contains("Notifications"));
        assertEquals(View.VISIBLE, hfaWarning.getVisibility());
        assertTrue(hfaWarning.getText().toString(), hfaWarning.getText().toString().contains("Bluetooth"));
    }

    @Test
    public void deniedPermissionLeavesTheSwitchOff() throws Exception {
        Activity settings = settings();
        // Only activity recognition is withdrawn, so only the swable switch has to ask for a
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        Switch swable = settings.findViewById(R.id.switch_feature_swable);
        if (swable.isChecked()) {
            swable.performClick();
        }

        // Switching on first shows a dialog; its positive button leads to the permission request
        // checked below.
        swable.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACTIVITY_RECOGNITION), Arrays.asList(request.requestedPermissions));
        // Robolectric records the request but never answers it, so the denial is delivered by
        // calling the callback with the recorded request code.
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // After the denial the switch is unchecked again and the feature is not active.
        assertFalse(swable.isChecked());
        assertFalse(active(FeatureType.swable));
    }

    @Test
    public void offlineTokensButtonShowsAnOfflineCode() throws Exception {
        Activity settings = settings();
        // The pool is emptied first, so the one saved code is the only one the offline screen can
        // show.
        OfflineTokenDAO.deleteAllOfflineTokens();
        OfflineTokenDAO.saveOfflineTokens(Arrays.asList("333333"));

        Activity offline = AppTestSupport.click(settings, R.id.offline_token_button);

        assertEquals(OfflineTokenActivity.class, offline.getClass());
        assertEquals("333333", ((TextView) offline.findViewById(R.id.OfflineTokenView)).getText().toString());
    }

    @Test
    public void appInfoOpensTheAppsSystemDetails() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.app_info_button).performClick();

        // The app-details screen is opened with a package: URI naming the app's own package.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + settings.getPackageName(), opened.getDataString());
    }

    @Test
    public void sendLogsUploadsTheLogAndShowsTheResult() throws Exception {
        Activity settings = settings();
        // Read before the upload so the request body can be checked for the token id and the log's
        // first line.
        String tokenId = TokensDAO.getImprToken().getCredentialId();
        String firstLogLine = new String(java.nio.file.Files.readAllBytes(new java.io.File(LogFileManager.getLogFileFullName(settings)).toPath())).split("\n")[0];

        settings.findViewById(R.id.send_logs_button).performClick();
        // The upload finishes asynchronously, so the test polls until the success string appears
        // as the latest toast.
        AppTestSupport.await(() -> settings.getString(R.string.log_upload_response_successful_result).equals(ShadowToast.getTextOfLatestToast()));

        String body = standIn.uploadedLogs().get(0);
        assertTrue(body.contains("Content-Disposition: form-data; name=\"uploaded_file\""));
        assertTrue(body.contains(tokenId));
        // The non-empty check keeps an empty first line from matching every body.
        assertTrue(firstLogLine, !firstLogLine.isEmpty() && body.contains(firstLogLine));

        standIn.failNextRequestsWith(500);
        settings.findViewById(R.id.send_logs_button).performClick();
        AppTestSupport.await(() -> settings.getString(R.string.log_upload_response_failure_result).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, standIn.uploadedLogs().size());

        // Cleared so the failure toast from the 500 run cannot satisfy the next wait.
        ShadowToast.reset();
        assertTrue(new java.io.File(LogFileManager.getLogFileFullName(settings)).delete());
        standIn.failNextRequestsWith(0);
        settings.findViewById(R.id.send_logs_button).performClick();
        AppTestSupport.await(() -> settings.getString(R.string.log_upload_response_failure_result).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, standIn.uploadedLogs().size());
    }

    @Test
    public void troubleshootingOpensTheTroubleshootingPage() throws Exception {
        Activity settings = settings();
        settings.findViewById(R.id.troubleshooting_button).performClick();

        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only the end of the path is checked, so the host serving the page can change without
        // breaking the test.
        assertTrue(opened.getDataString(), opened.getDataString().endsWith("/troubleshooting"));
    }

    @Test
    public void featuresStartEnabledOnlyOnTheFirstStartWithAToken() {
        // onAppCreated(false) leaves the enabled set empty, while onAppCreated(true) enables
        // notifications and hfa but leaves swable off.
        FeaturesManager features = FeaturesManager.getInstance();

        features.onAppCreated(false);
        assertTrue(features.getEnabledFeatures().isEmpty());

        features.onAppCreated(true);
        assertTrue(enabled(FeatureType.notifications));
        assertTrue(enabled(FeatureType.hfa));
        assertFalse(enabled(FeatureType.swable));

        // A feature turned off stays off when onAppCreated(true) runs again, so the defaults do
        // not come back on a later start.
        features.disableFeature(FeatureType.hfa);
        features.onAppCreated(true);
        assertFalse(enabled(FeatureType.hfa));
    }

    @Test
    public void enabledFeatureIsActiveOnlyWhileItsCapabilitiesHold() {
        FeaturesManager features = FeaturesManager.getInstance();
        features.onAppCreated(true);
        assertTrue(active(FeatureType.hfa));
        // swable reports no capability states at all, unlike hfa, whose state depends on
        // Bluetooth.
        assertTrue(features.getCapabilityStatesForFeature(FeatureType.swable).isEmpty());

        // Turning Bluetooth off makes hfa inactive while it stays enabled, and its bluetooth
        // capability reads disabled; turning it back on restores active without any change to
        // enabled.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(active(FeatureType.hfa));
        assertTrue(enabled(FeatureType.hfa));
        assertEquals(CapabilityState.disabled, features.getCapabilityStatesForFeature(FeatureType.hfa).get(Capability.bluetooth));

        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(active(FeatureType.hfa));
    }
}
