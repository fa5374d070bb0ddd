package com.zenvovo.appstorage.models;

import com.zenvovo.appstorage.AppStorage;
import com.zenvovo.common.BaseApp;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.j256.ormlite.table.DatabaseTable;
import com.fenvarel.mvip.Credential;
import com.fenvarel.mvip.MVIPException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Symantec token stored in the same Tokens table as BaseToken.
 */
@DatabaseTable ( tableName = "Tokens")
public class IMSYToken extends BaseToken {

    // region Instance Variables
    private static final String PREVIOUS_TIMESTAMP_KEY = "previousTimestamp";

    // Cached copy of the timestamp in tokenData. It is not a database field, and once set it is
    // not read from tokenData again.
    private String previousRequestTimestamp;

    // Lazily created from the token data.
    private Credential    imsyCredential = null;
    // endregion

    // region Constructors
    /**
     * Base IMSYToken default constructor, needed by the ORM DAO class.
     */
    public IMSYToken(){
        super();
    }

    /**
     *
     * @param credentialId the credential id for the token.
     * @param tokenData object containing the token data.
     */
    public IMSYToken(final String credentialId, final JSONObject tokenData){

        // The vendor is looked up by the Symantec name. Both version bounds are 1.
        super(credentialId, getVendorId(Vendor.SYMANTEC), tokenData.toString(), 1, 1);

    }
    // endregion

    // region Credential Data Logic
    /**
     * Internal method to set the credential id.
     *
     * @param value The credential id for the token.
     */
    public void setCredentialID(final String value){
        // Changes only the in-memory value. It is persisted when the token is saved.
        credentialId = value;
    }

    @Override
    public JSONObject getTokenData(){

        JSONObject  result = null;

        try {
            // Returns null when the stored text is not valid JSON.
            result = new JSONObject(tokenData);
        } catch (JSONException e) {
            Log.x(Workflow.storage, "We could not create a JSONObject from the IMSY data.", e);
        }


        return result;
    }

    /**
     * Method to set the token data as a String.
     *
     * @param value The data string for the token.
     */
    public void setTokenData(final String value){
        tokenData = value;
    }

    /**
     * Method to set the token data from a JSON Object.
     *
     * @param value The data JSON object for the token.
     */
    public void setTokenData(final JSONObject value){
        tokenData = value.toString();
    }

    public String getPreviousRequestTimestamp(){

        try{
            // Parsed only while the cache is empty. If the key is absent, the value stays null and
            // tokenData is parsed again on the next call.
            if (this.previousRequestTimestamp == null) {
                JSONObject tokenJsonData;

                tokenJsonData = new JSONObject(tokenData);

                if (tokenJsonData.has(PREVIOUS_TIMESTAMP_KEY)) {
                    this.previousRequestTimestamp = tokenJsonData.getString(PREVIOUS_TIMESTAMP_KEY);
                }
            }

        } catch(JSONException e){
            Log.x(Workflow.storage, "We failed trying to retrieve the previous timestamp from the IMSY token.", e);
        }

        return previousRequestTimestamp;
    }

    public void setPreviousRequestTimestamp(String previousRequestTimestamp) {
        // Neither the cached field nor this instance's tokenData changes here. The write goes
        // through the storage delegate, so this object's getter can still return the earlier value.
        AppStorage.getStorageDelegate().updateIMSYTokenData(PREVIOUS_TIMESTAMP_KEY, previousRequestTimestamp);
    }

    public Credential getIMSYCredential(){

        // The credential is built once and cached. If creation fails it stays null and is retried
        // on the next call.
        if (imsyCredential == null) {
            try {
                JSONObject imsyBaseCredential;

                imsyBaseCredential = new JSONObject(tokenData);
                // The credential JSON is nested under the "IMSYCredential" key.
                imsyBaseCredential = imsyBaseCredential.getJSONObject("IMSYCredential");

                imsyCredential = new Credential(BaseApp.getAppContext(), imsyBaseCredential);
            }catch (MVIPException e){
                Log.x(Workflow.storage, "We failed creating the IMSY credential", e);
            } catch (JSONException e) {
                Log.x(Workflow.storage, "We failed trying to parse Symantec JSON data from DB.", e);
            }


        }

        return imsyCredential;
    }

    /**
     * Method to return the token security code.
     *
     * @return the security code as a String, null if it could not be calculated.
     */
    public String getSecurityCode(){

        String      result = null;


        try {

            // Only MVIPException is handled here, and in that case null is returned.
            Credential credential = getIMSYCredential();
            if (credential != null) {
                result = credential.getSecurityCode(BaseApp.getAppContext());
            }

        } catch (MVIPException e) {
            Log.x(Workflow.storage, "We failed calculating the Symantec security code", e);
        }


        return result;
    }
    // endregion
}
