package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.sql.SQLException;

/**
 * Provides generic db accessors methods
 */
public abstract class BaseDAO {
  // Disables creation
  protected BaseDAO() {
    // Every subclass constructor must call this, so no DAO can be instantiated and all access is
    // through static methods.
    throw new IllegalAccessError(BaseDAO.class.getSimpleName());
  }

  /**
   * Stores a new ormlite entry associated with the object's class.
   *
   * @param toSave an object to save
   * @return the number of rows created, 0 on failure.
   */
  public static int save(Object toSave) {
    // A null argument returns 0 without touching the database.
    if (toSave == null) return 0;
    Class thisClass = toSave.getClass();

    try {
      // The DAO is picked from the runtime class, so an object is stored in the table mapped for
      // its own class.
      return DatabaseHelper.getInstance().getDao(thisClass).create(thisClass.cast(toSave));
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to save " + toSave.getClass().getSimpleName(), e);
      return 0;
    }
  }

  /**
   * Updates an existing ormlite entry associated with the object's class.
   *
   * @return the number of rows updated, 0 on failure.
   */
  public static int update(Object objToUpdate) {
    if (objToUpdate == null) return 0;
    Class aClass = objToUpdate.getClass();

    try {
      return DatabaseHelper.getInstance().getDao(aClass).update(aClass.cast(objToUpdate));
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to update " + aClass.getSimpleName(), e);
      return 0;
    }
  }

  /**
   * Removes all entries from a table associated with the given class.
   *
   * @param cl the class that represents entry in the table.
   * @return the number of rows removed, 0 on failure.
   */
  public static int removeAll(Class cl) {
    if (cl == null) return 0;

    try {
      // There is no where clause, so every row of the table is deleted.
      return DatabaseHelper.getInstance().getDao(cl).deleteBuilder().delete();
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to remove all " + cl.getSimpleName(), e);
      return 0;
    }
  }
}
