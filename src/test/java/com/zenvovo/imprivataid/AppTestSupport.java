package com.zenvovo.imprivataid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the app's tests and its start: the cloud stand-in on loopback with the
 * ctsHost setting pointed at it, FCM handing the app its token, the launcher started as the
 * phone starts it, and the activities that the app starts followed as the system would.
 */
public final class AppTestSupport {

    /** The application whose process has started, and the activities the harness started in it. */
    private static Application process;
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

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

    /** The launcher started from its MAIN/LAUNCHER intent, in a process started as Android starts it. */
    public static Activity launch() {
        startProcess();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        return follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup());
    }

    /**
     * What Android does as the app's process starts: it creates each content provider that the
     * app's manifest declares (Robolectric creates none by itself). Once a process. The sandbox
     * keeps the ProcessLifecycleOwner of an earlier test's process; a new process has a new one,
     * counting no activity and observed by none.
     */
    @SuppressWarnings("unchecked")
    private static void startProcess() {
        Application application = RuntimeEnvironment.getApplication();
        if (process == application) {
            return;
        }
        process = application;
        controllers.clear();
        try {
            LifecycleOwner processLifecycle = ProcessLifecycleOwner.get();
            set(processLifecycle, "mStartedCounter", 0);
            set(processLifecycle, "mResumedCounter", 0);
            set(processLifecycle, "mPauseSent", true);
            set(processLifecycle, "mStopSent", true);
            set(processLifecycle, "mRegistry", new LifecycleRegistry(processLifecycle));
            for (ProviderInfo provider : application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /** Runs the main looper and starts each activity the current one starts, to the one shown. */
    public static Activity follow(ActivityController<? extends Activity> controller) {
        controllers.put(controller.get(), controller);
        return follow(controller.get());
    }

    /** The controller of an activity the harness started, for a test moving it as the user does. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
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

    /**
     * Follows the activities the given one starts. As Android does, the activity left is paused
     * before the next one shows, then stopped, and destroyed where it finished itself.
     */
    public static Activity follow(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return activity;
        }
        ActivityController<? extends Activity> left = controllers.get(activity);
        left.pause();
        ActivityController<? extends Activity> shown = start(next);
        left.stop();
        if (activity.isFinishing()) {
            controllers.remove(activity).destroy();
        }
        return follow(shown);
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
