/*
 * Implements the step store as one lazily created instance that passes each call straight to
 * static DAO methods, with no caching or checks of its own.
 */
package com.zenvovo.appstorage.sensors;

import com.zenvovo.appstorage.models.StepQuery;
import com.zenvovo.appstorage.dao.PedometerStepDAO;
import com.zenvovo.appstorage.models.PedometerStep;

import java.util.List;

public class StepsDBStoreManager implements IStepsStoreManager {

    private static StepsDBStoreManager sInstance;

    private StepsDBStoreManager() {
    }

    public static StepsDBStoreManager getInstance() {
        // The instance is created on the first call and the same one is returned on every later
        // call.
        if ( sInstance == null ) {
            sInstance = new StepsDBStoreManager();
        }
        return sInstance;
    }

    @Override
    public void add( PedometerStep step ) {
        PedometerStepDAO.save( step );
    }

    @Override
    public List<PedometerStep> get( StepQuery query ) {
        return PedometerStepDAO.getRecentStepList( query );
    }

    @Override
    public int clear() {
        return PedometerStepDAO.removeAll( PedometerStep.class );
    }

    @Override
    public int clearBefore( long ts ) {
        // The timestamp is passed on unchanged, so the DAO decides whether rows at exactly ts are
        // removed.
        return  PedometerStepDAO.removeBefore(ts );
    }
}
