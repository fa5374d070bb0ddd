package com.zenvovo.stubs.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the radio under Robolectric's GATT server shadow, which has no notification path:
 * a notification is handed to the connected central, here a list the test reads as the
 * workstation receiving it.
 */
@Implements(BluetoothGattServer.class)
public class ShadowNotifyingGattServer extends ShadowBluetoothGattServer {

    private final List<byte[]> notified = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
        notified.add(characteristic.getValue().clone());
        return true;
    }

    /** The notified values in the order they went out. */
    public List<byte[]> notified() {
        return notified;
    }
}
