/*
 * Fetches a GCM registration token, sends it to CTS as the tokenID device property and records in
 * the sent_token_to_server preference whether that worked. It then sends a local
 * registrationComplete broadcast either way.
 */
package com.zenvovo.imprivataid.cts.gcm;

import android.app.IntentService;
import android.content.Intent;

import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.DeviceInfoUpdater;
import unnamed.DeviceProperty;
import unnamed.GcmInstanceId;
import unnamed.LocalBroadcaster;
import unnamed.LogCategory;

public class RegistrationIntentService extends IntentService {

    /**
     * Constructs the class.
     */
    public RegistrationIntentService() {
        super("AcmeID GCM Registration Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GcmInstanceId instanceID = GcmInstanceId.getInstance(this);

            AppLog.debug(LogCategory.push, "CTS project number: YOUR_GCM_SENDER_ID");

            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);
            AppLog.debug(LogCategory.push, "My GCM token has been received");

            // Refresh the token on CTS
            DeviceInfoUpdater.update(new DeviceProperty("tokenID", token));

            // Set true only after DeviceInfoUpdater.update returns without throwing.
            AppPreferences.putBoolean(this, "sent_token_to_server", true);
        } catch (Exception e) {
            // Any exception from fetching or uploading the token lands here, so the flag is
            // cleared and the broadcast below still goes out.
            AppLog.error(LogCategory.push, "Failed to complete token refresh", e);
 
            AppPreferences.putBoolean(this, "sent_token_to_server", false);
        }

        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // The intent carries no extras, so success is recorded only in the preference.
        LocalBroadcaster.getInstance(this).sendBroadcast(registrationComplete);
    }
}
