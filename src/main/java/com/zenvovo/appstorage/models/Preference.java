package com.zenvovo.appstorage.models;

import android.util.Base64;

import com.zenvovo.appstorage.AppStorage;
import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.migration.securitymigration.DatabaseSecurityMigration;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

/**
 * Preference persisted in the app database, with its value stored encrypted.
 */
@DatabaseTable (tableName = "Preferences")
public class Preference {

    // region Constants
    public static final  String  DESCRIPTION_FIELD_NAME = "description";
    public static final  String  VALUE_FIELD_NAME = "value";
    // endregion

	// region Instance Variables
    @DatabaseField(columnName = "Id", generatedId = true)
    private int id;

	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME, unique = true)
	private String description;
    
    // Holds Base64 text of the encrypted bytes, never the plain value.
    @DatabaseField(columnName = VALUE_FIELD_NAME)
    private String value;
    // endregion
    
    //region Constructors    
    /**
     * Default Constructor, needed by the OrmLite ORM. Do not use dicreptly, it might break the database Id save/update mechanism.
     */
    public Preference() {
        super();
    }

    // Reuses the id of an existing row with the same description, so saving updates that row
    // instead of clashing with the unique column. If the lookup fails, it is logged and the id
    // stays 0.
    public Preference(final String description, final String value){
        try {
            List<Preference> preferenceList;

            preferenceList = DatabaseHelper.getInstance().getDao(Preference.class).queryForEq(DESCRIPTION_FIELD_NAME, description);

            if (preferenceList != null && !preferenceList.isEmpty()) {
                this.id = preferenceList.get(0).getId();
            }

        } catch (SQLException e) {
            Log.x(Workflow.storage, "Error checking for preference(" + description + ") existence.", e);
        }

        this.description = description;
        this.value = value;

        // The value passed in is plain text. From here on it is kept encrypted and Base64 encoded.
        this.encrypt();
    }

    /**
	 * Method to retrieve the database Id.
	 *
	 * @return the Database Id for the preference.
	 */
	public int getId(){
		return this.id;
	}
	// endregion
	
	// region Value Getter
	/**
	 * Method to return the value for the given object instance.
	 * @return An String with the value.
	 */
	public String getValue(){
        // During a security migration the value is still under the old key. A null result from
        // that decryption becomes "".
        if(DatabaseSecurityMigration.isInProgress()) {
            byte [] data = DatabaseSecurityMigration.decryptDBData(Base64.decode(this.value, 0));
            return data != null ? new String(data) : "";
        } else {
            // Outside a migration, the storage delegate decrypts. The flag 0 used above and
            // Base64.DEFAULT mean the same here.
            return new String(AppStorage.getStorageDelegate().decryptDBData(Base64.decode(this.value, Base64.DEFAULT)));
        }
	}
	
	/**
	 * Method to set the preference value to the instance.
	 * @param value  The new value for the preference.
	 */
	public void setValue(final String value){
		this.value = value;
        // Expects plain text. Passing an already encrypted value would encrypt it twice.
        this.encrypt();
	}
	// endregion

    // region Cryptography Logic

    /**
     * Encrypts the current value in place and stores it Base64 encoded.
     */
    protected final void encrypt(){
        byte[]  encryptedData;

        // Uses the platform default charset, which matches the new String(...) calls in getValue.
        encryptedData =  AppStorage.getStorageDelegate().encryptDBData(this.value.getBytes());

        this.value = Base64.encodeToString(encryptedData, Base64.DEFAULT);
    }
    // endregion

    /**
     * Method to fetch the preference description form the instance level.
     *
     * @return The preference description.
     */
    public String getDescription(){

        return this.description;
    }
}
