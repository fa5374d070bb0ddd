/*
 * Holds app-wide state in a single Application object: the session state, device id, Android
 * keystore, a stored authentication service UUID, the CTS host and the activity now in front.
 * onCreate fills these in a fixed order. It publishes the instance, opens the keystore and sets up
 * the key pair. It then either migrates the database or initialises keys, and only after that
 * reads or creates the stored UUID and host settings. Other classes reach this state through
 * getInstance, which returns null until onCreate has run.
 */
package com.zenvovo.imprivataid;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenvovo.imprivataid.ux.activities.BaseActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.UUID;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.DbMigration;
import unnamed.KeyManager;
import unnamed.LogCategory;
import unnamed.SessionState;
import unnamed.Setting;
import unnamed.SettingStore;

public class MyApplication extends Application {

    /**
     * Set by onCreate and null before the platform has created the application.
     */
    private static MyApplication instance;
    private String ctsHost;
    private String deviceId;

    private SessionState sessionState;
    /**
     * Null when no activity has been set or the current one has cleared itself, so check
     * hasCurrentActivity first.
     */
    private BaseActivity currentActivity;
    private UUID authServiceUuid;
    private KeyStore keyStore;

    public MyApplication() {
    }

    public static MyApplication getInstance() {
        return instance;
    }

    private static void setInstance(MyApplication app) {
        instance = app;
    }

    public void setCurrentActivity(BaseActivity activity){
        currentActivity = activity;
    }

    /**
     * Updates the in-memory host and also saves it, so the next onCreate reads this value instead
     * of the default.
     */
    public void setCtsHost(String url) {
        this.ctsHost = url;
        SettingStore.save(new Setting("ctsHost", url));
    }

    public UUID getAuthServiceUuid() {
        return authServiceUuid;
    }

    public void clearCurrentActivity(BaseActivity activity){
        // Clears only when the caller is still the current activity, so a late clear from an
        // activity that was already replaced keeps the newer one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasCurrentActivity() {
        return currentActivity != null;
    }

    /**
     * Warning: use keystore carefully, especially if you are going to reload it frequently
     * @return initialized android keystore
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    /**
     * @return device id
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setFtuxDone() {
        AppPreferences.putBoolean(
                getApplicationContext(),
                "ftux_is_done",
                true
        );
    }

    public boolean isFtuxDone() {
        return AppPreferences.getBoolean(
                getApplicationContext(),
                "ftux_is_done"
        );
    }

    /**
     * Return current cts host.
     * Initialised from the stored settings on application create
     * @return CTS host
     */
    public String getCtsHost() {
        return ctsHost;
    }

    /**
     * Detects the system notification status of the device
     * @return notifications enabled
     */
    public boolean isSystemNotificationsEnabled() {
        AppOpsManager mAppOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = getApplicationInfo();
        String pkg = getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        boolean status = false;

        // OP_POST_NOTIFICATION and this checkOpNoThrow overload are reached by reflection; any
        // lookup or invocation failure is logged and leaves the result false.
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            int value = (int) opPostNotificationValue.get(Integer.class);

            // Only MODE_ALLOWED counts as enabled; every other mode gives false.
            status = (int) checkOpNoThrowMethod.invoke( mAppOps,value, uid, pkg ) == AppOpsManager.MODE_ALLOWED;
        } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException |
                InvocationTargetException | IllegalAccessException e) {
            AppLog.error(LogCategory.push, "Failed to detect the status of the system notifications", e);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so code called during the rest of onCreate can already use
        // getInstance.
        setInstance(this);

        sessionState = new SessionState();

        deviceId = KeyManager.getDeviceId();

        try {
            // If getInstance throws, keyStore stays null; if load throws, keyStore is assigned but
            // not loaded. Either failure is only logged and startup goes on.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }
        catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            AppLog.error(LogCategory.crypto, "We were unable to open the Android Keystore", e);
        }

        KeyManager.initKeyPair();

        // One branch runs: a migration, or key initialisation when the database needs no
        // migration.
        if (DbMigration.isMigrationNeeded()) {
            // DB migration to new version is required
            AppLog.info(LogCategory.storage, "Starting DB migration");
            DbMigration.migrate();
        } else {
            AppLog.info(LogCategory.storage, "DB does not need to be migrated");
            KeyManager.initKeys();
        }

        // authServiceUUID
        Setting uuidEntry = SettingStore.find("authServiceUUID");
        // Created once and saved, so later launches reuse the same UUID; UUID.fromString throws
        // IllegalArgumentException if the stored text is not a valid UUID.
        if (uuidEntry == null) {
            uuidEntry = new Setting("authServiceUUID", UUID.randomUUID().toString());
            SettingStore.save(uuidEntry);
        }
        authServiceUuid = UUID.fromString(uuidEntry.getValue());

        // ctsHost
        Setting ctsHostEntry = SettingStore.find("ctsHost");
        // With no stored host, setCtsHost sets and saves the default, so later launches take the
        // stored branch.
        if (ctsHostEntry != null) {
            ctsHost = ctsHostEntry.getValue();
        } else {
            setCtsHost("https://devapi.cts.example");
        }

        AppLog.log("Application created.");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AppLog.info(LogCategory.app, "Application terminated.");
    }
}
