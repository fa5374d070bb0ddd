/*
 * Looks up the certificate stored for an IMSY token. It matches the certificate table's token_id
 * column against the token's ID, using the DAO from the shared DatabaseHelper.
 */
package com.zenvovo.appstorage.dao;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.models.Certificate;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class CertificateDAO extends BaseDAO {

  /**
   * Returns null both when no row matches and when the query throws; the two cases differ only in
   * the log entry, an error in the first case and an exception in the second.
   */
  public static Certificate getCertificateForToken(IMSYToken token) {
    try {
      Dao<Certificate, Long> certificateDao = DatabaseHelper.getInstance().getDao(Certificate.class);
      List<Certificate> certificateList = certificateDao.queryForEq("token_id", token.getID());

      // Only the first certificate for a token is used
      if (certificateList != null && !certificateList.isEmpty()) {
        return certificateList.get(0);
      } else {
        Log.e(Workflow.storage, "No certificates found for IMSY token " + token.getCredentialId());
        return null;
      }
    } catch (SQLException e) {
      Log.x(Workflow.storage, "SQL Error when getting certificates for IMSY token " + token.getCredentialId(), e);
    }
    return null;
  }
}
