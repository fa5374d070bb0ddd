/*
 * Shared string and timing constants for log upload, crash-restart limits, preference names,
 * intent extras and the troubleshooting page address.
 */
package com.zenvovo.imprivataid.common;

public final class Constants {

    public static final String BLE_START_ADVERTISE_ACTION = "BLE_ADVERTISING_STARTED";
    public static final String URL_FOR_UPLOADING_LOG = "https://logs.example/uploads/";
    public static final int LOGS_UPLOAD_DELAY = 10000; // millisec

    /**
     * Boundary string for the multipart log upload; it must not appear anywhere inside the
     * uploaded content.
     */
    public static final String BOUNDARY_FOR_UPLOADING_LOGS = "----WebKitFormBoundary1vYTBokSexGPnnpk";

    public static final int MAX_APP_RESTARTS_AFTER_CRASHES = 5;
    public static final int RESTART_APP_DELAY_MS = 100;
    public static final long RECURRENT_CRASHES_COUNTING_PERIOD = 10_000;

    // Shared Preferences
    public static final String APP_PREFERENCES_NAME = "IIDSettings";
    public static final String AUTH_SERVICE_UUID_PREFERENCE_NAME = "authServiceUUID";

    public static final String INTENT_IS_INTRO_SETTINGS_EXTRA = "com.zenvovo.imprivataid.isintrosettings";
    public static final String INTENT_ACCEPT_INTRO_INSTRUCTIONS_EXTRA = "com.zenvovo.imprivataid.acceptintroinstructions";
    public static final String INTENT_BROWSER_URL_EXTRA = "com.zenvovo.imprivataid.browserurl";

    public static final String TROUBLESHOOTING_URL = "https://support.example/app/troubleshooting";

    /**
     * The private constructor leaves the class as a holder of constants only.
     */
    private Constants() { }

}
