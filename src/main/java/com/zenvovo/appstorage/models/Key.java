package com.zenvovo.appstorage.models;

import com.zenvovo.appstorage.AppStorage;
import com.zenvovo.appstorage.migration.securitymigration.DatabaseSecurityMigration;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A secret (RSA key, token secret) persisted in the app database, with its value stored
 * encrypted by the storage delegate.
 */
@DatabaseTable(tableName = "Keys")
public class Key {

    public static final String DESCRIPTION_FIELD_NAME = "description";

    @DatabaseField(columnName = "Id", generatedId = true)
    private int id;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
    private String description;

    // Holds the encrypted bytes, never the plain value.
    @DatabaseField(columnName = "key", dataType = DataType.BYTE_ARRAY)
    private byte[] value;

    /**
     * Default constructor, needed by the OrmLite ORM.
     */
    public Key() {
        super();
    }

    public Key(String description, byte[] plainValue) {
        this.description = description;
        setValue(plainValue);
    }

    /**
     * Returns a fresh decrypted copy on every call, which callers zeroize after use. During a
     * security migration the value is still under the old key.
     */
    public byte[] getValue() {
        if (DatabaseSecurityMigration.isInProgress()) {
            return DatabaseSecurityMigration.decryptDBData(value);
        }
        return AppStorage.getStorageDelegate().decryptDBData(value);
    }

    /**
     * @param plainValue the plain bytes, which are stored encrypted
     */
    public void setValue(byte[] plainValue) {
        value = AppStorage.getStorageDelegate().encryptDBData(plainValue);
    }
}
