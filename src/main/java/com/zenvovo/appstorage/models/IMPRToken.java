package com.zenvovo.appstorage.models;

import com.zenvovo.appstorage.dao.KeysDAO;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The app's own (zenvovo) token, stored in the Tokens table. Its TOTP and HOTP secrets are the
 * Keys "T" and "H" followed by the credential id.
 */
@DatabaseTable(tableName = "Tokens")
public class IMPRToken extends BaseToken {

    /**
     * Default constructor, needed by the ORM DAO class.
     */
    public IMPRToken() {
        super();
    }

    /**
     * @param credentialId the token id that the CTS gave at provisioning
     */
    public IMPRToken(String credentialId) {
        // Both version bounds are 1, as for IMSYToken.
        super(credentialId, getVendorId(Vendor.ZENVOVO), null, 1, 1);
    }

    /**
     * A fresh copy of the TOTP secret, which the caller zeroizes; null when it is not stored.
     */
    public byte[] getTotpSecret() {
        return getSecret("T");
    }

    /**
     * A fresh copy of the HOTP secret, which the caller zeroizes; null when it is not stored.
     */
    public byte[] getHotpSecret() {
        return getSecret("H");
    }

    private byte[] getSecret(String prefix) {
        Key key = KeysDAO.getKey(prefix + credentialId);
        return key != null ? key.getValue() : null;
    }
}
