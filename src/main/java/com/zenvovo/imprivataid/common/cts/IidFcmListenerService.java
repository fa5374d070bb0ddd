/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message is flattened into a Bundle
 * and parsed by NotificationDataFactory. If parsing yields data, it goes to the
 * IidCloudMessagesManager singleton. New registration tokens are stored through PreferencesDAO,
 * and a SharedPreferences flag records whether storing them worked.
 */
package com.zenvovo.imprivataid.common.cts;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.imprivataid.bl.notifications.IidCloudMessagesManager;
import com.zenvovo.imprivataid.bl.notifications.notificationData.NotificationDataFactory;
import com.zenvovo.imprivataid.common.configuration.ConfigZenvovo;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.Map;

public class IidFcmListenerService extends FirebaseMessagingService {

    private IidCloudMessagesManager mNotificationsManager;

    public IidFcmListenerService() {

        // The manager is fetched once, when the service is constructed, and reused for every
        // message.
        mNotificationsManager = IidCloudMessagesManager.getInstance();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The notification body goes in under "text" first. Data pairs are copied afterwards, so a
        // data entry with the key "text" overwrites the body.
        Bundle payload = new Bundle();

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null && notification.getBody() != null) {

            payload.putString("text", notification.getBody());
        }

        for (Map.Entry<String, String> pushKeyPair : remoteMessage.getData().entrySet()) {

            payload.putString(pushKeyPair.getKey(), pushKeyPair.getValue());
        }

        NotificationDataFactory notificationDataFactory = new NotificationDataFactory();
        // A null result is ignored, so that message gets no further processing.
        NotificationData notificationData = notificationDataFactory.parse(payload);
        if (notificationData != null) {

            mNotificationsManager.process(notificationData);
        }
    }

    @Override
    public void onNewToken(String token) {

        Log.i(Workflow.push, "New push token has received");

        try {

            PreferencesDAO.save(new Preference(ConfigZenvovo.PREF_FCM_TOKEN_ID, token));
            // Set only after the save returns. An exception from either call lands in the catch,
            // which sets the flag back to false.
            SharedPreferencesUtils.setBoolean(ConfigZenvovo.PREF_FCM_TOKEN_CREATED, true);

        } catch (Exception e) {

            Log.x(Workflow.push, "Failed to complete token refresh", e);
            SharedPreferencesUtils.setBoolean(ConfigZenvovo.PREF_FCM_TOKEN_CREATED, false);
        }
    }
}
