/*
 * Finds the current handset in a device list fetched over HTTP and saves a readable name for it in
 * preferences. doInBackground splits the response into lines and hands each to processDeviceInfo
 * until one matches. Request failures and IO errors are only logged, and then nothing is stored.
 */
package com.zenvovo.imprivataid.asynctasks;

import com.zenvovo.imprivataid.MyApplication;

import java.io.IOException;

import unnamed.ApiResponse;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.HttpApi;
import unnamed.LogCategory;
import unnamed.ResponseStatus;

/**
 * Looks up this device in the downloaded device list and stores its friendly name.
 */
public class GetDevicesAsyncTask extends BaseAsyncTask<Void, Void, Void> {

    private boolean processDeviceInfo(String device) {
        String serviceInfo = null;
        String manufacturer = null;
        String[] deviceInfo = device.split(",");
        // Only lines with exactly four comma-separated fields are checked; a name holding a comma
        // gives more fields and the line is skipped. Example: "Acme,Phone X,,AX1" with Build.MODEL
        // "ax1" matches case-insensitively and stores "Acme Phone X (AX1)".
        if (deviceInfo.length == 4) {
            // line format: manufacturer,name,...,model
            manufacturer = deviceInfo[0];
            serviceInfo = deviceInfo[1];
            String model = deviceInfo[3];
            if (android.os.Build.MODEL.equalsIgnoreCase(model)) {
                String deviceLabel = serviceInfo;
                // The manufacturer is prefixed only when the name does not already contain it, so
                // "Acme,Acme One,,A1" yields "Acme One (A1)".
                if (!deviceLabel.contains(manufacturer)) {
                    deviceLabel = manufacturer + " " + serviceInfo;
                }
                deviceLabel = deviceLabel + " (" + model + ")";
                AppPreferences.putString(
                        MyApplication.getInstance().getApplicationContext(),
                        "phone_friendly_name",
                        deviceLabel
                );
                return true;
            }
        }
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            ApiResponse response = HttpApi.fetchDeviceList();
            boolean devideFound = false;
            if (response.isSuccessful()) {
                String devices[] = response.getBody().split("\n");
                for(String device : devices) {
                    // The first matching line wins; later lines for the same model are not read.
                    devideFound = processDeviceInfo(device);
                    if (devideFound) {
                        break;
                    }

                }
            } else {
                AppLog.error(LogCategory.app, "Device friendly name from Google failed." + ResponseStatus.fromCode(response.getStatusCode()).toString() + ", " + response.getBody());
            }
        } catch (IOException e) {
            AppLog.error(LogCategory.app, "We were unable to grab the device friendly name from Google", e);
        }
        return null;
    }
}
