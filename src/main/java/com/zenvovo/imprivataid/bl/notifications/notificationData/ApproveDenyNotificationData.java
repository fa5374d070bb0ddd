/*
 * Reads an approve/deny push out of an Android Bundle. The push id, category and challenge go to
 * the NotificationData parent together with the TokenManager instance, while the display text and
 * an optional expiry are kept here.
 */
package com.zenvovo.imprivataid.bl.notifications.notificationData;

import android.os.Bundle;

import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.common.notificationData.NotificationDataParseException;
import com.zenvovo.imprivataid.bl.core.TokenManager;

import java.util.Objects;

public class ApproveDenyNotificationData extends NotificationData {
    public static final String PUSH_ID_FIELD = "pushAuthId";
    private static final String NOTIFICATION_EXPIRATION_TIME = "notificationExpirationTime";
    private final String mText;
    private Integer mExpirationTime;

    /**
     * Matches exactly two category strings. A null category gives false, because Objects.equals
     * returns false when only one side is null.
     */
    public static boolean isSupportCategory(String category) {
        return Objects.equals(category, "PUSH_TOKEN") || Objects.equals(category, "AUTH_NUMBER_MATCHING");
    }

    ApproveDenyNotificationData(Bundle bundle) throws NotificationDataParseException {
        super(
                bundle.getString(PUSH_ID_FIELD),
                bundle.getString("category"),
                bundle.getString("challenge"),
                TokenManager.getInstance());
        mText = bundle.getString("text");
        // The expiry arrives as a string, so "30" becomes 30. If the key is absent the field stays
        // null, and a non-numeric value makes Integer.parseInt throw NumberFormatException out of
        // the constructor.
        String sExpir = bundle.getString(NOTIFICATION_EXPIRATION_TIME);
        if (sExpir != null) {
            mExpirationTime = Integer.parseInt(sExpir);
        }
    }

    public String getText() {
        return mText;
    }

    public Integer getExpirationTime() {
        return mExpirationTime;
    }
}
