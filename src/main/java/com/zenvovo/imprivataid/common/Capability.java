/*
 * Lists the device capabilities the app depends on. Each has a dialog title and message string
 * resource, a granting priority and, where runtime permissions are needed, the Android permission
 * names to request. isDeviceEnabled checks the live state of the matching subsystem: the default
 * Bluetooth adapter, notification settings through IidNotificationManager, or connection status
 * through ConnectivityManager.
 */
package com.zenvovo.imprivataid.common;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.bl.ConnectivityManager;
import com.zenvovo.imprivataid.bl.notifications.IidNotificationManager;

public enum  Capability {

    activityRecognition(4, R.string.dialog_activity_recognition_title, R.string.dialog_activity_recognition_desc, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}),
    notifications(3, R.string.dialog_title_notifications_required, R.string.dialog_message_notifications_required, new String[]{Manifest.permission.POST_NOTIFICATIONS}),
    bluetooth(2, R.string.dialog_title_bluetooth_required, R.string.dialog_message_bluetooth_required, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE}),
    /**
     * Built with the three-argument constructor, so its permissions array is null and
     * hasPermissions returns false.
     */
    internet(1, R.string.UXM_IMPID_NOINTERNET_TITLE, R.string.UXM_IMPID_NOINTERNET);

    private int mTitleResId;
    private int mMessageResId;
    /**
     * Values run from 1 for internet to 4 for activityRecognition; this enum only stores the
     * number and does nothing with it.
     */
    private int mGrantingPriority;
    private String[] mPermissions;


    Capability(int grantingPriority, int titleResId, int descResId){
        this.mGrantingPriority = grantingPriority;
        this.mTitleResId = titleResId;
        this.mMessageResId = descResId;
        this.mPermissions = null;
    }
    Capability(int grantingPriority, int titleResId, int descResId, String[] permissions){
        this.mGrantingPriority = grantingPriority;
        this.mTitleResId = titleResId;
        this.mMessageResId = descResId;
        this.mPermissions = permissions;
    }

    public int getTitleResId(){
        return this.mTitleResId;
    }

    public int getMessageResId(){
        return this.mMessageResId;
    }

    public int getGrantingPriority(){
        return this.mGrantingPriority;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes the constant;
     * returns null for internet.
     */
    public String[] getPermissions(){
        return this.mPermissions;
    }

    public boolean hasPermissions(){
        return this.mPermissions != null;
    }

    /**
     * activityRecognition, and any case without its own branch, reports true without checking
     * anything. bluetooth reports false when the device has no adapter at all.
     */
    public boolean isDeviceEnabled(){
        switch (this) {
            case bluetooth:
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if(adapter == null) {
                    return false;
                } else {
                    return BluetoothAdapter.getDefaultAdapter().isEnabled();
                }
            case notifications:
                return IidNotificationManager.getInstance().areNotificationsEnabled();
            case internet:
                return ConnectivityManager.getInstance().getConnectionStatus().isConnectionAvailable();
            case activityRecognition:
                return true;
            default:
                return true;
        }
    }
}
