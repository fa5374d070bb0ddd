/*
 * Sets up the two notification channels the app posts to and builds the persistent service
 * notification. On Android 8.0 and later, initializeNotifications registers a high-importance push
 * channel and a low-importance permanent channel. It must run before anything is posted on those
 * ids, because the system does not show notifications sent to a channel that does not exist.
 * createHfaRunningNotification builds an ongoing, silent notification on the permanent channel for
 * a service. The remaining methods cancel the push notification by its build-config id and report
 * whether push notifications can appear.
 */
package com.zenvovo.imprivataid.bl.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zenvovo.common.ramStorage.IRamStorage;
import com.zenvovo.common.ramStorage.RamStorage;
import com.zenvovo.imprivataid.BuildConfig;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.core.TokenManager;

public final class IidNotificationManager {
    // singleton implementation
    public static IidNotificationManager getInstance() {
        return Singleton.sInstance;
    }

    private IidNotificationManager() {
        this(RamStorage.getInstance());
    }

    private IidNotificationManager(IRamStorage iRamStorage) {
        mNotificationStorage = iRamStorage;
    }

    private static class Singleton {
        /**
         * Lazy holder, as in the other singletons in this package: the instance is created on the
         * first getInstance call.
         */
        private static IidNotificationManager sInstance = new IidNotificationManager();
    }

    private IRamStorage mNotificationStorage;

    /**
     * Each constant pairs the user-visible channel name with the channel id that notifications are
     * posted to; the system keys each channel by its id.
     */
    enum NotificationChannelType {
        permanent("Zenvovo ID Auth Service Notifications", "zenvovo_id_permanent_notifications_channel"),
        push("Zenvovo ID Push Notifications", "zenvovo_id_push_notifications_channel");

        private final String mChannelName;
        private final String mChannelId;

        NotificationChannelType(String mChannelName, String mChannelId) {
            this.mChannelName = mChannelName;
            this.mChannelId = mChannelId;
        }

        public String getChannelName() {
            return mChannelName;
        }

        public String getChannelId() {
            return mChannelId;
        }
    }

    public static void initializeNotifications() {
        initializePushNotificationsChannel();
        initializePermanentNotificationsChannel();
    }

    private static void initializePushNotificationsChannel() {
        // create android channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelType pushNotifType = NotificationChannelType.push;

            // Once a channel exists, creating it again with the same id only updates its name and
            // description, so the behaviour settings below take effect only on first creation.
            NotificationChannel androidChannel = new NotificationChannel(pushNotifType.getChannelId(),
                    pushNotifType.getChannelName(),
                    NotificationManager.IMPORTANCE_HIGH);

            androidChannel.setDescription(TheApp.getInstance().getString(R.string.notification_auth_channel_description));

            // Configure the notification channel.
            androidChannel.enableLights(true);
            androidChannel.setLightColor(Color.RED);
            // The pattern lists milliseconds of off and on time in turn: wait 500, then vibrate
            // 500.
            androidChannel.setVibrationPattern(new long[]{500, 500});
            androidChannel.enableVibration(true);
            androidChannel.setBypassDnd(true);

            // SECRET keeps these notifications off a secure lock screen.
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            NotificationManager mgr = TheApp.getSysService(NotificationManager.class);
            mgr.createNotificationChannel(androidChannel);
        }
    }

    private static void initializePermanentNotificationsChannel() {
        // create android channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelType authServiceNotifType = NotificationChannelType.permanent;

            NotificationChannel androidChannel = new NotificationChannel(authServiceNotifType.getChannelId(),
                    authServiceNotifType.getChannelName(),
                    NotificationManager.IMPORTANCE_LOW);

            androidChannel.setDescription(TheApp.getInstance().getString(R.string.notification_service_channel_description));

            // Configure the notification channel.
            androidChannel.enableLights(false);
            androidChannel.enableVibration(false);

            NotificationManager mgr = TheApp.getSysService(NotificationManager.class);
            mgr.createNotificationChannel(androidChannel);
        }
    }

    public Notification createHfaRunningNotification(Service service) {
        // Creates an explicit intent for an Activity in your app
        Intent intent = new Intent(service, TokenManager.getInstance().getTokenActivity());
        intent.setAction("com.zenvovo.imprivataid.main_action");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with no update flag means an existing PendingIntent that matches this
        // intent is reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NotificationChannelType.permanent.getChannelId());

        // From Android 7.0 only the subtext is set; older versions get the app name as title and
        // the running text as content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSubText(service.getString(R.string.notification_zenvovo_id_running));
        } else {
            builder.setContentTitle(service.getString(R.string.app_name)).setContentText(service.getString(R.string.notification_zenvovo_id_running));
        }

        // Ongoing stops the user from swiping it away, and minimum priority with secret visibility
        // keeps it low-key on versions where the channel does not apply.
        return builder.setSmallIcon(R.drawable.ic_imp_permanent_notification_native)
                .setColor(ContextCompat.getColor(TheApp.getAppContext(), R.color.grey))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setPriority(Notification.PRIORITY_MIN)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    public void cancelPushNotification() {
        NotificationManager mgr = TheApp.getSysService(NotificationManager.class);
        // Cancels only the notification posted under this build-config id.
        mgr.cancel(BuildConfig.NOTIFICATION_ID);
    }

    public boolean areNotificationsEnabled() {
        final boolean disabled;

        // The result is true only when app notifications are on and, from Android 8.0, the push
        // channel's importance is not NONE, which is the state after the user turns that channel
        // off.
        boolean generallyEnabled = NotificationManagerCompat.from(TheApp.getInstance().getApplicationContext()).areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = TheApp.getSysService(NotificationManager.class)
                    .getNotificationChannel(IidNotificationManager.NotificationChannelType.push.getChannelId());
            disabled = generallyEnabled && nc.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
            disabled = generallyEnabled;
        }

        return disabled;
    }
}
