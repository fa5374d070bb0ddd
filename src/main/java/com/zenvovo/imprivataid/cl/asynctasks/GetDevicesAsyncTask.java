/*
 * Finds a readable name for the current phone model and stores it in shared preferences. A
 * GET_FRIENDLY_NAME request with no credentials and no body returns a text table.
 * processDeviceInfo checks its newline-separated rows one by one, and the loop stops at the first
 * row that matches Build.MODEL.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import android.os.Build;

import com.zenvovo.imprivataid.cl.requests.GetSupportedDevicesRequest;
import com.zenvovo.imprivataid.cl.responses.HttpResponseCode;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.io.IOException;

public class GetDevicesAsyncTask extends BaseAsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            Response response = tryRequest("GET_FRIENDLY_NAME",
                                            null, null, GetSupportedDevicesRequest.getRetries());
            if (response.isSuccess()) {
                String devicePage = response.getBody();
                String [] rows = devicePage.split("\n");
                for (String data : rows) {
                    if (processDeviceInfo(data)) {
                        break;
                    }
                }
            } else {
                String responseAsText = HttpResponseCode.fromInt(response.getCode()).toString();
                String failedResult = "Device friendly name from Google failed. " + responseAsText + ", " + response.getBody();
                Log.e(Workflow.app, failedResult);
            }
        } catch (IOException e) {
            Log.x(Workflow.app, "We were unable to grab the device friendly name from Google", e);
        }

        return null;
    }

    /**
     * Returns true only when the row has exactly four comma-separated fields and the fourth equals
     * Build.MODEL, ignoring case. The third field is unused, and a row with a comma inside a field
     * has a different count and is skipped.
     */
    private boolean processDeviceInfo(String row) {
        String[] values = row.split(",");
        if (values.length == 4) {
            String manufacturer = values[0];
            String friendlyName = values[1];
            String model = values[3];

            if (Build.MODEL.equalsIgnoreCase(model)) {
                String phoneFriendlyName;
                // The manufacturer is prefixed only when the friendly name does not contain it,
                // compared case-sensitively. "Maker,Maker One,x,M100" gives "Maker One (M100)",
                // and "Maker,One,x,M100" gives the same.
                if (friendlyName.contains(manufacturer)) {
                    phoneFriendlyName = friendlyName + " (" + model + ")";
                } else {
                    phoneFriendlyName = manufacturer + " " + friendlyName + " (" + model + ")";
                }

                SharedPreferencesUtils.setString("phone_friendly_name", phoneFriendlyName);

                return true;
            }
        }

        return false;
    }
}
