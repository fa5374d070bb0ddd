package com.zenvovo.imprivataid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppLog;
import unnamed.HfaManager;
import unnamed.LogCategory;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Default constructor.
     */
    public BootReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AppLog.info(LogCategory.app,
                    "Acme ID started after boot is completed");
            // If Bluetooth is on at boot, the adapter is turned off and on again with a 2000 ms (2
            // s) pause; if off, nothing starts.
            if (HfaManager.getInstance().isBluetoothEnabled()) {
                try {
                    AppLog.info(LogCategory.app, "Bluetooth adapter was ON.");
                    HfaManager.getInstance().disableBluetooth();
                    Thread.sleep(2000);
                    HfaManager.getInstance().enableBluetooth();
                } catch (InterruptedException e) {
                    AppLog.debug(LogCategory.app,
                            "An interruption has occurred while restarting the BT adapter after reboot", e);
                    // Interruption skips enableBluetooth; the interrupt flag is restored for the
                    // calling thread.
                    Thread.currentThread().interrupt();
                }
            } else {
                AppLog.warn(LogCategory.app,
                        "Bluetooth adapter was OFF. Skipping HFA service...");
            }
        }
    }
}
