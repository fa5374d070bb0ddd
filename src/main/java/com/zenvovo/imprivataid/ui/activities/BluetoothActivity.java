/*
 * Closes waiting UI when a BLE_ADVERTISING_STARTED broadcast arrives. A receiver registered in
 * onResume and unregistered in onPause dismisses this activity's progress dialog and any dialog
 * held by Notify. Register and unregister have to stay paired, because unregistering a receiver
 * that was never registered throws.
 */
package com.zenvovo.imprivataid.ui.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.notifications.Notify;

public class BluetoothActivity extends BaseActivity {

    private BroadcastReceiver mStartAdvertiseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            Notify.dismissDialog();
        }
    };

    private ProgressDialog mProgressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34, a receiver registered on a context has to declare whether it is
            // exported; earlier versions take no flag.
            TheApp.getAppContext().registerReceiver(mStartAdvertiseReceiver, new IntentFilter("BLE_ADVERTISING_STARTED"), Context.RECEIVER_EXPORTED);
        } else {
            TheApp.getAppContext().registerReceiver(mStartAdvertiseReceiver, new IntentFilter("BLE_ADVERTISING_STARTED"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TheApp.getAppContext().unregisterReceiver(mStartAdvertiseReceiver);
    }
}
