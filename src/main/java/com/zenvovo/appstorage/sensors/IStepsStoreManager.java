/*
 * Contract for saving step readings, fetching them by a StepQuery, and deleting all of them or
 * those up to a timestamp, with deletions returning a count.
 */
package com.zenvovo.appstorage.sensors;

import com.zenvovo.appstorage.models.PedometerStep;
import com.zenvovo.appstorage.models.StepQuery;

import java.util.List;

public interface IStepsStoreManager {

    void add( PedometerStep step );

    List<PedometerStep> get( StepQuery query );

    int clear();

    int clearBefore(long timestamp );
}
