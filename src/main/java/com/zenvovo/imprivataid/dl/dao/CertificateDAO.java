/*
 * Finds the stored certificate linked to an IMSY token through the token_id column.
 */
package com.zenvovo.imprivataid.dl.dao;

import com.zenvovo.imprivataid.dl.DatabaseHelper;
import com.zenvovo.imprivataid.dl.models.Certificate;
import com.zenvovo.imprivataid.dl.models.IMSYToken;
import com.zenvovo.imprivataid.utils.log.Log;
import com.zenvovo.imprivataid.utils.log.Workflow;

import java.sql.SQLException;
import java.util.List;

public class CertificateDAO extends BaseDAO  {

	/**
	 * Returns the first matching row, or null after logging when none exists or the query fails; a
	 * null token throws NullPointerException, which is not caught.
	 */
	public static Certificate getCertificateForToken(IMSYToken token) {
		try {
			List<Certificate> certificates = DatabaseHelper.getInstance().getDao(Certificate.class)
					.queryForEq("token_id", token.getID());
			if (certificates != null && !certificates.isEmpty()) {
				return certificates.get(0);
			}

            Log.e(Workflow.storage, "No certificates found for IMSY token " + token.getCredentialId());
		} catch (SQLException e) {
            Log.x(Workflow.storage, "SQL Error when getting certificates for IMSY token " + token.getCredentialId(), e);
		}
		return null;
	}
}
