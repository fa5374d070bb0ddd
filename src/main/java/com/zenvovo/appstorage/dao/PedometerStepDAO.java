/*
 * Queries and prunes PedometerStep rows by their Timestamp column. getRecentStepList runs a query
 * built from a StepQuery time range, sorted oldest first, and removeBefore deletes rows at or
 * before a cutoff.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.PedometerStep;
import com.zenvovo.appstorage.models.StepQuery;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PedometerStepDAO extends BaseDAO {

  /**
   * Returns null when the query finds no rows but an empty list when it throws, so callers must
   * check for both.
   */
  public static List<PedometerStep> getRecentStepList(StepQuery stepQuery) {
    try {
      List<PedometerStep> stepList = getQueryBuilder(stepQuery).query();
      return stepList.isEmpty() ? null : stepList;
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve steps for " + stepQuery.toString(), e);
    }
    return Collections.emptyList();
  }

  private static QueryBuilder<PedometerStep, ?> getQueryBuilder(StepQuery stepQuery) throws SQLException {
    long currTime = Calendar.getInstance().getTimeInMillis();
    Dao<PedometerStep, Long> PedometerStepQueryBuilder = DatabaseHelper.getInstance().getDao(PedometerStep.class);

    QueryBuilder<PedometerStep, ?> qb = PedometerStepQueryBuilder.queryBuilder();
    qb.orderBy("Timestamp", true);
    // A start of 0 means no range filter, so every step is returned; otherwise BETWEEN includes
    // both ends.
    if (stepQuery.getStartMill() != 0) {
      long end;
      // An end of 0 stands for now. With start 1000, end 0 and a current time of 5000, the filter
      // becomes Timestamp between 1000 and 5000.
      if (stepQuery.getEndMill() == 0) {
        end = currTime;
      } else {
        end = stepQuery.getEndMill();
      }
      Where<PedometerStep, ?> where = qb.where();
      where.between("Timestamp", stepQuery.getStartMill(), end);
    }
    return qb;
  }

  public static int removeBefore(long toTime) {
    int result = 0;
    try {
      Dao<PedometerStep, Long> pedometerQueryBuilder = DatabaseHelper.getInstance().getDao(PedometerStep.class);
      DeleteBuilder<PedometerStep, Long> deleteBuilder = pedometerQueryBuilder.deleteBuilder();
      // le is inclusive, so a step stamped exactly at toTime is deleted too.
      deleteBuilder.where().le("Timestamp", toTime);
      result = deleteBuilder.delete();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to remove  PedometerStep", e);
    }
    return result;
  }
}
