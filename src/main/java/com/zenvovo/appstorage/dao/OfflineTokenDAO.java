/*
 * Stores one-time passwords as OfflineToken rows and reads, counts and deletes them through the
 * shared DatabaseHelper DAO. saveOfflineTokens stamps each value with the current time on insert,
 * and getAllOfflineTokenValues turns the stored rows back into plain strings. Query failures are
 * logged and turned into 0, false, null or an empty list.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.OfflineToken;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OfflineTokenDAO extends BaseDAO {
  /**
   * Returns 0 on failure as well, so a failed count cannot be told apart from an empty table.
   */
  public static long getOfflineTokensCount() {
    try {
      return DatabaseHelper.getInstance().getDao(OfflineToken.class).countOf();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to count OTPs in the OfflineToken table", e);
    }
    return 0;
  }

  /**
   * Falls back to an empty list when the query throws.
   */
  public static List<OfflineToken> getAllOfflineTokens() {
    List<OfflineToken> OfflineTokenList;
    try {
      Dao<OfflineToken, Long> OfflineTokenQueryBuilder = DatabaseHelper.getInstance().getDao(OfflineToken.class);
      OfflineTokenList = OfflineTokenQueryBuilder.queryForAll();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve OTPs", e);
      OfflineTokenList = new ArrayList<>();
    }
    return OfflineTokenList;
  }

  /**
   * True only when at least one row with this id was deleted; false when none matched or the
   * delete threw.
   */
  public static boolean deleteOfflineTokenById(long id) {
    try {
      Dao<OfflineToken, Long> offlineTokenDeleteBuilder = DatabaseHelper.getInstance().getDao(OfflineToken.class);
      DeleteBuilder<OfflineToken, Long> deleteBuilder = offlineTokenDeleteBuilder.deleteBuilder();
      deleteBuilder.where().eq("id", id);
      return deleteBuilder.delete() > 0;
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to delete OTP with id " + id, e);
    }
    return false;
  }

  public static int deleteAllOfflineTokens() {
    int result = 0;
    try {
      Dao<OfflineToken, Long> OfflineTokenQueryBuilder = DatabaseHelper.getInstance().getDao(OfflineToken.class);
      DeleteBuilder<OfflineToken, Long> deleteBuilder = OfflineTokenQueryBuilder.deleteBuilder();
      result = deleteBuilder.delete();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to delete all OTPs", e);
    }
    return result;
  }

  /**
   * No orderBy is set, so the row returned is whichever the database yields first. Returns null
   * when the table is empty or the query fails.
   */
  public static OfflineToken getFirstOfflineToken() {
    try {
      Dao<OfflineToken, Long> OfflineTokenQueryBuilder = DatabaseHelper.getInstance().getDao(OfflineToken.class);

      // Retrieve the first OfflineToken
      return OfflineTokenQueryBuilder.queryBuilder()
              .limit(1L)
              .queryForFirst();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve the first OfflineToken", e);
    }
    return null;
  }

  public static void saveOfflineTokens(List<String> otps) {
    for (int i = 0; i < otps.size(); i++) {
      String otp = otps.get(i);
      // Each OTP gets its own timestamp, read when its row is built, so values saved in one call
      // may carry slightly different times.
      OfflineToken offlineToken = new OfflineToken(otp, System.currentTimeMillis());
      // A failed save is logged and returns 0 inside BaseDAO.save, so the loop goes on with the
      // remaining values.
      OfflineTokenDAO.save(offlineToken);
    }
    // The count logged is the list size, not the number of rows actually created.
    Log.i(Workflow.storage, "Saved " + otps.size() + " offline tokens to the database.");
  }

  /**
   * Keeps the order of getAllOfflineTokens and returns an empty list when none are stored or the
   * read fails.
   */
  public static List<String> getAllOfflineTokenValues() {
    List<String> offlineTokenValues = new ArrayList<>();
    List<OfflineToken> offlineTokens = OfflineTokenDAO.getAllOfflineTokens();
    for (OfflineToken offlineToken : offlineTokens) {
      offlineTokenValues.add(offlineToken.getOtp());
    }
    return offlineTokenValues;
  }
}
