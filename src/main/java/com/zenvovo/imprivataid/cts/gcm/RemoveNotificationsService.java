package com.zenvovo.imprivataid.cts.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import unnamed.Notifications;

/**
 * This service implements notification expiration.
 */
public class RemoveNotificationsService extends Service implements Runnable {

    /** Handler for running the delayed removal. */
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // Each start cancels the pending removal and reschedules, so only the latest start's delay
        // counts.
        if (mHandler != null) {
            mHandler.removeCallbacks(this);
        } else {
            mHandler = new Handler();
        }

        // A sticky restart delivers a null intent
        mHandler.postDelayed(this, intent != null ? intent.getIntExtra("ExpirationTimeKey", 30000) : 30000);

        // If the process is killed, the system restarts the service with a null intent, which
        // reschedules with the 30000 ms default.
        return START_STICKY;
    }

    /**
     * Removes the push notification once it has expired.
     */
    @Override
    public void run() {

        // kill notification
        Notifications.cancel(1227);

        stopSelf();
    }

}
