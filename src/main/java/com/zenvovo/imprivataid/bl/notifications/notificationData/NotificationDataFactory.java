/*
 * Chooses a NotificationData subclass for an incoming push Bundle by its category string. It
 * returns null when the category is missing or no type claims it.
 */
package com.zenvovo.imprivataid.bl.notifications.notificationData;

import android.os.Bundle;

import com.zenvovo.common.notificationData.BiometricNotificationData;
import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class NotificationDataFactory {
    public NotificationData parse(Bundle bundle) {
        String category = bundle.getString("category");
        if (category == null) {
            Log.e(Workflow.push, "Category for push is absent");
            return null;
        }

        // The checks run in this order, so a category claimed by more than one type goes to the
        // first match. The biometric type also receives the TokenManager instance.
        if (ApproveDenyNotificationData.isSupportCategory(category)) {
            return new ApproveDenyNotificationData(bundle);
        } else if (BiometricNotificationData.isSupportCategory(category)) {
            return new BiometricNotificationData(bundle, TokenManager.getInstance());
        } else if (SymantecNotificationData.isSupportCategory(category)) {
            return new SymantecNotificationData(bundle);
        }

        Log.w(Workflow.push, "Unknown push notification [" + category + "] has received");
        return null;
    }
}
