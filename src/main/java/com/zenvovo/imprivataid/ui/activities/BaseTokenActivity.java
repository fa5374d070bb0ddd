/*
 * Provides the shared screen behaviour for token activities: a repeating 30-second countdown
 * clock, a bottom snackbar that asks the user to turn on a disabled capability, a dismissible
 * enrollment hint, and handling of push-notification launch intents. Business-layer events reach
 * onEvent only while the activity is resumed, because the listener is set in onResume and cleared
 * in onPause, and each event is handled on the main handler. The snackbar state is shared by
 * onEvent, the snackbar dismiss callback and checkFeaturesStateAndShowMessage: the shown feature
 * and capability, and the set of dismissed feature/capability pairs. init builds the snackbar, so
 * it has to run in onCreate before onStart or onStop use it. Notification launch intents are
 * examined when the whole process returns to the foreground, through the ProcessLifecycleOwner
 * observer.
 */
package com.zenvovo.imprivataid.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.zenvovo.common.notificationData.BiometricNotificationData;
import com.zenvovo.common.notificationData.NotificationData;
import com.zenvovo.common.ramStorage.IRamStorage;
import com.zenvovo.common.ramStorage.RamStorage;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.BlEvent;
import com.zenvovo.imprivataid.bl.BusinessLayerFacade;
import com.zenvovo.imprivataid.bl.IBlEventsListener;
import com.zenvovo.imprivataid.bl.InfluenceType;
import com.zenvovo.imprivataid.bl.core.TokenManager;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataManager;
import com.zenvovo.imprivataid.bl.features.CapabilityState;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.IFeatureCompletionListener;
import com.zenvovo.imprivataid.bl.notifications.FaceBioNotify;
import com.zenvovo.imprivataid.bl.notifications.IidCloudMessagesManager;
import com.zenvovo.imprivataid.bl.notifications.MfaFatigueNotify;
import com.zenvovo.imprivataid.bl.notifications.Notify;
import com.zenvovo.imprivataid.bl.notifications.notificationData.ApproveDenyNotificationData;
import com.zenvovo.imprivataid.bl.notifications.notificationData.NotificationDataFactory;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.cl.requestdata.MfaApproveDenyRequestData;
import com.zenvovo.imprivataid.common.Capability;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public abstract class BaseTokenActivity extends BluetoothActivity implements IBlEventsListener, DefaultLifecycleObserver {

    /**
     * Length of one countdown cycle in seconds; progress is computed as this value minus the
     * seconds left, so it runs from 0 to 29.
     */
    private static final int COUNTDOWNTIMER_VALUE = 30;

    protected ProgressBar circleProgressBar;
    protected TextView txtClock;
    protected View clockHolder;
    /**
     * Seconds left in the current cycle; reset to the full value by startCountDownClock and when a
     * cycle ends.
     */
    private int mCurrentTime = COUNTDOWNTIMER_VALUE;
    /**
     * Ticks once a second and reschedules itself. The value 0 is never displayed: after 1 is shown
     * the counter drops to 0, and the next tick notifies listeners and resets it to 30. The clock
     * therefore reads 30, 29, ..., 1, then 30 again, with progress going from 0 to 29.
     */
    private Runnable mCountDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCurrentTime <= 0) {
                for (OnCountDownEndListener listener : onCountDownEndListeners) {
                    listener.onCountDownEnd();
                }
                mCurrentTime = COUNTDOWNTIMER_VALUE;
            }
            txtClock.setText(String.format(Locale.US, "%d", mCurrentTime));
            circleProgressBar.setProgress(COUNTDOWNTIMER_VALUE - mCurrentTime);
            mCurrentTime--;
            // Rescheduling here keeps the clock running until stopCountDownClock removes the
            // pending callback.
            TheApp.getMainHandler().postDelayed(mCountDownRunnable, 1000);
        }
    };

    /**
     * Built once in init and reused; only its text, its action and the recorded capability change
     * from one show to the next.
     */
    private Snackbar mBottomSnackbar;
    /**
     * Capability the snackbar is currently asking for, or null when none is showing; onEvent
     * treats null as permission to show a new snackbar.
     */
    private Capability mCurrentCapabilityInSnackbar;
    private FeatureType mCurrentFeatureInSnackbar;
    /**
     * Feature/capability pairs whose snackbar timed out or was closed by a dismiss() call. They
     * are skipped when the next snackbar is chosen, until onStart or a new capability event clears
     * the set.
     */
    private Set<Pair<FeatureType, Capability>> mDismissedCapabilities = new HashSet<>();

    /**
     * Subscribers added through subscribeForCountDownEnd; each one is called at every cycle end
     * and on every onResume.
     */
    protected List<OnCountDownEndListener> onCountDownEndListeners = new ArrayList<>();

    public interface OnCountDownEndListener {
        void onCountDownEnd();
    }

    public void subscribeForCountDownEnd(OnCountDownEndListener listener) {
        onCountDownEndListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature completion results, including capability requests, are routed to
        // FeatureCallback.
        mFeatureCallback = new FeatureCallback();

        // Has to run before onStart, which dismisses and re-checks the snackbar built here.
        init();

        // Device data is refreshed only once a token is provisioned.
        if (TokenManager.getInstance().isIMPRProvisioned()) {
            DeviceDataManager.updateCTS();
        }

        // Observes the process lifecycle so that onResume(LifecycleOwner) fires when the app as a
        // whole comes to the foreground; onDestroy removes the observer so the process lifecycle
        // stops holding this activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusinessLayerFacade.onAppUiAppeared();
        Log.i(Workflow.general, "Activity, notifying listeners about clock restart.");
        // Listeners hear a cycle end before the clock restarts, so their per-cycle work resets
        // together with the display.
        for (OnCountDownEndListener listener : onCountDownEndListeners) {
            listener.onCountDownEnd();
        }
        restartCountDownClock();
        // Business-layer events reach this activity only between this call and onPause.
        BusinessLayerFacade.setBLEventsListener(this);
        showHideEnrollMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        TheApp.getInstance().finishFtux();
        BusinessLayerFacade.setBLEventsListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopCountDownClock();
        mBottomSnackbar.dismiss();
        // Clearing the shown capability lets the next event or check show a snackbar again.
        mCurrentCapabilityInSnackbar = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mBottomSnackbar.isShown()) {
            mBottomSnackbar.dismiss();
        }

        // Earlier dismissals are forgotten on each start, so a capability that is still disabled
        // is offered again.
        mDismissedCapabilities.clear();
        checkFeaturesStateAndShowMessage();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        restartCountDownClock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // After 500 ms the launch intent is examined. If it is a notification launch, it is
        // consumed and the intent is cleared so that a later return to the foreground does not
        // replay it; otherwise any pending push is checked. The shown push notification is
        // cancelled in both cases.
        TheApp.getMainHandler().postDelayed(() -> {
            if (handleNotificationIntent(getIntent())) {
                setIntent(null);
                Log.i(Workflow.app, "App was opened by pressing on notification. Skip from checking pending push notification.");
            } else {
                BusinessLayerFacade.checkPendingPush();
            }

            BusinessLayerFacade.cancelPushNotification();
        }, 500);
    }

    /**
     * Binds the clock views and the toolbar, and builds the single snackbar with empty text and a
     * 10-second duration (10 * 1000 ms); showCapabilityRequiredSnackbar fills in the text.
     */
    protected void init() {
        circleProgressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
        txtClock = (TextView) findViewById(R.id.text_clock);
        clockHolder = findViewById(R.id.clock_holder);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mBottomSnackbar = Snackbar.make(findViewById(android.R.id.content), "", 10 * 1000);
        View snackbarLayout = mBottomSnackbar.getView();
        TextView snackbarTextView = snackbarLayout.findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(getColor(R.color.white));
        snackbarTextView.setTextSize(12.5f);
        Button snackbarButton = snackbarLayout.findViewById(R.id.snackbar_action);
        snackbarButton.setTextSize(12.5f);

        ((FrameLayout.LayoutParams) snackbarLayout.getLayoutParams()).width = FrameLayout.LayoutParams.MATCH_PARENT;
        // Re-applies the edited params so the full-width change takes effect.
        snackbarLayout.setLayoutParams(snackbarLayout.getLayoutParams());
        snackbarLayout.setBackgroundColor(getColor(R.color.greyish_brown));
        mBottomSnackbar.setActionTextColor(getColor(R.color.white));
        mBottomSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // A timeout or a dismiss() call marks the shown pair as dismissed and re-checks
                // after one second, which brings up the next disabled capability if there is one.
                // Other reasons, such as a swipe or a press on the action, only clear the shown
                // capability, so that pair can be offered again.
                if (event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_MANUAL) {
                    mDismissedCapabilities.add(Pair.create(mCurrentFeatureInSnackbar, mCurrentCapabilityInSnackbar));
                    mCurrentCapabilityInSnackbar = null;
                    checkFeaturesStateAndShowMessageDelayed();
                } else {
                    mCurrentCapabilityInSnackbar = null;
                }
            }
        });

        // The dismiss button is optional in layouts; when present, it hides the enrollment hint
        // permanently.
        View btn_dismiss = findViewById(R.id.button_dismiss_first_auth_view);

        if (btn_dismiss != null) {
            btn_dismiss.setOnClickListener(view -> hideEnrollMessage());
        }
    }

    public void stopCountDownClock() {
        TheApp.getMainHandler().removeCallbacks(mCountDownRunnable);
    }

    protected void startCountDownClock() {
        mCurrentTime = COUNTDOWNTIMER_VALUE;
        // A zero delay runs the first tick at once, which shows 30.
        TheApp.getMainHandler().postDelayed(mCountDownRunnable, 0);
    }

    protected void restartCountDownClock() {
        // Removing the pending tick first prevents two chains of ticks, which would make the clock
        // count down twice per second.
        stopCountDownClock();
        startCountDownClock();
    }

    protected void showHideEnrollMessage() {
        // first_auth is true once the hint has been dismissed. The hint text view has to exist in
        // the layout; the button may be absent.
        boolean isFirstAuth = SharedPreferencesUtils.getBoolean("first_auth");
        int visibility = isFirstAuth ? View.GONE : View.VISIBLE;
        findViewById(R.id.text_view_first_auth).setVisibility(visibility);

        View btn_dismiss = findViewById(R.id.button_dismiss_first_auth_view);

        if (btn_dismiss != null) {
            btn_dismiss.setVisibility(visibility);
        }
    }

    protected void hideEnrollMessage() {
        Log.i(Workflow.ui, "User hide enroll message");
        // Stored before the fade so that showHideEnrollMessage keeps the hint hidden on later
        // resumes.
        SharedPreferencesUtils.setBoolean("first_auth", true);
        View v = findViewById(R.id.text_view_first_auth);
        View btn_dismiss = findViewById(R.id.button_dismiss_first_auth_view);

        if (v != null) {
            // Fades out over one second, then switches to GONE so the view stops taking up space.
            v.animate().alpha(0f).setDuration(1000).withEndAction(() -> v.setVisibility(View.GONE));
        }

        if (btn_dismiss != null) {
            btn_dismiss.animate().alpha(0f).setDuration(1000).withEndAction(() -> btn_dismiss.setVisibility(View.GONE));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_features) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void checkFeaturesStateAndShowMessageDelayed() {
        // Re-check run one second later; used after a timed-out or dismiss()-closed snackbar and
        // after a positive event.
        TheApp.getMainHandler().postDelayed(this::checkFeaturesStateAndShowMessage, 1000);
    }

    private void checkFeaturesStateAndShowMessage() {
        Queue<Pair<FeatureType, Capability>> queue;
        // Orders pairs by ascending granting priority of their capability; equal priorities
        // compare as 0.
        Comparator<Pair<FeatureType, Capability>> comparator = (p1, p2) -> {
            if (p1.second.getGrantingPriority() < p2.second.getGrantingPriority()) {
                return -1;
            }
            if (p1.second.getGrantingPriority() > p2.second.getGrantingPriority()) {
                return 1;
            }
            return 0;
        };

        // The PriorityQueue constructor that takes only a comparator exists from API 24; older
        // versions need an initial capacity, here the number of feature types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            queue = new PriorityQueue<>(comparator);
        } else {
            queue = new PriorityQueue<>(FeatureType.values().length, comparator);
        }

        // Collects the disabled capabilities of every enabled feature and skips dismissed pairs,
        // so one capability can be queued once for each feature that needs it.
        for (FeatureType featureType : BusinessLayerFacade.getEnabledFeatures()) {
            for (Map.Entry<Capability, CapabilityState> capability : BusinessLayerFacade.getCapabilityStatesForFeature(featureType).entrySet()) {
                Pair<FeatureType, Capability> pair = Pair.create(featureType, capability.getKey());
                if (capability.getValue() == CapabilityState.disabled && !mDismissedCapabilities.contains(pair)) {
                    queue.add(pair);
                }
            }
        }

        // Shows at most one snackbar: the first queued pair whose capability has a snackbar
        // mapping; capabilities without a mapping are skipped. If nothing qualifies, the snackbar
        // is left unchanged.
        for (Pair<FeatureType, Capability> pair : queue) {
            CapabilitySnackbarInfo info = CapabilitySnackbarInfo.fromCapability(pair.second);
            if (info != null) {
                showCapabilityRequiredSnackbar(pair.first, info);
                break;
            }
        }
    }

    @Override
    public void onEvent(final BlEvent event) {
        // Handling is posted to the main handler, which is where all snackbar state is read and
        // written.
        TheApp.getMainHandler().post(() -> {
            Log.i(Workflow.features, "Received event: " + event.name());

            if (event == BlEvent.enrolled) {
                showHideEnrollMessage();
            }

            CapabilitySnackbarInfo info = CapabilitySnackbarInfo.fromBlEvent(event);
            if (info == null) {
                return;  // not feature event, we are not interested
            }

            // Only capabilities that appear among the business layer's current capability states
            // are handled.
            if (!BusinessLayerFacade.getCapabilityStates().keySet().contains(info.getCapability())) {
                Log.d(Workflow.features, "We are not interested in Capability disabled " + info.getCapability() +
                        " as dependant feature is disabled");
                return;
            }

            // a new capability event arrived, reset dismissal state
            mDismissedCapabilities.clear();
            // Lost capability: if no snackbar is showing, ask for the capability on behalf of the
            // first affected feature. If one is showing for a capability with a larger granting
            // priority value, dismiss it, and the dismiss callback re-checks a second later. For
            // example, shown 3 and incoming 1 gives 3 > 1, so it is dismissed; shown 1 and
            // incoming 3 keeps the current snackbar.
            if (event.getInfluenceType() == InfluenceType.negative) {
                if (mCurrentCapabilityInSnackbar == null) {
                    List<FeatureType> affectedFeatures = BusinessLayerFacade.getFeaturesForCapability(info.getCapability());
                    if (!affectedFeatures.isEmpty()) {
                        showCapabilityRequiredSnackbar(affectedFeatures.get(0), info);
                    }
                } else {
                    if (mCurrentCapabilityInSnackbar.getGrantingPriority() > info.getCapability().getGrantingPriority()) {
                        mBottomSnackbar.dismiss();
                    }
                }
            } else if (event.getInfluenceType() == InfluenceType.positive) {
                // Regained capability: drop the snackbar if it was asking for this capability,
                // then re-check one second later in case another capability is still disabled.
                if (info.getCapability() == mCurrentCapabilityInSnackbar) {
                    mBottomSnackbar.dismiss();
                }
                checkFeaturesStateAndShowMessageDelayed();
            }
        });
    }

    private void showCapabilityRequiredSnackbar(FeatureType feature, CapabilitySnackbarInfo info) {
        Log.i(Workflow.features, "Showing bottom turn on snackbar for capability: " + info.name());
        // Recorded before show() because the dismiss callback and onEvent read these fields.
        mCurrentFeatureInSnackbar = feature;
        mCurrentCapabilityInSnackbar = info.getCapability();
        mBottomSnackbar.setText(info.getStringResourceForFeature(feature));
        // The action reads mCurrentCapabilityInSnackbar when clicked, not when the action is
        // built.
        mBottomSnackbar.setAction(getString(R.string.turn_on).toUpperCase(), view -> requestCapabilityPermission(feature, mCurrentCapabilityInSnackbar));
        mBottomSnackbar.show();
    }

    private boolean handleNotificationIntent(Intent intent) {
        return handleNotificationIntent(intent, RamStorage.getInstance());
    }

    /**
     * Returns true only when the intent is consumed as a raw push launch or as a "com.zenvovo."
     * notification action.
     */
    private boolean handleNotificationIntent(Intent intent, IRamStorage ramStorage) {
        if (intent == null) {
            return false;
        }

        // A raw push launch is checked first, before the action prefix test.
        if (handleNotificationTypeMessage(intent)) {
            return true;
        }

        String action = intent.getAction();

        if (action == null || !action.startsWith("com.zenvovo.")) {
            return false;
        }

        // NOTIFICATION_ID keys the stored data for the notification, and a missing extra gives -1.
        // Without stored data the intent is not consumed, and the caller checks for a pending push
        // instead.
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        NotificationData notificationData = (NotificationData) ramStorage.pop(notificationId);

        if (notificationData == null) {
            Log.e(Workflow.push, "No data for notification action: " + action);
            return false;
        }

        return handleUiNotification(action, notificationData, ramStorage);
    }

    private boolean handleNotificationTypeMessage(Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // A launch counts as a push tap only if it is ACTION_MAIN and carries category, challenge,
        // pushId or pushAuthId, and the google.* delivery extras; if any of these is missing, it
        // is not treated as a push.
        if (!Intent.ACTION_MAIN.equals(action) || bundle == null || !bundle.containsKey("category") ||
                !bundle.containsKey("challenge") || !(bundle.containsKey("pushId") || bundle.containsKey("pushAuthId")) ||
                !bundle.containsKey("google.product_id") ||
                !bundle.containsKey("google.message_id") || !bundle.containsKey("google.sent_time") ||
                !bundle.containsKey("google.ttl") || !bundle.containsKey("google.sent_time"))
        {
            return false;
        }

        // A bundle that the factory cannot parse is not consumed.
        NotificationData data = (new NotificationDataFactory()).parse(bundle);
        if (data == null) {
            return false;
        }

        IidCloudMessagesManager.getInstance().process(data);
        return true;
    }

    private boolean handleUiNotification(String action, NotificationData notificationData, IRamStorage ramStorage) {
        Log.i(Workflow.push, "Handle UI notification action: " + action);
        Notify notify = null;

        // The MFA action builds a fatigue prompt. Its reply approves with the entered code and its
        // cancel denies; both send the notification's ID and HOTP through
        // CommunicationLayerFacade.authenticate.
        if (action.equalsIgnoreCase("com.zenvovo.imprivataid.datapush.showmfa") && notificationData instanceof ApproveDenyNotificationData) {
            notify = new MfaFatigueNotify((ApproveDenyNotificationData) notificationData, ramStorage);
            ((MfaFatigueNotify) notify).replyCallback(mfaCode -> {
                MfaApproveDenyRequestData requestData = new MfaApproveDenyRequestData(notificationData.getID(), notificationData.getHotp(), true);
                requestData.mMfaCode = mfaCode;
                CommunicationLayerFacade.authenticate(requestData);
            });
            ((MfaFatigueNotify) notify).cancelCallback(() -> CommunicationLayerFacade.authenticate(new MfaApproveDenyRequestData(notificationData.getID(), notificationData.getHotp(), false)));
        } else if (notificationData instanceof BiometricNotificationData) {
            // Biometric data is handled whatever the action name is.
            notify = new FaceBioNotify((BiometricNotificationData) notificationData, ramStorage);
        }

        if (notify == null) {
            Log.w(Workflow.push, "Didn't find handler for notification action");
            return false;
        }

        // The pushed notification is cancelled before the in-app prompt is displayed.
        BusinessLayerFacade.cancelPushNotification();
        notify.onlyForegrounded(true);
        // The faceBio.continue action resumes the face flow directly instead of showing the
        // prompt.
        if (notify instanceof FaceBioNotify && action.equalsIgnoreCase("com.zenvovo.imprivataid.faceBio.continue")) {
            ((FaceBioNotify) notify).continueAction();
        } else {
            notify.show();
        }
        return true;
    }

    /**
     * Receives feature enable results; only a capability request changes the UI, by re-running the
     * snackbar check at once.
     */
    private class FeatureCallback implements IFeatureCompletionListener {

        @Override
        public void onSuccess(FeatureType featureType) {
            Log.d(Workflow.features, "Feature " + featureType.name() + " state changed to " + BusinessLayerFacade.isFeatureEnabled(featureType));
        }

        @Override
        public void onFailed(FeatureType featureType) {
            Log.e(Workflow.features, "Feature " + featureType.name() + " failed to enable");
        }

        @Override
        public void onCapabilityRequired(FeatureType featureType, Capability capability) {
            Log.i(Workflow.features, "Required capability " + capability.name() + " for feature " + featureType.name());
            checkFeaturesStateAndShowMessage();
        }
    }
}
