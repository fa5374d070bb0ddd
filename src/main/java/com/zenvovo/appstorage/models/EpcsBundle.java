package com.zenvovo.appstorage.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The cached EPCS sign-in bundle's ETag and the signature of its content.
 */
@DatabaseTable(tableName = "EpcsBundle")
public class EpcsBundle {

    @DatabaseField(columnName = "Id", generatedId = true)
    private long id;

    @DatabaseField(columnName = "eTag")
    private String eTag;

    @DatabaseField(columnName = "signature")
    private String signature;

    /**
     * Default constructor, needed by the OrmLite ORM.
     */
    public EpcsBundle() {
        super();
    }

    public EpcsBundle(String bundleKey, String bundleSecret) {
        setBundle(bundleKey, bundleSecret);
    }

    /**
     * @param bundleKey    the bundle's ETag
     * @param bundleSecret the signature of the bundle's content
     */
    public void setBundle(String bundleKey, String bundleSecret) {
        this.eTag = bundleKey;
        this.signature = bundleSecret;
    }

    public String getETag() {
        return eTag;
    }

    public String getSignature() {
        return signature;
    }
}
