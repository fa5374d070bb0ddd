/*
 * Connects an activity detector to the step store. When the foreground service starts and activity
 * recognition is permitted, it registers a dispatch callback. Each callback turns the detected
 * histories into a step count, stamps it with the current time and adds it to
 * PedometerStoreController. getIntervalStepsString sums the stored steps from the last mInterval
 * seconds. When the service stops, the store is cleared and the listeners are removed, so counting
 * starts again from zero on the next start.
 */
package com.zenvovo.imprivataid.sensors.domain;

import android.content.Context;

import com.zenvovo.appstorage.models.PedometerStep;
import com.zenvovo.appstorage.models.StepQuery;
import com.zenvovo.imprivataid.bl.IidForegroundService;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.raizlabs.jonathan_cole.imprivatatestbed.detection.ActivityDataHistories;
import com.raizlabs.jonathan_cole.imprivatatestbed.manager.ActivityDetectorManager;
import com.raizlabs.jonathan_cole.imprivatatestbed.utility.DetectedStepsHistoryAdapter;

import java.util.concurrent.TimeUnit;

public class StepCounterController implements IidForegroundService.IServiceLifecycleListener {

    private static StepCounterController sInstance;

    private final PedometerStoreController mStoreController;
    private final ActivityDetectorManager mDetectorManager;
    private int mInterval = 10; //seconds of recent steps counted by getIntervalStepsString

    /**
     * Prevents a second registerWithDispatch. It is set only after a successful registration and
     * reset by unregister or by a failed permission check.
     */
    private boolean mIsRegistered;

    private StepCounterController(Context context) {
        mStoreController = PedometerStoreController.getInstance();
        mDetectorManager = new ActivityDetectorManager(context);
        mIsRegistered = false;
    }

    public static StepCounterController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StepCounterController(context);
        }

        return sInstance;
    }

    private static long getNowTime() {
        return System.currentTimeMillis();
    }

    /**
     * The permission check comes first, so a missing permission logs a warning and resets the flag
     * even if an earlier registration succeeded.
     */
    public void registerForSteps() {
        if (!isActivityRecognitionAllowed()) {
            Log.w(Workflow.permissions, "Registration for steps isn't allowed: activity recognition permission is required");
            mIsRegistered = false;
            return;
        }

        if (mIsRegistered) {
            Log.w(Workflow.permissions, "Skipping repeated registration for steps");
            return;
        }

        mDetectorManager.registerWithDispatch(this::onDataReceived);
        mIsRegistered = true;
    }

    /**
     * Queries the window [now - mInterval s, now]. With the default of 10 and now = 50 000 ms, it
     * asks for 40 000 to 50 000 ms and returns the sum as text, "0" when nothing matches. Since
     * the store keeps only one minute, intervals above 60 s still count at most that minute.
     */
    public String getIntervalStepsString() {
        return String.valueOf(mStoreController.getRecentSteps(StepQuery.builder()
                .setStartMill(getNowTime() - TimeUnit.SECONDS.toMillis(mInterval))
                .setEndMill(getNowTime())
                .build()

        ));
    }

    /**
     * Interval in seconds, read on every getIntervalStepsString call.
     */
    public void setInterval(int interval) {
        mInterval = interval;
    }

    private void unregister() {
        mStoreController.clear();
        mDetectorManager.unregisterListeners();
        mIsRegistered = false;
    }

    /**
     * The record is stamped with arrival time rather than detection time. That timestamp is what
     * the store uses to trim older records.
     */
    private void onDataReceived(ActivityDataHistories activityDataHistories) {
        DetectedStepsHistoryAdapter adapter = new DetectedStepsHistoryAdapter(activityDataHistories);
        mStoreController.add(new PedometerStep(adapter.getStepsCount(), getNowTime()));
    }

    public boolean isActivityRecognitionAllowed() {
        return mDetectorManager.isActivityRecognitionAllowed();
    }

    @Override
    public void onForegroundServiceStarted() {
        registerForSteps();
    }

    @Override
    public void onForegroundServiceStopped() {
        unregister();
    }
}
