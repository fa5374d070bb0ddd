/*
 * Starts and stops connectable BLE advertising of the auth service UUID supplied by IidBleManager.
 * A successful start is reported through a BLE_ADVERTISING_STARTED broadcast. startAdvertising
 * fetches the advertiser anew on each call and stops any earlier advertising before starting
 * again. It keeps one callback across calls because Android's stopAdvertising identifies the
 * advertising set by that same callback instance.
 */
package com.zenvovo.imprivataid.bl.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.ParcelUuid;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataManager;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataResponse;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.UUID;

class IidBleAdvertiser
{
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    private AdvertiseCallback mAdvertiseCallback;

    public void startAdvertising()
    {
        BluetoothAdapter mBluetoothAdapter = TheApp.getBluetoothManager().getAdapter();
        // Android returns a null advertiser when Bluetooth is off or the chip cannot advertise; in
        // that case the method only logs and starts nothing.
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

        if(mBluetoothLeAdvertiser == null)
        {
            Log.i(Workflow.bluetooth, "Bluetooth advertiser is null");
            Log.w(Workflow.bluetooth, "Device does not support HFA");
        }
        else
        {
            // Stopping first matters because the callback is reused: a start with a callback that
            // is still running is rejected as already started.
            stopAdvertising();

            // Created once and kept, so stopAdvertising can match whatever set is currently
            // running.
            if(mAdvertiseCallback == null)
            {
                mAdvertiseCallback = new AdvertiseCallback()
                {
                    @Override
                    public void onStartSuccess(AdvertiseSettings settingsInEffect)
                    {
                        super.onStartSuccess(settingsInEffect);
                        Log.i(Workflow.bluetooth, "Advertising was started");
                        Intent intent = new Intent("BLE_ADVERTISING_STARTED");
                        TheApp.getAppContext().sendBroadcast(intent);
                    }
                };
            }

            // Settings and data are rebuilt on every start, and the UUID comes from the
            // preference-backed value in IidBleManager.
            mBluetoothLeAdvertiser.startAdvertising(createAdvSettings(), createFMPAdvertiseData(IidBleManager.getInstance().getAuthServiceUUID()), mAdvertiseCallback); // TODO THE DATA TO BE SURE WE NOT SAVE A CONNECTION IF FMP DOESNT EXIST...
            Log.i(Workflow.bluetooth, "StartedAdvertising");
        }
    }

    public void stopAdvertising()
    {
        // Before any start both fields are null, so an early stop only logs.
        if(mBluetoothLeAdvertiser != null && mAdvertiseCallback != null)
        {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }

        Log.i(Workflow.bluetooth, "StopAdvertising");
    }

    private static AdvertiseSettings createAdvSettings() {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        builder.setConnectable(true);
        // A timeout of 0 means advertising runs until it is stopped explicitly.
        builder.setTimeout(0);
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return builder.build();
    }

    /**
     * Only the service UUID goes into the packet; the adapter address and the device data are read
     * just for the debug logs.
     */
    private AdvertiseData createFMPAdvertiseData(UUID advserviceUUID)
    {
        BluetoothAdapter mBluetoothAdapter = TheApp.getBluetoothManager().getAdapter();
        String address = mBluetoothAdapter.getAddress();

        Log.d(Workflow.bluetooth, "Advertise UUID: " + advserviceUUID.toString() + ", address: " + address);

        DeviceDataResponse data = DeviceDataManager.getDeviceData();
        Log.d(Workflow.bluetooth, "Device data: " +
                data.getDeviceModel().getString() + "-" +
                data.getOsFullName().getString() + "-" +
                data.getOsVersion().getString());

        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        builder.setIncludeDeviceName(false);
        builder.setIncludeTxPowerLevel(false);
        builder.addServiceUuid(ParcelUuid.fromString(advserviceUUID.toString()));
        return builder.build();
    }
}
