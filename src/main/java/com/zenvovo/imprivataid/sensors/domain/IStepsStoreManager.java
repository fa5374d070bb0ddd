package com.zenvovo.imprivataid.sensors.domain;

import com.zenvovo.imprivataid.storage.sqlite.models.PedometerStep;

import java.util.List;

/**
 * Storage contract for pedometer step records. StepsDBStoreManager backs it with SQLite.
 */
public interface IStepsStoreManager {

    void add( PedometerStep step );

    List<PedometerStep> get( StepQuery query );

    int clear();

    int clearBefore(long timestamp );
}
