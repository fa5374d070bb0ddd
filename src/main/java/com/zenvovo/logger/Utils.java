package com.zenvovo.logger;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * Helpers for the log file: the device description written at the top of each log and appended
 * to uploaded logs, and file-name-safe strings.
 */
public final class Utils {

    private Utils() {
        // intentionally empty
    }

    /**
     * Describes the device and the app version, e.g.
     * "Device: Google Pixel 8 | Android 15 (API 35) | App: com.zenvovo.imprivataid 2026.1.1.144".
     */
    public static String getDeviceInfo(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "LOCAL_BUILD";
        }
        return String.format(Locale.US, "Device: %s %s | Android %s (API %d) | App: %s %s",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                context.getPackageName(), versionName);
    }

    /**
     * Replaces every character other than letters, digits, '.', '-' and '_' with '_', so
     * "2026.1.1 (144)" becomes "2026.1.1__144_".
     */
    public static String toFileNamingSafeString(String value) {
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
