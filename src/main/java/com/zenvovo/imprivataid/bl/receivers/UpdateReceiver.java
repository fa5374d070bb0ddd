/*
 * Runs after the app's own package is replaced. It logs the update, resets a stored device-data
 * string, and asks DeviceDataManager to update CTS when the token manager reports IMPR
 * provisioning.
 */
package com.zenvovo.imprivataid.bl.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataManager;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.e(Workflow.app, "On update intent is null");
            return;
        }
        final String action = intent.getAction();
        // Any other action is logged as an error and ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Log.e(Workflow.app, "Incorrect intent specified for update, should be: MY_PACKAGE_REPLACED");
            return;
        }

        Log.i(Workflow.app, "Application was updated. Updating device info against CTS.");
        // The reset happens on every update, even when no CTS update follows because the token is
        // not provisioned.
        SharedPreferencesUtils.setString("DeviceFullDataString", "0");
        if (TokenManager.getInstance().isIMPRProvisioned()) {
            DeviceDataManager.updateCTS();
        }
    }
}
