/*
 * Turns connectivity status changes and Bluetooth state changes into BlEvent values for a single
 * UI listener, and sends a one-time enrolled event. The singleton subscribes itself to
 * ConnectivityManager and BluetoothReceiver when it is first created. Events that arrive while no
 * listener is set are dropped, not queued.
 */
package com.zenvovo.imprivataid.bl;

import com.zenvovo.imprivataid.bl.ConnectivityManager.Status;
import com.zenvovo.imprivataid.bl.receivers.BluetoothReceiver;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class BusinessLayerManager implements ConnectivityManager.IConnectivityChangeListener,
        BluetoothReceiver.IBluetoothListener {

    private IBlEventsListener mBlEventsListener;

    private static class Singleton {
        private static BusinessLayerManager sInstance = new BusinessLayerManager();
    }

    public static BusinessLayerManager getInstance() {
        return Singleton.sInstance;
    }

    private BusinessLayerManager() {
        // This call creates ConnectivityManager first, and its initial status check runs before
        // this subscription exists. The startup status therefore produces no event here; only
        // later changes do.
        ConnectivityManager.getInstance().subscribeForConnectivityChanges(this);

        BluetoothReceiver.addListener(this);
    }

    void setBlEventsListener(IBlEventsListener blEventsListener) {
        this.mBlEventsListener = blEventsListener;
    }

    @Override
    public void onConnectionChanged(Status status) {
        if (mBlEventsListener == null) {
            return;
        }

        // noConnection sends one event, while ctsOnline sends connectedToInternet followed by
        // ctsAvailable.
        if (status == Status.noConnection) {
            mBlEventsListener.onEvent(BlEvent.disconnectedFromInternet);
        } else {
            mBlEventsListener.onEvent(BlEvent.connectedToInternet);
        }
        if (status == Status.ctsOnline) {
            mBlEventsListener.onEvent(BlEvent.ctsAvailable);
        }
    }

    @Override
    public void onBluetoothStateChanged(BluetoothReceiver.State state) {
        if (mBlEventsListener == null) {
            return;
        }

        if (state == BluetoothReceiver.State.on) {
            mBlEventsListener.onEvent(BlEvent.connectedToBluetooth);
        } else if (state == BluetoothReceiver.State.off) {
            mBlEventsListener.onEvent(BlEvent.disconnectedFromBluetooth);
        }
    }

    public void onEnrolled() {
        // The first_auth flag is written before the listener check. If no listener is set at that
        // moment, the enrolled event is never sent on later calls either.
        if (!SharedPreferencesUtils.getBoolean("first_auth")) {
            Log.i(Workflow.general, "Example ID is enrolled on a workstation.");
            SharedPreferencesUtils.setBoolean("first_auth", true);
            if (mBlEventsListener == null) {
                return;
            }
            mBlEventsListener.onEvent(BlEvent.enrolled);
        }
    }
}
