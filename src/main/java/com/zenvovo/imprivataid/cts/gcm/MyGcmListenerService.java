package com.zenvovo.imprivataid.cts.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import unnamed.PushHandler;

/**
 * Receives GCM push messages and hands them to the push handler.
 */
public class MyGcmListenerService extends GcmListenerService {

    /**
     * Handles receiving push notifications.
     *
     * @param bundle the bundle of data received via a remote push
     */
    @Override
    public void onMessageReceived(final String from, final Bundle bundle) {
        // The sender argument is ignored; every message bundle goes to the shared push handler.
        PushHandler.getInstance().handleMessage(bundle);
    }
    
}
