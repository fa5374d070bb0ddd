/*
 * Runs the app's work that has no screen: update broadcasts, the managed-configuration refresh on
 * a resumed screen, key migration, FCM sign-in pushes, crash logging and network loss. Each test
 * starts from a provisioned token with the phone online, against a new CloudStandIn that records
 * requests. Tests take the count of requests before they act, so sends made during provisioning
 * are left out. Most results are polled with AppTestSupport.await because the app sends on
 * background threads. afterQueuedUpdates waits on the AsyncTask queue instead where a send must be
 * shown not to happen.
 */
package com.zenvovo.imprivataid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.dao.KeysDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.imprivataid.common.configuration.RemoteConfig;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.stubs.cloud.CloudStandIn;
import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvovo.appstorage.dao.OfflineTokenDAO;
import com.zenvovo.imprivataid.common.cts.IidFcmListenerService;
import org.robolectric.Robolectric;
import android.app.Activity;
import com.zenvovo.imprivataid.ui.activities.SettingsActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/** The jobs that run without a screen, each triggered as the phone triggers it. */
@RunWith(DeviceRobolectricTestRunner.class)
// CryptoManager instrumented so that its clock is Robolectric's (the legacy key's expiry)
@Config(application = TheApp.class, instrumentedPackages = "com.zenvovo.imprivataid.common.security.CryptoManager")
public class UpkeepTest {

    /**
     * Used by every test to count what the app sent, to make requests fail and to hold the key it
     * checks bodies with.
     */
    private CloudStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = AppTestSupport.pointAtStandIn();
        AppTestSupport.phoneOnlineWithBluetoothOn();
        FirstRunTest.provision();
    }

    @After
    public void tearDown() throws Exception {
        standIn.stop();
        AppTestSupport.closeDatabase();
    }

    /**
     * The broadcast is limited to the app's own package, as the system sends this action only to
     * the replaced app; idling the main looper runs the receiver before the method returns.
     */
    private static void appUpdated() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Provisioning has sent the device data once already (BaseActivity's remote configuration).

    @Test
    public void appUpdateSendsTheDeviceDataAndSavesItsFingerprint() throws Exception {
        // Counted first so the test can wait for exactly one more update than were already sent.
        int sent = standIn.updates().size();
        appUpdated();

        AppTestSupport.await(() -> standIn.updates().size() == sent + 1);
        // The stored fingerprint stays "0" until it is saved; waiting for it to change shows this
        // update saved it.
        AppTestSupport.await(() -> !"0".equals(SharedPreferencesUtils.getString("DeviceFullDataString")));
        // The first update after the count carries the app's name, taken from its string
        // resources, under applicationInfo.
        assertEquals(TheApp.getAppContext().getString(R.string.app_name),
                standIn.updates().get(sent).get("applicationInfo", java.util.Map.class).get("applicationName"));
    }

    @Test
    public void updateRetriesServerErrorsAndANotFoundTokenIsSentAgainOnTheNextUpdate() throws Exception {
        int sent = standIn.updates().size();
        // Two 503 answers are followed by success: the count rises by exactly one, so the failed
        // attempts are retried and do not appear as updates.
        standIn.failNextRequests(2, 503);
        appUpdated();
        AppTestSupport.await(() -> standIn.updates().size() == sent + 1);

        standIn.failNextRequests(1, 404);
        appUpdated();
        AppTestSupport.await(() -> standIn.failuresLeft() == 0);
        // the failed update left no fingerprint behind: opening the app sends it again
        AppTestSupport.launch();
        // The failed update saved no fingerprint, so a launch sends again (sent + 2), and a later
        // package update sends once more (sent + 3).
        AppTestSupport.await(() -> standIn.updates().size() == sent + 2);
        appUpdated();
        AppTestSupport.await(() -> standIn.updates().size() == sent + 3);
    }

    @Test
    public void aResumedScreenSendsChangedDeviceDataOnlyOnceTheTenMinuteConfigurationCacheHasRun() throws Exception {
        // the phone's managed configuration: none set (a device reads an empty Bundle, Robolectric null)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.content.RestrictionsManager.class))
                .setApplicationRestrictions(new android.os.Bundle());
        // The first screen loads the configuration and may send an update; afterQueuedUpdates lets
        // that send finish before the count is taken.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        afterQueuedUpdates();
        int sent = standIn.updates().size();
        // The friendly name changes the device data, yet a second screen inside the cache's
        // lifetime sends nothing.
        SharedPreferencesUtils.setString("phone_friendly_name", "Ward 7 phone");
        Robolectric.buildActivity(SettingsActivity.class).setup();
        afterQueuedUpdates();
        assertEquals(sent, standIn.updates().size());

        // The cache reads the JDK's clock (new Date, Calendar), which Robolectric's clock does not
        // move: its expiry is moved 10 minutes back instead.
        java.lang.reflect.Field expiry = RemoteConfig.class.getDeclaredField("mAppRestrictionsExpirationTime");
        expiry.setAccessible(true);
        // The stored expiry is set 600_000 ms (10 minutes) earlier, so the next resumed screen
        // finds the cache expired and sends the changed data once.
        expiry.set(RemoteConfig.getInstance(), new java.util.Date(((java.util.Date) expiry.get(RemoteConfig.getInstance())).getTime() - 600_000));
        Robolectric.buildActivity(SettingsActivity.class).setup();
        AppTestSupport.await(() -> standIn.updates().size() == sent + 1);
    }

    /** AsyncTasks run one after another: this returns after every update already started has been sent. */
    private static void afterQueuedUpdates() throws InterruptedException {
        // AsyncTask.execute queues the Runnable behind earlier tasks on the serial executor, so
        // the latch opens only after they have run; the assert fails the test after 60 seconds.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.execute(drained::countDown);
        assertTrue(drained.await(60, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void startMigratesTheLegacyKeyTo3072AndTheLegacyKeyExpiresAfter365Days() throws Exception {
        // Replaces the 3072-bit keys with a 2048-bit pair before the app starts, so onCreate finds
        // only the legacy key.
        KeyPair legacy = olderVersionsKeys();

        TheApp.getInstance().onCreate();
        // Idling 10 seconds of Robolectric time runs delayed work posted at start; the migration
        // is then polled until the 3072-bit private key is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppTestSupport.await(() -> KeysDAO.getKey("privateKey3072") != null);

        // later bodies are checked by the stand-in with the new key
        appUpdated();
        AppTestSupport.await(() -> standIn.updates().size() == 1);

        // A 32-byte AES key is wrapped with the legacy public key, as a sender holding only the
        // old key would wrap it.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, legacy.getPublic());
        byte[] aesKey = new byte[32];
        byte[] wrapped = cipher.doFinal(aesKey);
        // After 364 days the legacy private key still unwraps the AES key; 2 more days make 366 in
        // all, past the 365-day limit, and decryption returns null.
        ShadowSystemClock.advanceBy(Duration.ofDays(364));
        assertArrayEquals(aesKey, CryptoManager.decryptWithRSA2048ImprKey(wrapped));
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        assertNull(CryptoManager.decryptWithRSA2048ImprKey(wrapped));
    }

    /** The keys as an older version left them: a 2048-bit pair, registered for the token. */
    private KeyPair olderVersionsKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair legacy = generator.generateKeyPair();
        // Deleting the 3072-bit rows and saving the pair under the older names leaves the app
        // holding only the legacy keys.
        DatabaseHelper.getInstance().getDao(Key.class).delete(KeysDAO.getKey("privateKey3072"));
        DatabaseHelper.getInstance().getDao(Key.class).delete(KeysDAO.getKey("publicKey3072"));
        KeysDAO.save(new Key("privateKey", legacy.getPrivate().getEncoded()));
        KeysDAO.save(new Key("publicKey", legacy.getPublic().getEncoded()));
        standIn.registerToken(TokensDAO.getImprToken().getCredentialId(), legacy.getPublic());
        return legacy;
    }

    @Test
    public void aSignInPushTopsTheLowOfflinePoolUpTo50AndUploadsIt() throws Exception {
        String tokenId = TokensDAO.getImprToken().getCredentialId();
        List<String> left = new ArrayList<>();
        // 36 codes, "000000" to "000035", leave the pool 14 short of 50.
        for (int i = 0; i < 36; i++) {
            left.add(String.format("%06d", i));
        }
        OfflineTokenDAO.deleteAllOfflineTokens();
        OfflineTokenDAO.saveOfflineTokens(left);

        Robolectric.buildService(IidFcmListenerService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder(tokenId).setData(standIn.queuePush(tokenId, "PUSH_TOKEN", "Sign in")).build());

        AppTestSupport.await(() -> OfflineTokenDAO.getOfflineTokensCount() == 50);
        // The uploaded list equals the stored pool, and its first 36 entries are the old codes in
        // order, so the top-up keeps the existing codes and adds new ones after them.
        assertEquals(OfflineTokenDAO.getAllOfflineTokenValues(), standIn.offlineOtps(tokenId));
        assertEquals(left, standIn.offlineOtps(tokenId).subList(0, 36));
    }

    @Test
    public void aCrashIsWrittenToTheLogThatSettingsSendLogsUploads() throws Exception {
        // The exception goes uncaught on its own thread; join waits for that thread to end before
        // the settings open.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash-marker-16");
        });
        crashing.start();
        crashing.join();

        // The settings are built on their own, with no token screen, since only the log upload is
        // checked.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.send_logs_button).performClick();

        // Passes on any upload whose body contains the marker, whatever its position in the list.
        AppTestSupport.await(() -> standIn.uploadedLogs().stream().anyMatch(log -> log.contains("crash-marker-16")));
    }

    @Test
    public void theTokenScreenTellsOfTheLostNetworkAndHidesItWhenTheNetworkAndTheCtsAreBack() throws Exception {
        // The app's ConnectivityManager is a singleton kept from an earlier test of the sandbox,
        // its network callback registered with that test's system service: registered afresh, as
        // a new process does.
        java.lang.reflect.Field networkCallback = com.zenvovo.imprivataid.bl.ConnectivityManager.class.getDeclaredField("networkCallback");
        // With the field cleared, startMonitoringInternetAvailability registers a new callback
        // with this test's ConnectivityManager.
        networkCallback.setAccessible(true);
        networkCallback.set(com.zenvovo.imprivataid.bl.ConnectivityManager.getInstance(), null);
        com.zenvovo.imprivataid.bl.ConnectivityManager.getInstance().startMonitoringInternetAvailability();
        // the app started again with its token: its features enabled by default
        TheApp.getInstance().onCreate();
        Activity tokenScreen = AppTestSupport.launch();
        String noInternet = tokenScreen.getString(R.string.dialog_title_internet_required);
        android.net.ConnectivityManager connectivity = tokenScreen.getSystemService(android.net.ConnectivityManager.class);

        // Wi-Fi drops while mobile data stays: the phone is still online
        android.net.Network wifi = org.robolectric.shadows.ShadowNetwork.newInstance(101);
        android.net.Network mobile = org.robolectric.shadows.ShadowNetwork.newInstance(102);
        // Every registered callback gets the same events, whichever of them belongs to the app.
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            callback.onAvailable(mobile);
            callback.onLost(wifi);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppTestSupport.visibleTexts(tokenScreen).contains(noInternet));

        // Losing the last network shows the internet-required text on the token screen.
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(mobile);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestSupport.visibleTexts(tokenScreen).contains(noInternet));

        // After coming back online, the test waits for one more health check and runs 2 seconds of
        // main-looper time before checking that the text is hidden.
        int healthChecks = standIn.healthChecks();
        AppTestSupport.phoneOnlineWithBluetoothOn();
        AppTestSupport.await(() -> standIn.healthChecks() == healthChecks + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AppTestSupport.visibleTexts(tokenScreen).contains(noInternet));
    }
}
