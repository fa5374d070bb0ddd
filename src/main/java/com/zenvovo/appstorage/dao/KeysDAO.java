/*
 * Reads and deletes rows of the Key table through the shared DatabaseHelper DAO, matching keys by
 * their description column. Each method logs SQL failures and falls back to null, an empty list or
 * 0 instead of throwing.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KeysDAO extends BaseDAO {

  /**
   * Returns the first key whose description equals keyName exactly, or null when none match or the
   * query fails.
   */
  public static Key getKey(String keyName) {
    try {
      Dao<Key, Long> keyQueryBuilder = DatabaseHelper.getInstance().getDao(Key.class);
      List<Key> keys = keyQueryBuilder.queryForEq("description", keyName);
      if (keys != null && !keys.isEmpty()) {
        return keys.get(0);
      }
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve key for description " + keyName, e);
    }
    return null;
  }

  /**
   * The list starts empty, so an empty list comes back when the query throws.
   */
  public static List<Key> getAllKeys() {
    List<Key> keys = new ArrayList<>();
    try {
      Dao<Key, Long> keyQueryBuilder = DatabaseHelper.getInstance().getDao(Key.class);
      keys = keyQueryBuilder.queryForAll();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve keys", e);
    }
    return keys;
  }

  public static int removeSecrets() {
    int result = 0;
    try {
      Dao<Key, Long> keyQueryBuilder = DatabaseHelper.getInstance().getDao(Key.class);
      DeleteBuilder<Key, Long> deleteBuilder = keyQueryBuilder.deleteBuilder();
      // The LIKE patterns match descriptions beginning with H or T. Keys described "H1" or "T2"
      // are deleted while "K1" is kept, and the return value is the deleted row count.
      deleteBuilder.where().like("description", "H%").or().like("description", "T%");
      result = deleteBuilder.delete();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to remove token secrets", e);
    }
    return result;
  }
}
