/*
 * Adds a confirmation dialog for turning Bluetooth off, and closes waiting dialogs when a
 * "BLE_ADVERTISING_STARTED" broadcast arrives. The receiver is registered through BroadcastHelper
 * in onResume and removed in onPause, so it only reacts while this screen is in front.
 */
package com.zenvovo.imprivataid.ux.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;

import com.zenvovo.imprivataid.R;

import unnamed.BluetoothController;
import unnamed.BroadcastHelper;
import unnamed.DialogHelper;

public class BluetoothActivity extends BaseActivity {

    /**
     * A new instance is created on every onResume. In this class, only the advertising receiver
     * dismisses it.
     */
    ProgressDialog progressDialog;


    /**
     * When advertising starts, closes both the progress dialog and any open DialogHelper dialog.
     */
    private BroadcastReceiver mStartAdvertiseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            DialogHelper.dismiss();
        }
    };

    protected void bluetoothDialog() {
        DialogHelper.builder()
                .setTitle(getString(R.string.switching_off_blth))
                .setMessage(Html.fromHtml(getString(R.string.switch_off_msg)))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.switch_off))
                .setCanceledOnTouchOutside(true)
                .setButtonsVertical(true)
                .setNegativeButton(getString(R.string.cancel))
                .setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button turns Bluetooth off. Cancelling, the negative
                        // button or a tap outside the dialog all leave it on.
                        BluetoothController.getInstance().turnOff();
                    }
                }).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BroadcastHelper.unregister(mStartAdvertiseReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));

        BroadcastHelper.register(mStartAdvertiseReceiver,
                new IntentFilter("BLE_ADVERTISING_STARTED"));
    }
}
