/*
 * Collects device, OS, language and app details for the device info response and keeps the CTS
 * copy current. getDeviceData builds a fresh snapshot each call. updateCTS compares a concatenated
 * fingerprint of those details, stored in shared preferences under "DeviceFullDataString", with
 * the current one, and asks the communication layer to update the token only when they differ. The
 * stored value "0" marks no fingerprint and is written back after a failed update so the next
 * check resends.
 */
package com.zenvovo.imprivataid.bl.core.messages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.ble.IidBleManager;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.common.configuration.RemoteConfig;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.lang.reflect.Field;
import java.util.Locale;

public final class DeviceDataManager {
    private DeviceDataManager() {
        throw new IllegalAccessError("DeviceDataManager");
    }

    /**
     * Reads every value now, so changes in locale, friendly name or app version show up in the
     * next response; device type is always reported as smartphone.
     */
    public static DeviceDataResponse getDeviceData() {
        DeviceType deviceType = DeviceType.smartphone;
        String deviceModel = getDeviceModel();
        String osName = getAndroidName();
        String osVersion = getAndroidVersion();
        String language = getAndroidLanguage();
        String androidReleaseVersion = getAndroidReleaseVersion();
        String appName = getApplicationName(TheApp.getInstance().getApplicationContext());
        return new DeviceDataResponse(deviceType, language, deviceModel, osName, osVersion, androidReleaseVersion, appName);
    }

    private static String getApplicationName(Context context) {
        // Appends the version after a space; a missing package version yields the text "null".
        return context.getResources().getString(R.string.app_name) + " " + getApplicationVersion(context);
    }

    /**
     * Returns null when the package manager cannot find this app's own package, after logging the
     * exception.
     */
    public static String getApplicationVersion(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.x(Workflow.network, exception);
        }
        return (packageInfo != null) ? packageInfo.versionName : null;
    }

    /**
     * Sends only when a token exists and the stored fingerprint differs from the current one.
     * Short-circuit means isDataUpdated, which may write, runs only with a token. A failed update
     * clears the stored fingerprint, so the next check sends again.
     */
    public static void updateCTS() {
        IMPRToken imprToken = TokensDAO.getImprToken();

        if (imprToken != null && !isDataUpdated()) {
            Log.i(Workflow.app, "Sending update of device info to CTS.");
            // On success the fingerprint is recomputed inside the callback, so the stored value
            // reflects the data at completion, not at the comparison.
            CommunicationLayerFacade.updateToken(IidBleManager.getInstance().getAuthServiceUUID(), imprToken.getCredentialId(), result -> {
                if (result) {
                    saveDeviceFullDataString();
                } else {
                    // isDataUpdated may have saved it before sending: cleared, the next check sends
                    SharedPreferencesUtils.setString("DeviceFullDataString", "0");
                }
            });
        } else {
            Log.i(Workflow.app, "No need to update device info on CTS.");
        }
    }

    private static String getDeviceName() {
        // May return null when the setting is absent; in the fingerprint a null appends "null".
        return Settings.Global.getString(TheApp.getAppContext().getContentResolver(), Settings.Global.DEVICE_NAME);
    }

    /**
     * A stored "phone_friendly_name" overrides the build model, so renaming the phone changes both
     * the response and the fingerprint.
     */
    private static String getDeviceModel() {
        String phoneFriendlyName = Build.MODEL;
        if (SharedPreferencesUtils.isTagExist("phone_friendly_name"))
            phoneFriendlyName = SharedPreferencesUtils.getString("phone_friendly_name");
        return phoneFriendlyName;
    }

    /**
     * Finds the VERSION_CODES constant whose value equals SDK_INT and returns "Android " plus its
     * name. The fields are static, so the object passed to getInt is ignored; getFields has no
     * defined order, so if two constants share the value either name may win.
     */
    private static String getAndroidName() {
        String deviceOSName = "";
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String fieldName = field.getName();
            try {
                int fieldValue = field.getInt(new Object());
                if (fieldValue == Build.VERSION.SDK_INT) {
                    deviceOSName = "Android " + fieldName;
                    break;
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // IllegalArgumentException: a field that is no int, such as the one Robolectric's
                // instrumentation adds to every class it runs.
                Log.x(Workflow.app, "Error getting Android name", e);
            }
        }

        // Reached when no int constant matched the running SDK level.
        if (deviceOSName.isEmpty()) {
            Log.e(Workflow.app, "");
            deviceOSName = "Android version Unknown";
        }

        return deviceOSName;

    }

    private static String getAndroidVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    private static String getAndroidReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    private static String getAndroidLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Concatenates without separators, so it is only fit for equality checks; changing the parts
     * or their order makes every stored value differ once and triggers one resend per device. A
     * missing tokenID preference contributes nothing.
     */
    private static String getDeviceFullDataString() {
        Preference preferenceTokenId = PreferencesDAO.getPreference("tokenID");
        StringBuilder sb = new StringBuilder();

        if (preferenceTokenId != null) {
            sb.append(preferenceTokenId.getValue());
        }

        sb.append(DeviceDataManager.getDeviceName());
        sb.append(DeviceDataManager.getDeviceModel());
        sb.append(DeviceDataManager.getAndroidLanguage());
        sb.append(DeviceDataManager.getAndroidName());
        sb.append(DeviceDataManager.getAndroidVersion());
        sb.append(DeviceDataManager.getApplicationName(TheApp.getInstance().getApplicationContext()));
        sb.append(DeviceDataManager.getApplicationVersion(TheApp.getInstance().getApplicationContext()));
        sb.append(IidBleManager.getInstance().isHfaSupportedOnDevice());
        sb.append(RemoteConfig.getInstance().getEnterpriseID());

        return sb.toString();
    }

    private static void saveDeviceFullDataString() {
        Log.i(Workflow.app, "Saving current device info...");
        SharedPreferencesUtils.setString("DeviceFullDataString", getDeviceFullDataString());
    }

    private static String getStoredDeviceFullDataString() {
        return SharedPreferencesUtils.getString("DeviceFullDataString");
    }

    /**
     * Returns true when the stored fingerprint matches the current one. With the "0" sentinel it
     * stores the current fingerprint before any send and reports false, so updateCTS still sends.
     */
    private static boolean isDataUpdated() {
        String strFromPreferences = getStoredDeviceFullDataString();
        if ("0".equals(strFromPreferences)) {
            Log.w(Workflow.app, "No previous device info was found");
            saveDeviceFullDataString();
            return false;
        }

        Log.d(Workflow.app, "Previous device info was found");
        // Any difference, including a new token id, app version or enterprise ID, counts as
        // changed.
        return strFromPreferences.equals(getDeviceFullDataString());
    }
}
