package com.zenvovo.imprivataid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.dao.KeysDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.Key;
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

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;

import javax.crypto.Cipher;

/** The jobs that run without a screen, each triggered as the phone triggers it. */
@RunWith(DeviceRobolectricTestRunner.class)
// CryptoManager instrumented so that its clock is Robolectric's (the legacy key's expiry)
@Config(application = TheApp.class, instrumentedPackages = "com.zenvovo.imprivataid.common.security.CryptoManager")
public class UpkeepTest {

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

    private static void appUpdated() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Provisioning has sent the device data once already (BaseActivity's remote configuration).

    @Test
    public void appUpdateSendsTheDeviceDataAndSavesItsFingerprint() throws Exception {
        int sent = standIn.updates().size();
        appUpdated();

        AppTestSupport.await(() -> standIn.updates().size() == sent + 1);
        AppTestSupport.await(() -> !"0".equals(SharedPreferencesUtils.getString("DeviceFullDataString")));
        assertEquals(TheApp.getAppContext().getString(R.string.app_name),
                standIn.updates().get(sent).get("applicationInfo", java.util.Map.class).get("applicationName"));
    }

    @Test
    public void updateRetriesServerErrorsAndANotFoundTokenIsSentAgainOnTheNextUpdate() throws Exception {
        int sent = standIn.updates().size();
        standIn.failNextRequests(2, 503);
        appUpdated();
        AppTestSupport.await(() -> standIn.updates().size() == sent + 1);

        standIn.failNextRequests(1, 404);
        appUpdated();
        AppTestSupport.await(() -> standIn.failuresLeft() == 0);
        appUpdated();
        AppTestSupport.await(() -> standIn.updates().size() == sent + 2);
    }

    @Test
    public void startMigratesTheLegacyKeyTo3072AndTheLegacyKeyExpiresAfter365Days() throws Exception {
        KeyPair legacy = olderVersionsKeys();

        TheApp.getInstance().onCreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppTestSupport.await(() -> KeysDAO.getKey("privateKey3072") != null);

        // later bodies are checked by the stand-in with the new key
        appUpdated();
        AppTestSupport.await(() -> standIn.updates().size() == 1);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, legacy.getPublic());
        byte[] aesKey = new byte[32];
        byte[] wrapped = cipher.doFinal(aesKey);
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
        DatabaseHelper.getInstance().getDao(Key.class).delete(KeysDAO.getKey("privateKey3072"));
        DatabaseHelper.getInstance().getDao(Key.class).delete(KeysDAO.getKey("publicKey3072"));
        KeysDAO.save(new Key("privateKey", legacy.getPrivate().getEncoded()));
        KeysDAO.save(new Key("publicKey", legacy.getPublic().getEncoded()));
        standIn.registerToken(TokensDAO.getImprToken().getCredentialId(), legacy.getPublic());
        return legacy;
    }
}
