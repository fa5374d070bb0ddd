/*
 * Starts or stops the HFA service as the Bluetooth adapter turns on or off, but only once
 * isFtuxDone reports true.
 */
package com.zenvovo.imprivataid.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvovo.imprivataid.MyApplication;

import unnamed.AppLog;
import unnamed.HfaManager;
import unnamed.LogCategory;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Default constructor.
     */
    public BluetoothReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Before that, all broadcasts are ignored.
        if (MyApplication.getInstance().isFtuxDone()) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ON starts the service only when HfaManager reports it enabled; ON with the
                // service disabled falls through to the OFF check, fails it and does nothing.
                // Transitional states and a missing extra, read as -1, match neither branch.
                if ((HfaManager.getInstance().isServiceEnabled())
                        && (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                        == BluetoothAdapter.STATE_ON)) {
                    AppLog.info(LogCategory.app,
                            "Starting HFA service since Bluetooth adapter went ON");
                    HfaManager.getInstance().startHfaService();
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                        == BluetoothAdapter.STATE_OFF) {
                    // OFF stops the service only if it is running; otherwise just a warning is
                    // logged.
                    if (HfaManager.getInstance().isHfaServiceRunning()) {
                        AppLog.info(LogCategory.app,
                                "Stopping HFA service since Bluetooth adapter went OFF");
                        HfaManager.getInstance().stopHfaService();
                    } else {
                        AppLog.warn(LogCategory.app,
                                "Bluetooth adapter went OFF but the HFA service wasn't running");
                    }
                }
            }
        }
    }
}
