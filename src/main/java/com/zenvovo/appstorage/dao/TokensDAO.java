/*
 * Finds stored tokens by vendor. Each getter resolves a vendor row by its description through
 * VendorDAO, then queries the requested token class for the first row whose VendorId matches that
 * vendor's id.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.BaseToken;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.appstorage.models.Vendor;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class TokensDAO extends BaseDAO {

  /**
   * getImprToken uses the "zenvovo" vendor and getImsyToken the "symantec" one, the descriptions
   * DatabaseHelper inserts into the vendor table.
   */
  public static IMPRToken getImprToken() {
    return (IMPRToken) getTokenByVendor("zenvovo", IMPRToken.class);
  }

  public static IMSYToken getImsyToken() {
    return (IMSYToken) getTokenByVendor("symantec", IMSYToken.class);
  }

  /**
   * Deletes the row that getImsyToken returns; the result is the number of rows removed, or 0 when
   * the delete throws.
   */
  public static int removeIMSYToken() {
    IMSYToken token = getImsyToken();
    int result = 0;
    try {
      Dao<IMSYToken, Long> tokenDeleteBuilder = DatabaseHelper.getInstance().getDao(IMSYToken.class);
      result = tokenDeleteBuilder.delete(token);
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to remove IMSY token from DB", e);
    }

    return result;
  }

  /**
   * Returns null when the vendor is missing, no token references it, or the query fails; each
   * caller casts the result to its own token type.
   */
  private static BaseToken getTokenByVendor(String tokenVendorName, Class c) {
    Vendor tokenVendor = VendorDAO.getVendor(tokenVendorName);
    if (tokenVendor == null) {
      Log.e(Workflow.storage, "tokenVendor is null");
      return null;
    }

    try {
      Dao<BaseToken, Long> tokenQueryBuilder = DatabaseHelper.getInstance().getDao(c);
      List<BaseToken> tokens = tokenQueryBuilder.queryForEq("VendorId", tokenVendor.getId());
      if (!tokens.isEmpty()) {
        BaseToken token = tokens.get(0);
        return token;
      }
    } catch (SQLException e) {
      Log.x(Workflow.storage, "Failed to retrieve token by vendor: " + tokenVendorName, e);
    }

    return null;
  }

  /**
   * Clears every row of the table mapped to BaseToken.
   */
  public static int removeAll() {
    return removeAll(BaseToken.class);
  }
}
