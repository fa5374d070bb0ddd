package com.zenvovo.imprivataid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.imprivataid.common.cts.IidFcmListenerService;
import com.zenvovo.imprivataid.ui.activities.SplashActivity;
import com.zenvovo.stubs.cloud.CloudStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the app's tests and its start: the cloud stand-in on loopback with the
 * ctsHost setting pointed at it, FCM handing the app its token, the launcher started as the
 * phone starts it, and the activities that the app starts followed as the system would.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The stand-in, with the app pointed at it as its CTS (the setting a tester changes). */
    public static CloudStandIn pointAtStandIn() throws Exception {
        CloudStandIn standIn = new CloudStandIn();
        TheApp.getInstance().setCtsHost(standIn.url());
        return standIn;
    }

    /** The phone as a user has it: online, Bluetooth on. */
    public static void phoneOnlineWithBluetoothOn() {
        android.net.ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        android.net.Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        shadowOf(connectivity).setLinkProperties(network, new android.net.LinkProperties());
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** What FCM does when it gives the app its registration token. */
    public static void fcmDeliversToken(String token) {
        Robolectric.buildService(IidFcmListenerService.class).create().get().onNewToken(token);
    }

    /** The launcher started from its MAIN/LAUNCHER intent. */
    public static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
    }

    /** Runs the main looper and starts each activity the current one starts, to the one shown. */
    public static Activity follow(ActivityController<? extends Activity> controller) {
        return follow(controller.get());
    }

    /** Runs the main looper until the condition holds (background work answers on it), 60 s at most. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Clicks the view, then follows the activities that starts. */
    public static Activity click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return follow(activity);
    }

    /** Follows the activities the given one starts. */
    public static Activity follow(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? activity : follow(start(next));
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees on the activity, in screen order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The app's database closed as at the end of a process, so the next test opens its own. */
    public static void closeDatabase() throws ReflectiveOperationException, InterruptedException {
        // the app's background work of this test ends first, so that none writes into the next one's
        Field executor = com.zenvovo.common.BaseApp.class.getDeclaredField("backgroundExecutor");
        executor.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor background = (java.util.concurrent.ThreadPoolExecutor) executor.get(null);
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 10_000;
        while ((background.getActiveCount() > 0 || tasks.getActiveCount() > 0) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            OpenHelperManager.releaseHelper();
            instance.set(null, null);
        }
    }
}
