/*
 * Holds the data of a provisioning or enrollment push. The constructor reads a required provision
 * id and three optional strings from the Bundle. getTokenData then packs them, plus the fixed auth
 * suite, into a JSONObject under the same keys used to read them.
 */
package com.zenvovo.imprivataid.bl.notifications.notificationData;

import android.os.Bundle;

import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.common.notificationData.NotificationDataParseException;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.fenvarel.mvip.CredSuite;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SymantecNotificationData extends NotificationData {
    private String mProvisionId;
    private String mActivationCode;
    private String mCredentialIdPrefix;
    private String mVipServiceUrl;
    /**
     * These constants serve both as Bundle keys in the constructor and as JSON keys in
     * getTokenData, so renaming one changes both formats at once.
     */
    public static final String PROVISION_ID_TOKEN_KEY = "symantecProvisionId";
    public static final String ACTIVATION_CODE_TOKEN_KEY = "activationCode";
    public static final String CREDENTIAL_PREFIX_TOKEN_KEY = "credentialIdPrefix";
    public static final String VIP_SERVICE_TOKEN_KEY = "vipServiceUrl";
    public static final String AUTH_SUITE_TOKEN_KEY = "authSuite";

    public static boolean isSupportCategory(String category) {
        return Objects.equals(category, "PROV_SYMANTEC") || Objects.equals(category, "ENROLL_SYMANTEC");
    }

    SymantecNotificationData(Bundle bundle) throws NotificationDataParseException {
        super("", //pushId is not presented in symantec notification data
                bundle.getString("category"),
                bundle.getString("challenge"),
                TokenManager.getInstance());
        String provisionId = bundle.getString(PROVISION_ID_TOKEN_KEY);
        // Only the provision id is mandatory: without it construction fails with
        // NotificationDataParseException, while the activation code, prefix and service URL may
        // stay null.
        if (provisionId == null) {
            throw new NotificationDataParseException();
        }
        mProvisionId = provisionId;
        mActivationCode = bundle.getString(ACTIVATION_CODE_TOKEN_KEY);
        mCredentialIdPrefix = bundle.getString(CREDENTIAL_PREFIX_TOKEN_KEY);
        mVipServiceUrl = bundle.getString(VIP_SERVICE_TOKEN_KEY);
    }

    public String getProvisionId() {
        return mProvisionId;
    }

    public String getActivationCode() {
        return mActivationCode;
    }

    public String getCredentialIdPrefix() {
        return mCredentialIdPrefix;
    }

    public String getVipServiceUrl() {
        return mVipServiceUrl;
    }

    /**
     * Always CredSuite.AUTH, whatever the category, so provisioning and enrollment pushes report
     * the same suite.
     */
    public CredSuite getAuthSuite() {
        return CredSuite.AUTH;
    }

    /**
     * JSONObject.put removes the key when given a null value, so an absent optional field produces
     * no key at all rather than a JSON null. For example, a push with no activation code yields an
     * object without "activationCode".
     */
    public JSONObject getTokenData() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(PROVISION_ID_TOKEN_KEY, mProvisionId);
        obj.put(ACTIVATION_CODE_TOKEN_KEY, mActivationCode);
        obj.put(CREDENTIAL_PREFIX_TOKEN_KEY, mCredentialIdPrefix);
        obj.put(VIP_SERVICE_TOKEN_KEY, mVipServiceUrl);
        obj.put(AUTH_SUITE_TOKEN_KEY, getAuthSuite());
        return obj;
    }
}
