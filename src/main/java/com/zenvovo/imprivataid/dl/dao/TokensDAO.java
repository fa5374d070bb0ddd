/*
 * Finds tokens by vendor: a vendor description is resolved to its Vendor row, whose id then
 * selects the token row in the given token class's table.
 */
package com.zenvovo.imprivataid.dl.dao;

import com.zenvovo.imprivataid.dl.DatabaseHelper;
import com.zenvovo.imprivataid.dl.models.BaseToken;
import com.zenvovo.imprivataid.dl.models.IMPRToken;
import com.zenvovo.imprivataid.dl.models.IMSYToken;
import com.zenvovo.imprivataid.dl.models.Vendor;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;

import java.sql.SQLException;
import java.util.List;

public class TokensDAO extends BaseDAO{

	/**
	 * "zenvovo" and "symantec" must match the vendor rows seeded by DatabaseHelper, or these
	 * lookups return null.
	 */
	public static IMPRToken getImprToken() {
		return (IMPRToken) getTokenByVendor("zenvovo", IMPRToken.class);
	}

	public static IMSYToken getImsyToken() {
		return (IMSYToken) getTokenByVendor("symantec", IMSYToken.class);
	}

	/**
	 * Returns the number of rows deleted, or 0 when the delete throws.
	 */
	public static int removeIMSYToken() {
		IMSYToken token = getImsyToken();
		int result = 0;
		try {
			result = DatabaseHelper.getInstance().getDao(IMSYToken.class).delete(token);
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to remove IMSY token from DB", e);
		}
		return result;
	}

	/**
	 * Returns the first token whose VendorId equals the vendor's id; returns null when the vendor
	 * or any matching token is missing, or when the query fails.
	 */
	private static BaseToken getTokenByVendor(final String tokenVendor, final Class tokenClass) {
		Vendor vendor = VendorDAO.getVendor(tokenVendor);
		BaseToken token = null;

		if (vendor == null) {
            Log.e(Workflow.storage, "tokenVendor is null");
			return null;
		}

		try {
			List<BaseToken> tokens = DatabaseHelper.getInstance().getDao(tokenClass).queryForEq("VendorId", vendor.getId());
			if (!tokens.isEmpty())
				token = tokens.get(0);
		} catch (SQLException e) {
			Log.x(Workflow.storage, "Failed to retrieve token by vendor: " + tokenVendor, e);
		}

		return token;
	}

	 /**
	  * Deletes every row mapped to BaseToken.
	  */
	 public static int removeAll() {
		return BaseDAO.removeAll(BaseToken.class);
	 }
}
