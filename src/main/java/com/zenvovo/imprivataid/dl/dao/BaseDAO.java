/*
 * Provides static insert, update and delete-all helpers that pick the ORMLite DAO from the shared
 * DatabaseHelper by entity class, logging SQL failures and returning a row count of 0 instead of
 * throwing.
 */
package com.zenvovo.imprivataid.dl.dao;

import com.zenvovo.imprivataid.dl.DatabaseHelper;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;

import java.sql.SQLException;

public abstract class BaseDAO {

    /**
     * Throwing here means no subclass can be instantiated; all DAO access is static.
     */
    protected BaseDAO() {
        throw new IllegalAccessError("BaseDAO");
    }

    /**
     * The DAO is chosen by the object's runtime class, so an IMSYToken saves to that class's
     * table; null input returns 0 without touching the database.
     */
    public static int save(Object entity) {
        int count = 0;
        if (entity != null) {
            Class entityClass = entity.getClass();
            try {
                count = DatabaseHelper.getInstance().getDao(entityClass).create(entityClass.cast(entity));
            } catch (SQLException e) {
                Log.x(Workflow.storage, "Failed to save " + entity.getClass().getSimpleName(), e);
            }
        }
        return count;
    }

    public static int update(Object entity) {
        int count = 0;
        if (entity != null) {
            Class entityClass = entity.getClass();
            try {
                count = DatabaseHelper.getInstance().getDao(entityClass).update(entityClass.cast(entity));
            } catch (SQLException e) {
                Log.x(Workflow.storage, "Failed to update " + entityClass.getSimpleName(), e);
            }
        }
        return count;
    }

    /**
     * Deletes with no where clause, removing every row of the class's table.
     */
    public static int removeAll(Class<?> clazz) {
        int count = 0;
        if (clazz != null) {
            try {
                count = DatabaseHelper.getInstance().getDao(clazz).deleteBuilder().delete();
            } catch (SQLException e) {
                Log.x(Workflow.storage, "Failed to remove all " + clazz.getSimpleName(), e);
            }
        }
        return count;
    }
}
