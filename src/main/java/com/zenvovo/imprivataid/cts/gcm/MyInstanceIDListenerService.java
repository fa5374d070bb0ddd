package com.zenvovo.imprivataid.cts.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import unnamed.AppLog;
import unnamed.LogCategory;

/**
 * All work for a refreshed token is delegated to RegistrationIntentService, so this service holds
 * no state.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Handles a refresh of the GCM instance id token by
     * starting the registration intent service again.
     */
    @Override
    public void onTokenRefresh() {
        AppLog.info(LogCategory.push, "GCM instance id token refresh");

        // Start Intent Service to fetch the new token and send it to CTS.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
    
}
