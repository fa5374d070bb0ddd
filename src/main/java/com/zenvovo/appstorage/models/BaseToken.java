package com.zenvovo.appstorage.models;

import com.zenvovo.appstorage.dao.VendorDAO;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the columns shared by all tokens. Subclasses map to this same Tokens table.
 */
@DatabaseTable (tableName = "Tokens")
public abstract class BaseToken {

    // region Constants
    public final static String VENDOR_FIELD_NAME = "VendorId";
    // endregion

    // region instance Variables

    /**
     * Id value for the token.
     */
    @DatabaseField(columnName = "Id", generatedId = true)
    protected int id;

    /**
     * The unique token identification.
     */
    @DatabaseField(columnName = "CredentialID", unique = true)
    protected String    credentialId;

    /**
     * The vendor the token belongs to.
     */
    @DatabaseField(columnName = VENDOR_FIELD_NAME)
    protected int       vendorId;

    /**
     * JSON serialized data containing the Token data.
     */
    @DatabaseField(columnName = "TokenData", unique = true)
    protected String    tokenData;

    /**
     * Minimum expected token version to be stored at.
     */
    @DatabaseField(columnName = "MinimumVersion")
    protected int minimumVersion;

    /**
     * Maximum expected token version to be stored at.
     */
    @DatabaseField(columnName = "MaximumVersion")
    protected int maximumVersion;
    // endregion

    // region Constructors
    /**
     * Base IMPRToken default constructor, needed by the ORM DAO class.
     */
    public BaseToken() {
    }

    /**
     * Default constructor.
     *
     * @param credentialId     The credential id for the token.
     * @param vendorId         The vendor id for the token.
     * @param tokenData        The token data.
     * @param minimumVersion   The minimum data version.
     * @param maximumVersion   The maximum data version.
     */
    public BaseToken(String credentialId, int vendorId, String tokenData, int minimumVersion, int maximumVersion){

        // The id stays 0 until the ORM generates it on save.
        this.credentialId = credentialId;
        this.vendorId = vendorId;
        this.tokenData = tokenData;
        this.minimumVersion = minimumVersion;
        this.maximumVersion = maximumVersion;
    }
    // endregion

    // region Vendor Logic
    /**
     * Method to retrieve the vendor ID for the given vendor name.
     *
     * @return  The vendor Id, or 0 if the vendor is unknown.
     */
    protected static int getVendorId(final String vendorName){

        int result;
        Vendor vendor;

        // The lookup is by vendor description, for example Vendor.SYMANTEC.
        vendor = VendorDAO.getVendor(vendorName);
        result = vendor != null ? vendor.getId() : 0;

        return result;
    }
    // endregion

    // region Public Methods

    /**
     * Method to retrieve the token ID.
     *
     * @return The id of the current token.
     */
    public int getID(){
        // Returns 0 until the token has been saved and the generated id is filled in.
        return id;
    }

    /**
     * Method to retrieve the Credential Id for the current token.
     *
     * @return  The credential ID for the token.
     */
    public String getCredentialId(){
        String result;

        result = credentialId;

        return result;
    }

    /**
     * Method to retrieve the Token Data for the current token.
     *
     * @return  A JSON object containing the token data.
     */
    public JSONObject getTokenData(){

        // Returns null both when no data is set and when parsing fails. Only the log tells the two
        // cases apart.
        JSONObject  result = null;

        try {
            if (tokenData != null) {
                // The JSON is parsed again on every call. Edits to the returned object are not
                // written back to tokenData.
                result = new JSONObject(tokenData);
            } else {
                Log.e(Workflow.storage, "Error trying to get token data from an uninitialized token.");
            }

        } catch (JSONException e) {
            Log.x(Workflow.storage, "Invalid IMSY token data. JSON Data could not be created.", e);
        }

        return result;
    }
    // endregion
}
