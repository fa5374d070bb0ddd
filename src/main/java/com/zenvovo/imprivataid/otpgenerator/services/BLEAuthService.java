/*
 * Switches HFA foreground mode on or off according to the start intent's action. The start action
 * tells HfaManager to enter foreground and shows the foreground notification under id 1208; the
 * stop action exits foreground and removes the notification.
 */
package com.zenvovo.imprivataid.otpgenerator.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.HfaManager;
import unnamed.Notifications;

public class BLEAuthService extends Service {

    private HfaManager hfaManager;

    private void startForegroundMode() {
        hfaManager.enterForeground();

        Notification note = Notifications.createForegroundNotification(this);
        startForeground(1208, note);
    }

    private void stopForegroundMode() {
        hfaManager.exitForeground();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // hfaManager is fetched here on every start, so the mode methods depend on onStartCommand
        // having run first.
        hfaManager = HfaManager.getInstance();

        //start / stop foreground mode
        if ((intent != null) && (intent.getAction() != null)
                && ("com.zenvovo.imprivataid.stopforeground_action".equals(intent.getAction()))) {
            stopForegroundMode();
        }
        if ((intent != null) && (intent.getAction() != null)
                && ("com.zenvovo.imprivataid.startforeground_action".equals(intent.getAction()))) {
            startForegroundMode();
        }

        // A null intent or any other action changes nothing, and the service is not recreated
        // after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
