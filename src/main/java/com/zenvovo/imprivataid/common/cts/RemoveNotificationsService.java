package com.zenvovo.imprivataid.common.cts;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zenvovo.imprivataid.bl.BusinessLayerFacade;
import com.zenvovo.imprivataid.bl.notifications.Notify;

/**
 * Service for removing expired notifications. Needed for thread working control
 */
@SuppressWarnings("Indentation")
public class RemoveNotificationsService extends Service implements Runnable {

    // Local
    private Handler handler;

    /**
     * Each start cancels any pending run, so only the latest delay counts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // ALways one thread; start again in necessary
        if (null != handler) {
            handler.removeCallbacks(this);
        } else {
            // The Handler binds to the calling thread's Looper, the main thread for service
            // callbacks, so run() executes there.
            handler = new Handler();
        }

        if ((null != intent) && (handler != null)) {

            // Parse delay
            int delay = intent.getIntExtra(Notify.EXPIRATION_TIME_KEY, Notify.DEFAULT_NOTIFICATION_EXPIRATION_TIME);

			handler.postDelayed(this, delay);
        } else {
            // A sticky restart delivers a null intent; the service then stops without scheduling.
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * Calls direct removing (IY notification)
     */
    @Override
    public void run() {
        BusinessLayerFacade.cancelPushNotification();
		// One-shot: the service stops after cancelling.
		stopSelf();
    }

    /**
     * Not supported
     *
     * @param intent intent
     * @return binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
