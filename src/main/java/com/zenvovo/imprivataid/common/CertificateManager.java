/*
 * Static helpers that save a certificate tied to the stored IMSY token and look one up by token
 * through CertificateDAO. The private constructor throws, so the class is never instantiated.
 */
package com.zenvovo.imprivataid.common;

import com.zenvovo.appstorage.dao.CertificateDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.Certificate;
import com.zenvovo.appstorage.models.IMSYToken;

public class CertificateManager {

    private CertificateManager() {
        throw new IllegalAccessError("CertificateManager");
    }

    /**
     * Does nothing when TokensDAO holds no IMSY token, so the certificate is not stored. tokenId
     * is saved with it as a separate value next to the token object.
     */
    public static void saveCertificate(String tokenId, byte[] certificate) {

        IMSYToken token = TokensDAO.getImsyToken();

        if(token != null) {
            Certificate cert = new Certificate(tokenId, certificate, token);
            CertificateDAO.save(cert);
        }
    }

    public static Certificate getCertificate(IMSYToken token) {
        return CertificateDAO.getCertificateForToken(token);
    }
}
