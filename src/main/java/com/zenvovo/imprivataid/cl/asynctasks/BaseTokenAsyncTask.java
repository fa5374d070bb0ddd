/*
 * Builds a signed provisioning token for subclasses from device, push and application details. A
 * subclass passes a UUID to the constructor, and getWebToken later adds it to the claims as
 * bluetoothUuid. The claims also hold the device certificate, an optional push registration, a
 * version range and an applicationInfo map, and CryptoManager.createJWT signs the whole map.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import android.util.Base64;

import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataManager;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataResponse;
import com.zenvovo.imprivataid.common.configuration.RemoteConfig;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BaseTokenAsyncTask<T1, T2, T3> extends BaseAsyncTask<T1, T2, T3> {

    /**
     * Set once by the constructor and read only by getWebToken.
     */
    private UUID mAuthServiceUUID;

    protected BaseTokenAsyncTask(UUID serviceUUID) {
        mAuthServiceUUID = serviceUUID;
    }

    /**
     * This function collects the device, push and application information needed for the token and then makes
     * a string that conforms to the JWT standard.
     * @return string of the token in the JWT standard
     */
    protected String getWebToken() {
        Map<String, Object> info = new HashMap<>();
        byte[] x509Certificate = CryptoManager.getX509Certificate();
        // Without a certificate no token is built: the method throws rather than return a JWT that
        // lacks devicePublicKey.
        if (x509Certificate == null) {
            Log.e(Workflow.provision, "Provision failed: unable to read public key");
            throw new IllegalArgumentException("Provision failed: unable to read public key");
        }
        // NO_WRAP keeps the Base64 text on a single line, with no line breaks inside the claim
        // value.
        info.put("devicePublicKey", Base64.encodeToString(x509Certificate, Base64.NO_WRAP));

        Preference tokenId = PreferencesDAO.getPreference("tokenID");
        // pushInfo is added only when a push registration ID is stored under "tokenID". Otherwise
        // the token carries no push details and the gap is logged as an error.
        if (tokenId != null) {
            Log.i(Workflow.app, "GCM Token is being updated.");
            Log.d(Workflow.app, "GCM Token id: " + tokenId.getValue());
            Map<String, Object> pushInfo = new HashMap<>();
            pushInfo.put("type", "gcm");
            pushInfo.put("appId", "com.zenvovo.zenvovo-id");
            pushInfo.put("pushDeviceId", tokenId.getValue());
            info.put("pushInfo", pushInfo);
        } else {
            Log.e(Workflow.app, "GCM token is not being updated.");
        }

        info.put("bluetoothUuid", mAuthServiceUUID);

        // set up default versions
        info.put("maximumVersion", 1);
        // With maximumVersion also 1, the token advertises version 1 and no other.
        info.put("minimumVersion", 1);

        DeviceDataResponse dataResponse = DeviceDataManager.getDeviceData();

        // additional info
        Map<String, String> osInfo = new HashMap<>();
        osInfo.put("applicationName",
                TheApp.getAppContext().getResources().getString(com.zenvovo.imprivataid.R.string.app_name));
        osInfo.put("applicationVersion",
                DeviceDataManager.getApplicationVersion(TheApp.getInstance().getApplicationContext()));
        osInfo.put("deviceType", dataResponse.getDeviceType().toString());
        osInfo.put("deviceModel", dataResponse.getDeviceModel().getString());
        osInfo.put("deviceLanguage", dataResponse.getDeviceLanguage().getString());
        osInfo.put("osName", dataResponse.getOsName().getString());
        osInfo.put("osVersion", dataResponse.getOsVersion().getString());

        String enterpriseID = RemoteConfig.getInstance().getEnterpriseID();

        // keep enterprise ID obscure
        if (!enterpriseID.isEmpty()) {
            // Only a masked form reaches the log, keeping the first and last four characters, so
            // "ABCDEFGHIJ" is logged as "ABCD****GHIJ". The full value still goes into the claims.
            String sanitized = enterpriseID.substring(0, 4) + "****"
                    + enterpriseID.substring(enterpriseID.length() - 4);
            Log.i(Workflow.app, "EnterpriseID: " +sanitized );
            osInfo.put("mdmEnterpriseId", enterpriseID);
        } else {
            // An empty enterprise ID leaves mdmEnterpriseId out of applicationInfo entirely.
            Log.i(Workflow.app, "EnterpriseID is empty");
        }

        // put additional info
        info.put("applicationInfo", osInfo);

        return CryptoManager.createJWT(info);
    }
}
