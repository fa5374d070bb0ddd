/*
 * Base for the app's screens that tracks foreground state, scales text to the screen and runs
 * permission and settings requests. Lifecycle callbacks report this activity to the application as
 * foreground or clear it, and log each transition. onResume also refreshes remote configuration,
 * and onPause dismisses any shown dialog. Each request takes a new code from the counter, and its
 * listener is stored in mRequestListeners under that code. onRequestPermissionsResult or
 * onActivityResult then looks the listener up, passes it a boolean and removes the entry.
 * requestCapabilityPermission chains a runtime-permission request, an optional settings screen,
 * and finally feature activation or a failure report through mFeatureCallback.
 */
package com.zenvovo.imprivataid.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.BusinessLayerFacade;
import com.zenvovo.imprivataid.bl.ConnectivityManager;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.IFeatureCompletionListener;
import com.zenvovo.imprivataid.bl.notifications.Notify;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.common.ICompletionListener;
import com.zenvovo.imprivataid.common.configuration.RemoteConfig;
import com.zenvovo.imprivataid.utils.DimensUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {

    protected static final String PROVISION_FAIL = "provision_fail";
    // this is a proportion adjusted according to DPI range of different Android models
    protected float mWidthFix;
    /**
     * Receives the result of BusinessLayerFacade.activateFeature, and onFailed directly when a
     * capability request fails.
     */
    protected IFeatureCompletionListener mFeatureCallback;
    /**
     * Screen height in dp converted back with the density, so it ends up roughly equal to the
     * height in pixels. Example: 1920 px at density 2.625 gives 731.4 dp and then about 1920
     * again.
     */
    private float mHeightFix;
    private final String mClassName = this.getClass().getSimpleName();
    /**
     * Pre-incremented, so the first code is 1. Permission requests and settings screens share this
     * counter, so their codes do not collide within one activity instance.
     */
    private int mPermissionsRequestCodeCounter = 0;
    /**
     * Pending callbacks keyed by request code. A result whose code has no entry is only logged.
     */
    private final Map<Integer, ICompletionListener> mRequestListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TheApp.getInstance().setForegroundActivity(this);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Converts physical pixels to dp by dividing by density.
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        // With COMPLEX_UNIT_DIP, applyDimension multiplies by density, which undoes the division
        // above.
        mHeightFix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight,
                getResources().getDisplayMetrics());
        mWidthFix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth,
                getResources().getDisplayMetrics());

        Log.i(Workflow.ui, getClass().getSimpleName() + " created.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        TheApp.getInstance().setForegroundActivity(this);

        RemoteConfig.getInstance().updateConfiguration();

        Log.i(Workflow.ui, this.mClassName + " did enter foreground.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TheApp.getInstance().setForegroundActivity(this);
        Log.i(Workflow.ui, this.mClassName + " did start.");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TheApp.getInstance().setForegroundActivity(this);
        Log.i(Workflow.ui, this.mClassName + " did restart.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TheApp.getInstance().setForegroundActivityToNull(this);
        Notify.dismissDialog();
        Log.i(Workflow.ui, this.mClassName + " did enter background.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TheApp.getInstance().setForegroundActivityToNull(this);
        Log.i(Workflow.ui, this.mClassName + " did stop.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(Workflow.ui, this.mClassName + " is destroyed.");
    }

    private int getNextRequestCode() {
        return ++mPermissionsRequestCodeCounter;
    }

    /**
     * check the connectivity status of enrollment and offer the user to open the settings if needed
     */
    protected void connectivityAlert() {
        ConnectivityManager.Status connectionStatus = BusinessLayerFacade.getConnectionStatus();
        // Alerts only when the status is valid and reports isCtsOnline false. The alert cannot be
        // dismissed without pressing OK, which opens the wireless settings.
        if (connectionStatus.isValid() && !connectionStatus.isCtsOnline()) {
            Notify.create().title(getString(R.string.UXM_IMPID_NOINTERNET_TITLE))
                    .msg(getString(R.string.UXM_IMPID_NOINTERNET))
                    .hasPositiveButton(true)
                    .txtPositive(getString(R.string.ok))
                    .cancelable(false)
                    .isAlert(true)
                    .positiveListener(() -> startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)))
                    .show();
        }
    }

    public float getHeightFix() {
        return mHeightFix;
    }

    public void setHeightProportion(View view, double proportion) {
        DimensUtils.getInstance().setHeightProportion(view, proportion);
    }

    public void setFontSize(TextView view, double proportion) {
        // Takes the smaller of the screen height in dp and the width in dp stretched to 16:9,
        // multiplies by proportion and truncates. Example: 411 dp wide and 731 dp high gives 411 /
        // 9 * 16 = 730.67, truncated to 730. The minimum with 731 is 730, and a proportion of 0.05
        // gives 36.5, so the text size is 36 dp.
        int textSize = (int) (Math.min(convertPixelsToDp(mHeightFix), ((int) (convertPixelsToDp(mWidthFix) / 9.0 * 16.0))) * proportion);
        if (view != null) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    /**
     * Truncates toward zero, so 731.4 becomes 731.
     */
    private int convertPixelsToDp(float px) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (px / metrics.density);
    }

    protected void requestCapabilityPermission(FeatureType feature, Capability capability) {
        requestCapabilityPermission(feature, capability, null);
    }

    /**
     * Granted plus device enabled activates the feature. A denied permission reports failure;
     * otherwise the settings screen is offered.
     * mFeatureCallback is dereferenced on failure, so subclasses must set it before calling this.
     */
    protected void requestCapabilityPermission(FeatureType feature, Capability capability, @Nullable ICompletionListener requestCapabilitiesListener) {
        // Final step of the flow. On success the feature is activated with mFeatureCallback as its
        // completion listener; otherwise onFailed is reported. The caller's optional listener is
        // notified afterwards in both cases.
        ICompletionListener listener = requestSucceed -> {
            Log.i(Workflow.features, "Request Capability " + capability + " for feature " + feature.name() + " succeed? " + requestSucceed);
            if (requestSucceed) {
                BusinessLayerFacade.activateFeature(feature, mFeatureCallback);
            } else {
                mFeatureCallback.onFailed(feature);
            }

            if (requestCapabilitiesListener != null) {
                requestCapabilitiesListener.onComplete(requestSucceed);
            }
        };

        // There are three outcomes. Granted with the device enabled means success. Not granted
        // while the capability has permissions means failure. Any other case, such as granted with
        // the device disabled, goes to the settings screen, whose result decides.
        showPermission(capability, requestResult -> {
            if (requestResult && capability.isDeviceEnabled()) {
                listener.onComplete(true);
                return;
            }
            // request result actually isn't successful yet, but Android Permissions request was handled successfully so we need
            // different handling here for linear flow
            //TODO: log result for Android Request?
            if (!requestResult && capability.hasPermissions()) {
                listener.onComplete(false);
                return;
            }
            showSettings(capability, listener);
        });
    }

    private void showPermission(Capability capability, ICompletionListener listener) {
        //good for Android 10 to already have activity permission, older version do have this permission
        switch (capability) {
            case activityRecognition:
                // Below API level Q the request is skipped and reported as granted. From Q on, it
                // falls through to the normal permission request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    listener.onComplete(true);
                    return;
                }
                break;
            default:
                break;
        }

        // A null permission array reports false without prompting. The caller then decides between
        // failure and settings using hasPermissions.
        if (capability.getPermissions() == null) {
            Log.e(Workflow.features, "Capability " + capability.name() + "is requested as permission but contains null permission string");
            listener.onComplete(false);
            return;
        }

        Log.i(Workflow.permissions, "About to request permission for capability " + capability.name());

        // The listener is stored before requestPermissions, so it is already present when
        // onRequestPermissionsResult arrives with this code.
        final int code = getNextRequestCode();
        mRequestListeners.put(code, listener);

        requestPermissions(capability.getPermissions(), code);
    }

    protected void showSettings(Capability capability, ICompletionListener listener) {
        Intent intent = null;
        // Only bluetooth, notifications and internet have a settings screen here. Any other
        // capability leaves intent null and reports false.
        switch (capability) {

            case bluetooth:
                intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                break;

            case notifications:
                // Opens the application details page for this app's own package.
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                break;

            case internet:
                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                break;

            default:
                Log.w(Workflow.features, "Opening Android Settings for capability " + capability.name() + " is not implemented yet");
                break;
        }

        if (intent == null) {
            Log.e(Workflow.features, "Requested showSettings(FeatureType, Capability) for " + capability.name() + " but settings opening intent is null before starting Android settings activity. Skipping settings");
            listener.onComplete(false);
            return;
        }

        Log.i(Workflow.permissions, "About to request permission for capability " + capability.name());

        final int code = getNextRequestCode();
        mRequestListeners.put(code, listener);

        // A failure to launch the settings screen is only logged through Log.x.
        try {
            startActivityForResult(intent, code);
        } catch (Exception e) {
            Log.x(Workflow.permissions, e);
        }
    }

    /**
     * The alert cannot be cancelled by dismissing it. The positive button reports true and the
     * negative button reports false.
     */
    protected void showCapabilityRequiredAlert(@StringRes int titleStringId, @StringRes int messageStringId, ICompletionListener listener) {
        Notify notify = Notify.create()
                .title(TheApp.getAppContext().getString(titleStringId))
                .msg(TheApp.getAppContext().getString(messageStringId))
                .isAlert(true)
                .cancelable(false)
                .hasPositiveButton(true)
                .hasNegativeButton(true)
                .txtPositive(getString(R.string.turn_on).toUpperCase())
                .txtNegative(getString(R.string.cancel).toUpperCase())
                .positiveListener(() -> listener.onComplete(true))
                .negativeListener(() -> listener.onComplete(false))
                .onlyForegrounded(true);

        if (titleStringId != 0) notify.title(TheApp.getAppContext().getString(titleStringId));
        if (messageStringId != 0)
            notify.msg(TheApp.getAppContext().getString(messageStringId));

        notify.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(Workflow.ui, this.mClassName + ".onActivityResult: " + resultCode);

        ICompletionListener resultListener = mRequestListeners.get(requestCode);
        if (resultListener != null) {
            // Only RESULT_OK counts as success. Any other result code, including a cancelled
            // screen, reports false.
            resultListener.onComplete(resultCode == RESULT_OK);
        }
        // The entry is removed after reporting, so each code is answered at most once.
        mRequestListeners.remove(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(Workflow.ui, this.mClassName + ".onRequestPermissionsResult: permissions: " + Arrays.toString(permissions) + "; results: " + Arrays.toString(grantResults));
        // An empty grantResults array counts as not granted, and any single denied entry makes the
        // whole request false. Example: [GRANTED, DENIED] gives false.
        boolean allPermissionsGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        ICompletionListener resultListener = mRequestListeners.get(requestCode);
        if (resultListener != null) {
            resultListener.onComplete(allPermissionsGranted);
        }

        // Removes the code whether or not a listener was found.
        mRequestListeners.remove(requestCode);
    }

    private interface ResultListener {
    }

    private interface ActivityResultListener extends ResultListener {
        void onResult(int resultCode);
    }

    private interface PermissionResultListener extends ResultListener {
        void onResult(String[] permissions, int[] grantResults);
    }
}
