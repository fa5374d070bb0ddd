/*
 * Holds preference key names, intent action strings and a request code shared across the app. The
 * private constructor throws, so the class is never instantiated.
 */
package com.zenvovo.imprivataid.common.configuration;

public class ConfigZenvovo {

    // On the phone
    public static final String PREF_CTS_HOST = "ctsHost";
    public static final String PREF_FTUX_DONE = "ftux_is_done";
    /**
     * The key string differs from the constant's name. Stored values live under "first_auth", so
     * changing the string would lose existing enrollment state.
     */
    public static final String PREF_IS_ENROLLED = "first_auth";
    /**
     * IidFcmListenerService saves the push token under this key through PreferencesDAO, not
     * through SharedPreferences.
     */
    public static final String PREF_FCM_TOKEN_ID = "tokenID";
    /**
     * Boolean that IidFcmListenerService sets true after it saves a new push token, and false if
     * saving throws.
     */
    public static final String PREF_FCM_TOKEN_CREATED = "sent_token_to_server";
    public static final String PREF_PHONE_FRIENDLY_NAME = "phone_friendly_name";
    public static final String PREF_CRYPTO_KEYS_VERSION = "cryptoKeysVersion";
    public static final String PREF_RSA2048_EXPIRATION_DATE = "rsa2048ExpirationDate";

    /**
     * RemoteConfig.getEnterpriseID looks up this key in the managed restrictions bundle, so it
     * must match the key the restriction is delivered under, including its spelling.
     */
    public static final String ENTERPRISE_ID_KEY_NAME = "mdmEnterpiseId";

    // Actions
    public static final String APPROVE_ACTION = "com.zenvovo.imprivataid.approve_notification";
    public static final String DENY_ACTION = "com.zenvovo.imprivataid.deny_notification";
    public final static String MAIN_ACTION = "com.zenvovo.imprivataid.main_action";
    public final static String STARTFOREGROUND_ACTION = "com.zenvovo.imprivataid.startforeground_action";
    public final static String STOPFOREGROUND_ACTION = "com.zenvovo.imprivataid.stopforeground_action";

    public final static String MFA_SHOW_ACTION = "com.zenvovo.imprivataid.datapush.showmfa";
    public final static String MFA_REPLY_ACTION = "com.zenvovo.imprivataid.datapush.replymfa";
    public final static String DATA_PUSH_CANCEL_ACTION = "com.zenvovo.imprivataid.datapush.cancel";

    public final static String FACEBIO_SHOW_ACTION = "com.zenvovo.imprivataid.datapush.showFaceBio";
    public final static String FACEBIO_CONTINUE_ACTION = "com.zenvovo.imprivataid.faceBio.continue";

    public final static int PENDING_CODE = 8674;

    private ConfigZenvovo() {
        throw new IllegalAccessError("ConfigZenvovo");
    }
}
