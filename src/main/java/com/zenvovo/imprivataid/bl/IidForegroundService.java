package com.zenvovo.imprivataid.bl;

import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zenvovo.imprivataid.BuildConfig;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.notifications.IidNotificationManager;
import com.zenvovo.imprivataid.bl.receivers.BootReceiver;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * A service that is started in a foreground mode.
 * This enables the app to stay alive even in case no activities are running (no UI)
 */
public class IidForegroundService extends Service {

    /**
     * Listeners are called in registration order on every start or stop action. No duplicate check
     * is made, so a listener added twice is called twice.
     */
    static private final List<IServiceLifecycleListener> sServiceLifecycleListeners = new ArrayList<>();

    private static BootReceiver.IBootEventsListener bootEventReceiver=null;
    /**
     * Builds one boot listener on the first call and reuses it afterwards. It keeps the intent
     * from that first call, so later calls do not replace the intent.
     */
    private static BootReceiver.IBootEventsListener getBootEventReceiver(Intent intentStart){
        if (bootEventReceiver == null){
            bootEventReceiver = new BootReceiver.IBootEventsListener() {
                @Override
                public void onBootEvent(String action) {
                    // Retries the start only on Android 8+, only after ACTION_BOOT_COMPLETED, and
                    // only if the service is not already running.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                            if (!isActive()) {
                                TheApp.getAppContext().startForegroundService(intentStart);
                            }
                        }
                    }
                }
            };
        }
        return bootEventReceiver;
    }

    /**
     * Runs once the service has really started, so a pending boot retry cannot start it a second
     * time. Clearing the field lets a later failure subscribe again.
     */
    private static void removeBootEventReceiver(){
        if (bootEventReceiver != null) {
            BootReceiver.unsubscribeFromEvents(bootEventReceiver);
            bootEventReceiver = null;
        }
    }

    /**
     * Treats the service as running when its class name appears among the running services.
     * Returns false if ActivityManager or the service list is null.
     */
    public static boolean isActive() // @TODO move general service handling (like this) in a general utility class
    {
        ActivityManager manager = TheApp.getSysService(ActivityManager.class);

        if (manager != null) {

            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

            if (services != null){
                String serviceName = IidForegroundService.class.getName();

                for (ActivityManager.RunningServiceInfo service : services) {
                    if (serviceName.equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static void startIfNotActive()
    {
        if(isActive())
        {
            Log.i(Workflow.app, "Ignoring request for activating Foreground service");
        }
        else
        {
            Log.i(Workflow.app, "Starting Foreground service...");
            Intent intentStart = new Intent("com.zenvovo.imprivataid.startforeground_action");
            intentStart.setClass(TheApp.getAppContext(), IidForegroundService.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                TheApp.getAppContext().startService(intentStart); // for backward compatibility for relieving android 7
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) // Android 8 to 11
            {
                TheApp.getAppContext().startForegroundService(intentStart);
            } else // Android 12 - just "try catch" for any exception even not getting the documented ForegroundServiceStartNotAllowedException
            {
                // On Android 12+ the start may be refused while the app is in the background. Only
                // that refusal schedules a retry after boot; any other exception is just logged.
                try {
                    TheApp.getAppContext().startForegroundService(intentStart);
                }catch (ForegroundServiceStartNotAllowedException e) {
                    Log.w(Workflow.app, "Failed to start Foreground service ForegroundServiceStartNotAllowedException");
                    BootReceiver.subscribeForEvents(getBootEventReceiver(intentStart));
                }catch (Exception e) {
                    Log.w(Workflow.app, "Failed to start Foreground service");
                }
            }
        }
    }

    public static void stopifActive()
    {
        if(!isActive())
        {
            Log.i(Workflow.app, "Ignoring request for deactivating Foreground service");
        }
        else
        {
            Log.i(Workflow.bluetooth, "Stopping Foreground service...");
            Intent intentStop = new Intent("com.zenvovo.imprivataid.stopforeground_action");
            intentStop.setClass(TheApp.getAppContext(), IidForegroundService.class);
            // A stop request is delivered as a start command carrying the stop action, which
            // onStartCommand handles.
            TheApp.getAppContext().startService(intentStop);
        }
    }

    /**
     * A null intent or action means the system restarted the service. NOT_STICKY stops the system
     * from restarting it again, and no listener is notified.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    { if(intent == null || intent.getAction() == null){
        // service killed and restarted, we just ignore it for now and rely on clean quit of BLE when GO dies..
        return Service.START_NOT_STICKY;
    }
        if ("com.zenvovo.imprivataid.startforeground_action".equals(intent.getAction()))
        {
            Log.i(Workflow.bluetooth, "Foreground service started.");

            // Return the info instead of the default text and icon
            Notification statusBarNotification = IidNotificationManager.getInstance().createHfaRunningNotification(this);
            // After startForegroundService, Android requires startForeground to be called
            // promptly, so it must stay early on this path.
            startForeground(BuildConfig.FOREGROUND_SERVICE, statusBarNotification); // TODO - no suitable notification found; a static notification is used for now
            removeBootEventReceiver();
            for (IServiceLifecycleListener service:sServiceLifecycleListeners) {
                service.onForegroundServiceStarted();
            }

        }
        else if ("com.zenvovo.imprivataid.stopforeground_action".equals(intent.getAction()))
        {
            Log.i(Workflow.bluetooth, "Foreground service stopped.");
            // Listeners are notified while the service is still in the foreground. Only then is
            // the notification removed and the service stopped.
            for (IServiceLifecycleListener service:sServiceLifecycleListeners) {
                service.onForegroundServiceStopped();
            }
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY; // The service continues running until it is explicitly stopped. If the system kills the service (because of low resources), it restarts mid way and keeps running until it doesn't get explicitly stopped. The service with START_STICKY should be made to handle the NULL intents passed by the system when the service gets restarted.
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    public interface IServiceLifecycleListener {
        public void onForegroundServiceStarted();
        public void onForegroundServiceStopped();
    }

    /**
     * The same listener can be added twice.
     */
    public static void addListener(IServiceLifecycleListener listener) {
        sServiceLifecycleListeners.add(listener);
    }

    public static void removeListener(IServiceLifecycleListener listener) {
        sServiceLifecycleListeners.remove(listener);
    }
}
