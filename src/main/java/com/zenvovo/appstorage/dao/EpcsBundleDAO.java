/*
 * Treats the first row of the EpcsBundle table as the bundle. Saving updates that row when one
 * exists and inserts a new row only when the table is empty. Removal deletes whichever row
 * getBundle returns.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.EpcsBundle;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class EpcsBundleDAO extends BaseDAO {

  /**
   * Returns the row count from update or save, which is 0 when the write fails.
   */
  public static int saveBundle(String bundleKey, String bundleSecret) {
    EpcsBundle bundle = getBundle();
    if (bundle != null) {
      bundle.setBundle(bundleKey, bundleSecret);
      Log.i(Workflow.epcs, "Updating existed bundle");
      return update(bundle);
    }

    Log.i(Workflow.epcs, "Creating new bundle");
    bundle = new EpcsBundle(bundleKey, bundleSecret);
    return save(bundle);
  }

  /**
   * Reads every row and keeps only the first; returns null when the table is empty or the query
   * throws.
   */
  public static EpcsBundle getBundle() {
    try {
      Dao<EpcsBundle, Long> epcsBundleQueryBuilder = DatabaseHelper.getInstance().getDao(EpcsBundle.class);
      List<EpcsBundle> epcsBundles = epcsBundleQueryBuilder.queryForAll();

      if (epcsBundles != null && !epcsBundles.isEmpty()) {
        return epcsBundles.get(0);
      }
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve bundle", e);
    }

    return null;
  }

  /**
   * Deletes the row that getBundle finds and returns the number of rows removed, or 0 if the
   * delete throws.
   */
  public static int removeEpcsBundle() {
    int result = 0;
    EpcsBundle bundle = getBundle();
    try {
      Dao<EpcsBundle, Long> epcsBundleQueryBuilder = DatabaseHelper.getInstance().getDao(EpcsBundle.class);
      result = epcsBundleQueryBuilder.delete(bundle);
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to remove bundle", e);
    }
    return result;
  }
}
