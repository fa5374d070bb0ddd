/*
 * Reads and deletes PedometerStep rows through the ORMLite DAO that DatabaseHelper supplies.
 * getRecentStepList gets a query from getQueryBuilder that sorts rows by ascending timestamp and
 * may limit them to a time window from the StepQuery, then runs it. removeBefore deletes rows by
 * timestamp. SQL errors are logged under the storage workflow and answered with a fallback value
 * rather than thrown.
 */
package com.zenvovo.imprivataid.storage.sqlite.dao;

import com.zenvovo.imprivataid.dl.DatabaseHelper;
import com.zenvovo.imprivataid.dl.dao.BaseDAO;
import com.zenvovo.imprivataid.sensors.domain.StepQuery;
import com.zenvovo.imprivataid.storage.sqlite.models.PedometerStep;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PedometerStepDAO extends BaseDAO {


    public static List<PedometerStep> getRecentStepList( StepQuery query ) {
        try {
            final QueryBuilder<PedometerStep, ?> queryBuilder = getQueryBuilder( query );
            List<PedometerStep> tokens = queryBuilder.query();
            return tokens.isEmpty() ? null : tokens;
        } catch ( SQLException e ) {
            Log.x( Workflow.storage, "Failed to retrieve steps for " + query.toString(), e );
            // When the query fails it returns an empty list, and the failed query's settings
            // appear in the log.
            return Collections.emptyList();
        }
    }

    private static QueryBuilder<PedometerStep, ?> getQueryBuilder( StepQuery query ) throws SQLException {
        // The current time is read once for each query and is used only when the query has a start
        // time but no end time.
        final long currentTimestamp = Calendar.getInstance().getTimeInMillis();
        final Dao<PedometerStep, ?> dao = DatabaseHelper.getInstance().getDao( PedometerStep.class );
        final QueryBuilder<PedometerStep, ?> queryBuilder = dao.queryBuilder()
                .orderBy( PedometerStep.TIMESTAMP_FIELD_NAME, true );
        // without a start time all steps are returned; a missing end time means "until now"
        if ( query.getStartMill() != 0 ) {
            // For example, a start of 1000, an end of 0 and a current time of 5000 give BETWEEN
            // 1000 AND 5000, and SQL includes both bounds.
            long finalTimeStamp = query.getEndMill() != 0 ? query.getEndMill() : currentTimestamp;
            queryBuilder.where().between( PedometerStep.TIMESTAMP_FIELD_NAME, query.getStartMill(), finalTimeStamp );
        }
        return queryBuilder;
    }

    public static int removeBefore( long timestamp ) {
        try {
            DeleteBuilder<PedometerStep, ?> deleteBuilder = DatabaseHelper.getInstance().getDao( PedometerStep.class ).deleteBuilder();
            // le is inclusive, so removeBefore(5000) also deletes a row stamped exactly 5000.
            deleteBuilder.where().le( PedometerStep.TIMESTAMP_FIELD_NAME, timestamp );
            return deleteBuilder.delete();
        } catch ( SQLException e ) {
            Log.x( Workflow.storage, "Failed to remove  PedometerStep", e );
            // A result of 0 also means that no rows matched, so callers cannot tell a failure from
            // an empty match.
            return 0;
        }
    }
}
