/*
 * Keeps pedometer step records in the store from StepsDBStoreManager and trims it to a one-minute
 * window. Each add stores the step and then deletes records older than one minute before that
 * step's timestamp. Queries return either the matching records or the sum of their counted steps.
 */
package com.zenvovo.imprivataid.sensors.domain;

import com.zenvovo.appstorage.models.PedometerStep;
import com.zenvovo.appstorage.models.StepQuery;
import com.zenvovo.appstorage.sensors.IStepsStoreManager;
import com.zenvovo.appstorage.sensors.StepsDBStoreManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PedometerStoreController {
    /**
     * Window kept behind the newest added step, 60 000 ms.
     */
    private static final long HISTORY_TIME = TimeUnit.MINUTES.toMillis(1);

    private static PedometerStoreController sInstance;
    private final IStepsStoreManager storeManager;

    private PedometerStoreController() {
        storeManager = StepsDBStoreManager.getInstance();
    }

    public static PedometerStoreController getInstance() {
        if (sInstance == null) {
            sInstance = new PedometerStoreController();
        }

        return sInstance;
    }

    public void add(PedometerStep step) {
        storeManager.add(step);

        //this is to prevent infinite growing of history
        clearOldHistory(step.getTimestamp());
    }

    /**
     * Example: a step stamped 100 000 ms removes everything before 40 000 ms. Returns whatever
     * clearBefore reports, which add ignores.
     */
    private int clearOldHistory(long fromTimestamp) {
        return storeManager.clearBefore(fromTimestamp - HISTORY_TIME);
    }

    public List<PedometerStep> get(StepQuery query) {
        return storeManager.get(query);
    }

    /**
     * Sums getCountedSteps over the matching records, so a null or empty list gives 0. Because add
     * trims the store, a query reaching further back than one minute before the newest step finds
     * nothing older.
     */
    public int getRecentSteps(StepQuery query) {
        int count = 0;
        List<PedometerStep> steps = get(query);
        if (steps != null) {
            for (PedometerStep step : steps) {
                count += step.getCountedSteps();
            }
        }
        return count;
    }

    public int clear() {
        return storeManager.clear();
    }
}
