package com.zenvovo.imprivataid.utils;

import com.zenvovo.imprivataid.TheApp;

/**
 * Reads and writes the app's plain settings in TheApp.getAppPreferences() ("IIDSettings").
 */
public final class SharedPreferencesUtils {

    private SharedPreferencesUtils() {
    }

    /**
     * False when the setting was never written.
     */
    public static boolean getBoolean(String tag) {
        return TheApp.getAppPreferences().getBoolean(tag, false);
    }

    public static void setBoolean(String tag, boolean value) {
        TheApp.getAppPreferences().edit().putBoolean(tag, value).apply();
    }

    /**
     * "0" when the setting was never written (GettingYourTokenActivity fetches the device list
     * while the friendly name starts with "0").
     */
    public static String getString(String tag) {
        return TheApp.getAppPreferences().getString(tag, "0");
    }

    public static void setString(String tag, String value) {
        TheApp.getAppPreferences().edit().putString(tag, value).apply();
    }

    public static boolean isTagExist(String tag) {
        return TheApp.getAppPreferences().contains(tag);
    }
}
