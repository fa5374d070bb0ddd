package com.zenvovo.imprivataid.bl.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives BOOT_COMPLETED. Its arrival starts the app, whose start activates the enabled features
 * (and so the foreground service); it is also handed to the subscribed listeners, e.g. a
 * foreground-service start that Android refused earlier.
 */
public class BootReceiver extends BroadcastReceiver {

    public interface IBootEventsListener {
        void onBootEvent(String action);
    }

    private static final List<IBootEventsListener> sListeners = new CopyOnWriteArrayList<>();

    /**
     * Default constructor.
     */
    public BootReceiver() {
        super();
    }

    public static void subscribeForEvents(IBootEventsListener listener) {
        sListeners.add(listener);
    }

    public static void unsubscribeFromEvents(IBootEventsListener listener) {
        sListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(Workflow.app, "Zenvovo ID started after boot is completed");
            for (IBootEventsListener listener : sListeners) {
                listener.onBootEvent(intent.getAction());
            }
        }
    }
}
