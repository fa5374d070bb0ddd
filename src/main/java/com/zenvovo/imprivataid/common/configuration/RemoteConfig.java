/*
 * Caches the app's managed restrictions bundle from RestrictionsManager for ten minutes.
 * updateConfiguration re-reads it only when the cache was never filled or has expired. Each fresh
 * read also calls DeviceDataManager.updateCTS. getEnterpriseID reads from whatever bundle is
 * cached and returns an empty string until the first successful update.
 */
package com.zenvovo.imprivataid.common.configuration;

import android.content.RestrictionsManager;
import android.os.Bundle;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.Calendar;
import java.util.Date;

public class RemoteConfig {

    private static RemoteConfig sInstance;
    private Bundle mAppRestrictionsBundle;
    private Date mAppRestrictionsExpirationTime;

    private RemoteConfig() {

        mAppRestrictionsBundle = null;
        mAppRestrictionsExpirationTime = null;
    }

    public static RemoteConfig getInstance() {

        if (sInstance == null) {

            sInstance = new RemoteConfig();
        }

        return sInstance;
    }


    private Boolean isValid() {

        // True only while both fields are set and the expiry is still ahead. For example, a read
        // at minute 0 stays valid until minute 10, after which the next updateConfiguration reads
        // again.
        return mAppRestrictionsBundle != null && mAppRestrictionsExpirationTime != null && mAppRestrictionsExpirationTime.after(new Date());
    }

    public void updateConfiguration() {

        if (isValid()) {

            return;
        }

        RestrictionsManager restrictionsManager = TheApp.getSysService(RestrictionsManager.class);
        // If the manager is null the cache stays as it was, so the next call tries again.
        if (restrictionsManager == null) {

            Log.e(Workflow.app, "RestrictionsManager is null on getApplicationRestrictions() attempt");

            return;
        }

        Log.i(Workflow.app, "Read remote configuration OK");

        mAppRestrictionsBundle = restrictionsManager.getApplicationRestrictions();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 10);
        mAppRestrictionsExpirationTime = cal.getTime();

        // Runs only after a fresh read, never while the cached bundle is still valid.
        DeviceDataManager.updateCTS();
    }

    public String getEnterpriseID() {

        if (mAppRestrictionsBundle != null) {

            return mAppRestrictionsBundle.getString(ConfigZenvovo.ENTERPRISE_ID_KEY_NAME, "");

        } else {

            return "";
        }
    }
}
