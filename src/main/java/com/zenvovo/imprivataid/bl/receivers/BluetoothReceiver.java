/*
 * Turns the platform's Bluetooth state-change broadcast into a State value and hands it to every
 * listener in a static set. Because the set is static, all receiver instances share the same
 * listeners. Listeners join with addListener and stay until removeListener is called.
 */
package com.zenvovo.imprivataid.bl.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.HashSet;
import java.util.Set;

public class BluetoothReceiver extends BroadcastReceiver {
    public interface IBluetoothListener {
        void onBluetoothStateChanged(BluetoothReceiver.State state);
    }

    public enum State {
        unknown, turningOn, on, turningOff, off;

        /**
         * Any code other than the four adapter states maps to unknown, including the -1 that
         * onReceive uses when the extra is absent.
         */
        private static State fromCode(int code) {
            switch (code) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    return turningOn;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return turningOff;
                case BluetoothAdapter.STATE_ON:
                    return on;
                case BluetoothAdapter.STATE_OFF:
                    return off;
            }
            return unknown;
        }
    }

    /**
     * A HashSet, so adding the same listener twice keeps one entry, and the order in which
     * listeners are called is not fixed.
     */
    private static Set<IBluetoothListener> sListenerList = new HashSet<>();

    public static void addListener(IBluetoothListener listener) {
        sListenerList.add(listener);
    }

    public static void removeListener(IBluetoothListener listener) {
        sListenerList.remove(listener);
    }

    private void onStateChanged(int bluetoothState) {
        State state = State.fromCode(bluetoothState);
        for (IBluetoothListener listener: sListenerList) {
            listener.onBluetoothStateChanged(state);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. The log records the raw integer code, not the mapped State.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.i(Workflow.bluetooth, "State changed: " + bluetoothState);
            onStateChanged(bluetoothState);
        }
    }
}
