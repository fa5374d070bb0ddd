package com.zenvovo.appstorage;

import com.zenvovo.appstorage.migration.DatabaseMigration;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * This class is the entry point of storage library
 */
public class AppStorage {
  private static IStorageDelegate storageDelegate;

  /**
   * Initializes storage library with a given delegate.
   *
   * @param storageDelegate an instance of IStorageDelegate used for encryption and decryption
   */
  public static void initialize(IStorageDelegate storageDelegate) {
    // The delegate is assigned before any migration runs, so getStorageDelegate() already returns
    // it while migrateDb() executes.
    AppStorage.storageDelegate = storageDelegate;
    if (DatabaseMigration.needsToMigrate()) {
      Log.i(Workflow.storage, "Starting DB migration");
      DatabaseMigration.migrateDb();
    } else {
      Log.i(Workflow.storage, "DB does not need to be migrated. Trying to generate application keys when user is upgrading from more than 1 version before");
    }
  }

  /**
   * Returns null until initialize() has been called.
   */
  public static IStorageDelegate getStorageDelegate() {
    return storageDelegate;
  }
}
