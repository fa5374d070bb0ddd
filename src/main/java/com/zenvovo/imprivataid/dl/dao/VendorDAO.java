/*
 * Looks up a Vendor row by its description, as the token lookups need.
 */
package com.zenvovo.imprivataid.dl.dao;

import com.zenvovo.imprivataid.dl.DatabaseHelper;
import com.zenvovo.imprivataid.dl.models.Vendor;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;

import java.sql.SQLException;
import java.util.List;

public class VendorDAO extends BaseDAO {

	/**
	 * Returns the first vendor with that description, or null when there is none or the query
	 * fails.
	 */
	public static Vendor getVendor(String vendorDescription) {
		Vendor vendor = null;
		try {
			final List<Vendor> vendors = DatabaseHelper.getInstance().getDao(Vendor.class).queryForEq("description", vendorDescription);
			if (!vendors.isEmpty()) {
				vendor = vendors.get(0);
			}
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to retrieve vendor " + vendorDescription, e);
		}
		return vendor;
	}
}
