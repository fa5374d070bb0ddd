/*
 * Saves and reads Preference rows through the shared DatabaseHelper DAO, looking them up by their
 * description column. Failures are logged and become false, null or an empty list.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PreferencesDAO extends BaseDAO {
  /**
   * Hides BaseDAO.save for Preference arguments and returns a boolean instead of a row count; the
   * static type at the call site picks which one runs.
   */
  public static boolean save(Preference toSave) {
    if (toSave == null) return false;

    try {
      Dao<Preference, Long> preferenceQueryBuilder = DatabaseHelper.getInstance().getDao(Preference.class);

      // createOrUpdate inserts the preference when its id has no row yet and updates that row
      // otherwise, so saving the same object twice does not add a duplicate.
      preferenceQueryBuilder.createOrUpdate(toSave);
      return true;
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to save preference", e);
    }
    return false;
  }

  /**
   * Returns the first preference whose description matches exactly, or null when none match or the
   * query fails.
   */
  public static Preference getPreference(String description) {
    try {
      Dao<Preference, Long> preferenceQueryBuilder = DatabaseHelper.getInstance().getDao(Preference.class);
      List<Preference> preferences = preferenceQueryBuilder.queryForEq("description", description);
      if (preferences != null && !preferences.isEmpty()) {
        return preferences.get(0);
      }
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve preference for description " + description, e);
    }
    return null;
  }

  /**
   * Falls back to an empty list when the query throws.
   */
  public static List<Preference> getAllPreferences() {
    List<Preference> preferenceList;
    try {
      Dao<Preference, Long> preferenceQueryBuilder = DatabaseHelper.getInstance().getDao(Preference.class);
      preferenceList = preferenceQueryBuilder.queryForAll();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve preferences", e);
      preferenceList = new ArrayList<>();
    }
    return preferenceList;
  }
}
