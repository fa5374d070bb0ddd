package com.zenvovo.appstorage.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Model representing the vendor for tokens, the available values are the ones provided by the constants.
 */
@DatabaseTable(tableName = "Vendors")
public class Vendor {

    // region Constants
    public final static String DESCRIPTION_FIELD_NAME = "description";

    /**
     * Names used to look up vendor rows. Description is unique, so each name maps to at most one
     * row.
     */
    public final static String ZENVOVO = "zenvovo";
    public final static String SYMANTEC = "symantec";
    // endregion

    // region Instance Variables
    /**
     * Vendor entity identifier in the database.
     */
    @DatabaseField(columnName = "Id", generatedId = true)
    private int id;

    /**
     * Vendor description.
     */
    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME, unique = true)
    private String description;
    // endregion

    // region Constructors
    /**
     * Default constructor, needed by the OrmLite ORM. Do not use dicreptly, it might break the database Id save/update mechanism.
     */
    public Vendor(){
        super();
    }

    /**
     * The id stays 0 until the ORM generates it on save.
     */
    public Vendor(String description){
        this.description = description;
    }
    // endregion

    // region Id Getter
    /**
     * Method to retrieve the vendor Id, this must not be used to set the database Id.
     *
     * @return The database Id for the vendor.
     */
    public int getId(){
        return id;
    }
    // endregion
}
