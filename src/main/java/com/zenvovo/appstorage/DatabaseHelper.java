package com.zenvovo.appstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenvovo.appstorage.models.BaseToken;
import com.zenvovo.appstorage.models.Certificate;
import com.zenvovo.appstorage.models.EpcsBundle;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.appstorage.models.OfflineToken;
import com.zenvovo.appstorage.models.PedometerStep;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.appstorage.models.Vendor;
import com.zenvovo.common.BaseApp;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

/**
 * ORMLite database helper class. It creates database and creates tables inside of database.
 *
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
  private static final String DB_NAME = "Zenvovo-ID.db";
  /**
   * Raising this needs a matching "oldVer < N" block in onUpgrade and the same table in onCreate,
   * or fresh installs and upgraded installs end up with different schemas.
   */
  private static final int DB_VERSION = 5;

  private static DatabaseHelper instance;

  public DatabaseHelper(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  /**
   * Gets an instance of {@code DatabaseHelper}
   *
   * @return the shared helper, or null if the application is not available
   */
  public static DatabaseHelper getInstance() {
    // Nothing is cached while BaseApp has no instance, so a later call tries again; until then
    // this returns null.
    if (instance == null) {
      if (BaseApp.getInstance() != null) {
        instance = OpenHelperManager.getHelper(BaseApp.getAppContext(), DatabaseHelper.class);
      } else {
        Log.e(Workflow.storage, "Failed to create dbHelper instance because TheApp was null");
      }
    }

    return instance;
  }

  /**
   * Removes a database file
   */
  public static void removeDB() {
    // Only the file named DB_NAME is deleted; a missing file is skipped without logging.
    File dbFile = BaseApp.getAppContext().getDatabasePath(DB_NAME);
    if (dbFile.exists()) {
      Log.i(Workflow.storage, "Removing DB File...");
      if (dbFile.delete()) {
        Log.i(Workflow.storage, "DB File successfully removed.");
      } else {
        Log.w(Workflow.storage, "DB File failed to be removed.");
      }
    }
  }

  /**
   * Invoked when a database tables needs to be created
   *
   * @param db               the database
   * @param connectionSource the connection source used to create the tables
   */
  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    try {
      // Creates a table for each Entity
      TableUtils.createTable(connectionSource, Key.class);
      // A fresh install gets every table here and starts at DB_VERSION, so onUpgrade never runs
      // for it.
      TableUtils.createTable(connectionSource, Preference.class);
      TableUtils.createTable(connectionSource, BaseToken.class);
      TableUtils.createTable(connectionSource, Vendor.class);
      TableUtils.createTable(connectionSource, Certificate.class);
      TableUtils.createTable(connectionSource, PedometerStep.class);
      TableUtils.createTable(connectionSource, EpcsBundle.class);
      TableUtils.createTable(connectionSource, OfflineToken.class);

      // Initialize the vendors table
      Vendor zenvovoVendor = new Vendor("zenvovo");
      // TokensDAO and VendorDAO look vendors up by these exact descriptions, "zenvovo" and
      // "symantec".
      Vendor symVendor = new Vendor("symantec");
      getDao(Vendor.class).create(zenvovoVendor);
      getDao(Vendor.class).create(symVendor);
    } catch (SQLException e) {
      // The failure is logged and rethrown, so the creation is rolled back and retried on the next
      // open.
      Log.x(Workflow.storage, "Error creating database", e);
      throw new android.database.SQLException("Error creating database: " + e.getMessage());
    }
  }

  /**
   * Update logic for upgrading an old version of db. The steps are applied in order.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVer, int newVer) {
    Log.i(Workflow.storage, "Upgrading database from  version " + oldVer + " to " + newVer);
    try {
      // The steps are cumulative and must stay in ascending order. A version-1 database runs all
      // four blocks, while a version-3 database runs only the "< 4" and "< 5" blocks.
      if (oldVer < 2) {
        Log.i(Workflow.storage, "Upgrading database to version 2");
        // Upgrade table
        String upgradeQuery = "ALTER TABLE `Tokens` ADD COLUMN TokenData VARCHAR;";
        // Only databases older than version 2 lack TokenData, and this guard keeps the ALTER from
        // running twice.
        getDao(BaseToken.class).executeRaw(upgradeQuery);

        // Create table
        TableUtils.createTable(cs, Certificate.class);

        // Create Symantec Vendor object
        Vendor symVendor = new Vendor("symantec");
        // This gives an upgraded database the same two vendor rows that onCreate seeds.
        getDao(Vendor.class).create(symVendor);

        Log.i(Workflow.storage, "Database upgraded to version 2");
      }

      if (oldVer < 3) {
        TableUtils.createTable(cs, PedometerStep.class);
        Log.i(Workflow.storage, "Database upgraded to version 3");
      }

      if (oldVer < 4) {
        TableUtils.createTable(cs, EpcsBundle.class);
        Log.i(Workflow.storage, "Database upgraded to version 4");
      }

      if (oldVer < 5) {
        TableUtils.createTable(cs, OfflineToken.class);
        Log.i(Workflow.storage, "Database upgraded to version 5");
      }
    } catch (SQLException e) {
      // Once one step throws, the remaining steps are skipped and the failure is logged and
      // rethrown, so the upgrade is rolled back and retried on the next open.
      Log.x(Workflow.storage, "Error upgrading database from version " + oldVer + " to " + newVer, e);
      throw new android.database.SQLException("Error upgrading database: " + e.getMessage());
    }
  }
}
