/*
 * Looks up Vendor rows by their description, the lookup TokensDAO uses to tie tokens to a vendor.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.Vendor;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class VendorDAO extends BaseDAO {

  /**
   * Returns the first vendor whose description equals vendorName, or null when none match or the
   * query fails.
   */
  public static Vendor getVendor(String vendorName) {
    try {
      Dao<Vendor, Long> vendorQueryBuilder = DatabaseHelper.getInstance().getDao(Vendor.class);
      List<Vendor> vendorList = vendorQueryBuilder.queryForEq("description", vendorName);
      if (!vendorList.isEmpty()) {
        return vendorList.get(0);
      }
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve vendor " + vendorName, e);
    }
    return null;
  }
}
