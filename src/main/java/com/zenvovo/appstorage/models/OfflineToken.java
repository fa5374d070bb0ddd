package com.zenvovo.appstorage.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One single-use offline code of the pool, with the time it was generated.
 */
@DatabaseTable(tableName = "OfflineTokens")
public class OfflineToken {

    @DatabaseField(columnName = "id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "otp")
    private String otp;

    @DatabaseField(columnName = "otpTimestamp")
    private long otpTimestamp;

    /**
     * Default constructor, needed by the OrmLite ORM.
     */
    public OfflineToken() {
        super();
    }

    public OfflineToken(String otp, long timestampMillis) {
        this.otp = otp;
        this.otpTimestamp = timestampMillis;
    }

    public long getId() {
        return id;
    }

    public String getOtp() {
        return otp;
    }

    public long getOtpTimestamp() {
        return otpTimestamp;
    }
}
