/*
 * Keeps two stored tokens, IMPR and IMSY, and a pool of single-use offline codes in step with
 * local storage and the cloud. Every read goes back to TokensDAO or OfflineTokenDAO, so the
 * singleton holds only one piece of state of its own: a flag that stops a second offline-code sync
 * from starting while one is running. IMPR codes are computed from stored secrets through
 * CryptoManager, and IMSY data lives in a JSON object that updates merge into and write back.
 * Adding an IMSY token stores its credential and then starts an asynchronous validation, whose
 * callback shows a first-time alert and restarts the hfa and swable features. RSA key migration
 * and offline-code refills also finish in callbacks from CommunicationLayerFacade or the cloud
 * client rather than in the calling method.
 */
package com.zenvovo.imprivataid.bl.core;

import android.content.Intent;

import com.zenvovo.appstorage.dao.OfflineTokenDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.appstorage.models.OfflineToken;
import com.zenvovo.cloud.Cloud;
import com.zenvovo.common.interfaces.IImprOtpOperations;
import com.zenvovo.imprivataid.R;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.features.FeatureType;
import com.zenvovo.imprivataid.bl.features.FeaturesManager;
import com.zenvovo.imprivataid.bl.notifications.Notify;
import com.zenvovo.imprivataid.cl.CommunicationLayerFacade;
import com.zenvovo.imprivataid.cl.asynctasks.ValidateIMSYTokenAsyncTask;
import com.zenvovo.imprivataid.common.security.CryptoManager;
import com.zenvovo.imprivataid.ui.activities.BaseActivity;
import com.zenvovo.imprivataid.ui.activities.MultipleTokenActivity;
import com.zenvovo.imprivataid.ui.activities.SingleTokenActivity;
import com.zenvovo.imprivataid.utils.SharedPreferencesUtils;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;
import com.fenvarel.mvip.CredentialInterface;
import com.fenvarel.mvip.MVIPException;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds important data of both HFA tokens: Zenvovo and Symantec token, and manages the information
 * about the numbers and status of the offline tokens
 */
public final class TokenManager implements ValidateIMSYTokenAsyncTask.OnIMSYTokenSentListener, IImprOtpOperations {

    /**
     * Returned instead of a computed code when no token is stored, or when an HOTP challenge is
     * missing, so callers get a six-digit string rather than null.
     */
    private static final String ZERO_OTP = "000000";
    /**
     * Target size of the offline pool: a refill tops the stored codes up to this count, and
     * generateOfflineTokens caps any single request at this value.
     */
    public static final int OFFLINE_TOKEN_LIST_MAX_SIZE = 50;
    public static final int OFFLINE_TOKEN_LIST_DEPLETION = 25;
    /**
     * Shared-preferences key recording that the "token added" alert has been shown; once it is
     * true, onIMSYTokenSentSuccess does not show the alert again.
     */
    private static final String IMSY_ALERT_SHOWED = "imsyAlertShowed";
    /**
     * Set in checkOfflineTokenDepletion before any refill is scheduled. It is cleared right away
     * when no refill is needed, and otherwise only by the upload's response or error callback, so
     * depletion checks made while an upload is pending return early.
     */
    private boolean isOfflineTokenSyncInProgress = false;

    private TokenManager() {
    }

    /**
     * Holder class: sInstance is created once, when this class is first loaded by the first
     * getInstance call, so every caller shares the same TokenManager and its sync flag.
     */
    private static class Singleton {
        private static TokenManager sInstance = new TokenManager();
    }

    public static TokenManager getInstance() {
        return Singleton.sInstance;
    }

    /**
     * Remove IMSY Token from DB
     */
    public int removeIMSYToken(){
        return TokensDAO.removeIMSYToken();
    }

    public boolean addErrorDetailsToIMSYToken(MVIPException error) {

        // Joins code, error message and exception message with colons under the "Errors" key,
        // overwriting any earlier value; for example code 1000 with messages "A" and "B" is stored
        // as "1000:A:B".
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("Errors", String.valueOf(error.getCode()) + ":" +
                error.getErrorMsg() + ":" + error.getMessage());
        return updateIMSYTokenData(errorMap);
    }

    /**
     * Updates one item of the Symantec token tokenData JSON
     *
     * @param item  the item to update
     * @param value the value associated with that item
     * @return true if successful update, false otherwise
     */
    public boolean updateIMSYTokenData(String item, Object value) {
        Log.i(Workflow.symantecToken, "Update IMSY Token item: " + item);
        Map<String, Object> tokenDataToUpdate = new HashMap<>();
        tokenDataToUpdate.put(item, value);
        return updateIMSYTokenData(tokenDataToUpdate);
    }

    /**
     * Merges rather than replaces: each entry overwrites the key of the same name and leaves other
     * keys as they were. It returns false when there is no token or no tokenData. A key that
     * JSONObject.put rejects is logged and skipped while the rest are still written. Success means
     * TokensDAO.update reported at least one row changed.
     */
    private boolean updateIMSYTokenData(Map<String, Object> tokenDataToUpdate) {
        IMSYToken imsyToken = TokensDAO.getImsyToken();
        if (imsyToken == null) {
            Log.e(Workflow.symantecToken, "IMSY token hasn't been retrieved while trying to update its data");
            return false;
        }

        JSONObject tokenData = imsyToken.getTokenData();
        if (tokenData == null) {
            Log.e(Workflow.symantecToken, "tokenData is null, skipping Symantec token update");
            return false;
        }

        for(Map.Entry<String, Object> entry : tokenDataToUpdate.entrySet()) {
            String key = entry.getKey();
            try {
                tokenData.put(key, entry.getValue());
            } catch (JSONException e) {
                Log.x(Workflow.symantecToken, "We could not process key: " + key + " when updating Token data.", e);
            }
        }

        // The merged object is set back on the token before saving, so the DAO writes the updated
        // JSON.
        imsyToken.setTokenData(tokenData);
        if (TokensDAO.update(imsyToken) > 0) {
            Log.i(Workflow.symantecToken, "IMSY Token data successfully updated");
            return true;
        } else {
            Log.e(Workflow.symantecToken, "IMSY Token data fail update");
            return false;
        }
    }

    /**
     * Gets a specific item of the IMSY token data
     *
     * @param item the item to retrieve
     */
    public Object getIMSYTokenData(String item) {
        IMSYToken imsyToken = TokensDAO.getImsyToken();
        if (imsyToken == null) {
            Log.d(Workflow.symantecToken, "IMSY token hasn't been retrieved while trying to access its data");
            return null;
        }

        JSONObject tokenData = imsyToken.getTokenData();
        // A missing key gives null without reaching the try block, so a JSONException is only
        // logged for unexpected failures of get.
        if (tokenData == null || !tokenData.has(item)) {
            return null;
        }
        Object object = null;
        try {
            object = tokenData.get(item);
        } catch (JSONException e) {
            Log.x(Workflow.symantecToken, "We couldn't retrieve a key from token data.", e);
        }
        return object;
    }

    /**
     * Returns the IMPR credential id, not a code. With no token stored it returns the text "Not
     * provisioned" instead of null, and this string is what key migration and the offline-code
     * upload send as the token id.
     */
    public String getIMPRToken() {
        IMPRToken token = TokensDAO.getImprToken();
        if (token == null) {
            return "Not provisioned";
        } else {
            return token.getCredentialId();
        }
    }

    //region IMSY

    public boolean initializeIMSYToken(CredentialInterface credentialInterface) {
        // The credential must be written first, because validation runs against the stored token.
        // False means either step failed. True only means the validation request was issued; the
        // outcome arrives later in onIMSYTokenSentSuccess.
        if (credentialInterface == null || !setIMSYCredential(credentialInterface)) {
            Log.e(Workflow.symantecToken, "An IMSY token has been initialized without a credentialID");
            return false;
        }
        if (!validateIMSYToken()) {
            Log.w(Workflow.provision, "Symantec token validation failed. Token id: " + credentialInterface.getCredentialId());
            return false;
        }
        return true;
    }

    /**
     * Add credential ID to the IMSY Token
     *
     * @param credentialInterface the object to add to the token
     * @return true if updated is successful, false otherwise
     */
    private boolean setIMSYCredential(CredentialInterface credentialInterface) {
        // The credential id is saved on the token row first. The full credential JSON is merged
        // under "IMSYCredential" only if that update changed a row, so true requires both writes.
        // If toJSON throws, the id may already be saved while false is returned.
        boolean result = false;
        try {
            IMSYToken token = TokensDAO.getImsyToken();
            if (token != null && credentialInterface.getCredentialId() != null) {
                Log.i(Workflow.symantecToken, "Adding credentialID to the IMSY Token");
                token.setCredentialID(credentialInterface.getCredentialId());
                if (TokensDAO.update(token) > 0)
                    result = updateIMSYTokenData("IMSYCredential", credentialInterface.toJSON(TheApp.getInstance().getApplicationContext()));
            }
        } catch (MVIPException e) {
            Log.x(Workflow.symantecToken, "We could not save the Symantec credential to the DB", e);
        }

        return result;
    }

    @Override
    public void onIMSYTokenSentSuccess(boolean isSuccess) {

        // The foreground activity is read once here and captured by the runnable, which later
        // launches the token screen with it.
        BaseActivity activity = TheApp.getInstance().getForegroundActivity();
        // Clearing the task replaces the back stack with the token screen chosen by
        // getTokenActivity. Each feature is then deactivated and reactivated only if enabled, so a
        // disabled feature stays off after the restart.
        Runnable runnable = () -> {
            Intent i = new Intent(activity, getInstance().getTokenActivity());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(i);
            FeaturesManager.getInstance().deactivateFeature(FeatureType.hfa);
            FeaturesManager.getInstance().deactivateFeature(FeatureType.swable);
            FeaturesManager.getInstance().activateFeatureIfEnabled(FeatureType.hfa);
            FeaturesManager.getInstance().activateFeatureIfEnabled(FeatureType.swable);
        };

        // The alert appears only after a successful validation and only the first time, because
        // the preference is set as soon as show() is called, before the user responds.
        if (isSuccess && !SharedPreferencesUtils.getBoolean(IMSY_ALERT_SHOWED)) {
            Notify builder = Notify.create().msg("Symantec token added.");
            // With no foreground activity the notice is a plain message with no button, so the
            // runnable, and with it the navigation and feature restart, does not run.
            if (activity != null) {
                builder.hasPositiveButton(true)
                        .txtPositive(activity.getString(R.string.ok))
                        .positiveListener(runnable)
                        .isAlert(true);
            }
            builder.show();
            SharedPreferencesUtils.setBoolean(IMSY_ALERT_SHOWED, true);
        }
    }

    /**
     * Gets the current security code of the IMSY token
     *
     * @return an OTP or "000000" if the IMSYToken item is null
     */
    public String getIMSYTotp() {
        IMSYToken imsyToken = TokensDAO.getImsyToken();
        String otp = ZERO_OTP;
        // The code comes from the stored IMSY token itself; no secret is handled here, unlike the
        // IMPR methods.
        if (imsyToken != null) {
            otp = imsyToken.getSecurityCode();
            Log.i(Workflow.symantecToken, "New OTP generated");
        } else {
            Log.e(Workflow.symantecToken, "SymantecToken token is null trying to getIMSYTotp()");
        }
        return otp;
    }

    /**
     * Validates the Symantec token through cts call
     *
     * @return true if the call has been done. false, otherwise
     * The result is handled asynchronously
     */
    public boolean validateIMSYToken() {
        // Validation is sent with the IMPR credential id, not the IMSY one, so it cannot start
        // until IMPR is provisioned. This object is passed as the listener that receives the
        // result.
        IMPRToken imprToken = TokensDAO.getImprToken();
        if (imprToken != null) {
            CommunicationLayerFacade.validateImsyToken(imprToken.getCredentialId(), this);
            return true;
        } else {
            Log.e(Workflow.symantecToken, "The IMSY token validation cannot be done without having the IMPR Token");
            return false;
        }
    }

    /**
     * Decides if the IMSY Token has been provisioned
     *
     * @return true if the token has been retrieved and has a credentialId set, false otherwise
     */
    public boolean isIMSYProvisioned() {
        IMSYToken token = TokensDAO.getImsyToken();
        // Stricter than isIMSYStored: a token row can exist before setIMSYCredential has written a
        // non-empty credential id to it.
        return token != null && token.getCredentialId() != null && !token.getCredentialId().isEmpty();
    }

    public boolean isIMSYStored() {
        IMSYToken token = TokensDAO.getImsyToken();
        return !(token == null);
    }

    //endregion

    //region IMPR

    /**
     * Initializes IMPR token with the seed received during provisioning
     *
     * @param seed the seed received during provisioning
     * @return true if the token was successfully added to the DB, false otherwise
     */
    public boolean initializeIMPRToken(String seed) {
        // A null seed is rejected before any write; the DAO's save must report a positive result
        // for the token to count as stored.
        if (seed == null) {
            return false;
        }
        if (TokensDAO.save(new IMPRToken(seed)) <= 0) {
            Log.e(Workflow.provision, "Error saving zenvovo token in TokensDAO");
            return false;
        }

        return true;
    }

    /**
     * Generates a TOTP for IMPR based on the stored seed
     *
     * @return an OTP or "000000" if the IMPRTotp item is null
     */
    @Override
    public String getIMPRTotp() {
        IMPRToken imprTokenToken = TokensDAO.getImprToken();
        String otpCode = ZERO_OTP;
        if (imprTokenToken != null) {
            // The secret array is zeroized right after the TOTP is computed so the key bytes do
            // not stay in this array after the call.
            byte[] seed = imprTokenToken.getTotpSecret();
            otpCode = CryptoManager.calculateTOTP(seed);
            Log.i(Workflow.imprToken, "New OTP generated");
            CryptoManager.zeroizeKey(seed);
        } else {
            Log.e(Workflow.imprToken, "ImprToken token is null trying to getIMPRTotp()");
        }
        return otpCode;
    }

    /**
     * Generates an HOTP for IMPR based on the stored seed
     *
     * @param challengeCounter value from which to start the calculation of an HOTP
     * @return an OTP or "000000" if the IMPRTotp item or the challenge is null
     */
    @Override
    public String getIMPRHotp(byte[] challengeCounter) {
        IMPRToken imprTokenToken = TokensDAO.getImprToken();
        String otpCode = ZERO_OTP;
        // Both the token and the challenge are required; if either is missing the ZERO_OTP
        // placeholder is returned.
        if (imprTokenToken != null && challengeCounter != null) {
            // Uses the HOTP secret, which is separate from the TOTP secret, and zeroizes it after
            // use as getIMPRTotp does.
            byte[] seed = imprTokenToken.getHotpSecret();
            otpCode = CryptoManager.calculateHOTP(challengeCounter, seed);
            Log.i(Workflow.imprToken, "New HOTP generated");
            CryptoManager.zeroizeKey(seed);
        } else {
            Log.e(Workflow.imprToken, "ImprToken token is null trying to getIMPRHotp()");
        }
        return otpCode;
    }


    /**
     * Checks if the IMPR token is stored in DB
     *
     * @return true if the token is present, false otherwise
     */
    public boolean isIMPRProvisioned() {
        IMPRToken token = TokensDAO.getImprToken();
        return token != null;
    }
    //endregion

    public Class getTokenActivity() {
        // The multi-token screen is chosen only when IMSY has a credential id; a stored but
        // unprovisioned IMSY token still leads to the single-token screen.
        if (isIMSYProvisioned()) {
            return MultipleTokenActivity.class;
        } else {
            return SingleTokenActivity.class;
        }
    }

    /**
     * Migrates the existing IMPR key pair to 3072-bit size through cts call/s,
     * retrying on failure.
     */
    public void migrateImprRSAKeysTo3072() {
        //generate new RSA keys - the call returns the public key
        String imprPublicKey = CryptoManager.generateImprRSAKeysForMigration();
        // With no public key the migration stops before any network call and nothing is marked as
        // complete on the DB.
        if (imprPublicKey == null) {
            Log.w(Workflow.tokenMigration, "Updating RSA keys failed: unable to read public key");
            return;
        }

        //send new public key to the cloud
        Log.i(Workflow.tokenMigration, "About to communicate cts for updating RSA keys");
        // A retries value of 2 allows up to three attempts in total.
        callRotatePublicKeyAsyncTaskWithRetries(getIMPRToken(), imprPublicKey, 2);
    }

    /**
     * Retries by rescheduling itself: each failure with retries above zero posts a new call after
     * 2 seconds with retries minus one. For example, starting at 2, three failures run with 2, 1
     * and 0, and the third calls completeMigrationImprRSAKeysOnDB(false). A success on any attempt
     * completes with true instead.
     */
    private void callRotatePublicKeyAsyncTaskWithRetries(String imprId, String imprPublicKey, int retries) {
        Log.i(Workflow.tokenMigration, "About to send request to update RSA keys. Remaining retries: " + retries);
        CommunicationLayerFacade.rotatePublicKey(imprId, imprPublicKey, isSuccess -> {
            if (isSuccess) {
                CryptoManager.completeMigrationImprRSAKeysOnDB(isSuccess);
                Log.i(Workflow.tokenMigration, "RSA keys migration was successful");

                // After a successful rotation both features are turned off at once and turned back
                // on, if enabled, 1 second later on the main handler.
                FeaturesManager.getInstance().deactivateFeature(FeatureType.hfa);
                FeaturesManager.getInstance().deactivateFeature(FeatureType.swable);

                TheApp.getMainHandler().postDelayed(() -> {
                    FeaturesManager.getInstance().activateFeatureIfEnabled(FeatureType.hfa);
                    FeaturesManager.getInstance().activateFeatureIfEnabled(FeatureType.swable);
                    Log.i(Workflow.tokenMigration, "Features have been restarted after RSA keys migration");
                }, 1000);
            } else {
                if (retries > 0) {
                    Log.w(Workflow.tokenMigration, "RSA keys migration failed. Retrying in 2 sec... Remaining retries: " + retries);
                    TheApp.getInstance().getMainLooperHandler().postDelayed(() -> {
                        Log.i(Workflow.tokenMigration, "Retrying RSA keys migration...");
                        callRotatePublicKeyAsyncTaskWithRetries(imprId, imprPublicKey, retries - 1);
                    }, 2_000);
                } else {
                    // Out of retries: the migration is closed on the DB with a false result.
                    CryptoManager.completeMigrationImprRSAKeysOnDB(isSuccess);
                    Log.e(Workflow.tokenMigration, "RSA keys migration failed. It will be retried when the app starts next time");
                }
            }
        });
    }


    /**
     * The steps run in order: provisioning check, in-progress check, setting the flag, then the
     * depletion test. The flag is set before the test, so the else branch must clear it again or
     * every later check would be skipped.
     */
    public void checkOfflineTokenDepletion() {
       if (!isIMPRProvisioned()) {
            Log.i(Workflow.offlineTokens, "IMPR token is not provisioned. Skipping offline token depletion check.");
            return;
        }

        if (isOfflineTokenSyncInProgress) {
            Log.i(Workflow.offlineTokens, "Offline token sync is already in progress. Skipping new sync request...");
            return;
        }

        isOfflineTokenSyncInProgress = true;

        if (isOfflineTokenGenerationNeeded()) {
            Log.i(Workflow.offlineTokens, "Scheduling offline token generation and sync...");
            // The database read, code generation and upload start on a background thread; the flag
            // stays set until the upload callback runs.
            TheApp.postBackground(()-> {
                Log.i(Workflow.offlineTokens, "About to start offline tokens sync as depletion reached");
                // Worked example: with 30 codes stored, 20 new ones are generated, the 50 codes
                // together are uploaded, and only the 20 new ones are passed on for saving.
                List<String> existingOTPs = OfflineTokenDAO.getAllOfflineTokenValues();
                Log.i(Workflow.offlineTokens, "Offline tokens remaining: " + existingOTPs.size());
                // Because this only runs when fewer than 37 codes are stored, the request is
                // between 14 (with 36 stored) and 50 (with none).
                List<String> newOTPs = generateOfflineTokens(TokenManager.OFFLINE_TOKEN_LIST_MAX_SIZE - existingOTPs.size());
                existingOTPs.addAll(newOTPs);
                uploadOfflineOtp(getIMPRToken(), existingOTPs, newOTPs);
            });

        } else {
            isOfflineTokenSyncInProgress = false;
            Log.i(Workflow.offlineTokens, "Not needed to generate new offline tokens \n" +
                    "Offline tokens remaining: " + getOfflineTokensCount());
        }
    }

    /**
     * The server receives the full list, old and new codes together, while only newOtpsToUpload is
     * saved locally because the older codes are already in the DB. On any response other than 204
     * nothing is saved and the generated codes are dropped.
     */
    private void uploadOfflineOtp(String imprId, List<String> OTPs, List<String> newOtpsToUpload) {
        Cloud.getActive().getCts().uploadOfflineOtp(imprId, OTPs,
                (responseCode, errorMessage) -> {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_NO_CONTENT: {
                            Log.i(Workflow.offlineTokens, "Offline tokens sync completed successfully");

                            Log.i(Workflow.offlineTokens, "Scheduling newly generated offline tokens saving to DB");
                            // Saving is posted to a background thread, so the flag below can be
                            // cleared before the new codes reach the DB.
                            TheApp.postBackground(()-> {
                                Log.i(Workflow.offlineTokens, "About to save generated offline tokens to DB...");
                                OfflineTokenDAO.saveOfflineTokens(newOtpsToUpload);
                                Log.i(Workflow.offlineTokens,"Successfully saved generated offline tokens to DB.. " +
                                        "Offline tokens remaining: " + getOfflineTokensCount());
                            });

                            break;
                        }
                        case HttpURLConnection.HTTP_NOT_FOUND: {
                            Log.w(Workflow.offlineTokens, "The Otps uploading failed. The identified token does not exist");
                            break;
                        }
                        default: {
                            Log.w(Workflow.offlineTokens, "The Otps uploading failed with response code: " + responseCode +
                                    ", and response body: " + errorMessage);
                            break;
                        }
                    }
                    // Cleared on every response code and in the error callback, so a failed upload
                    // does not block later depletion checks.
                    isOfflineTokenSyncInProgress = false;
                    return null;
                }, (e) -> {
                    Log.e(Workflow.offlineTokens, "Offline OTP upload failed: " + e.getMessage());
                    isOfflineTokenSyncInProgress = false;
                    return null;
                });
    }

    /**
     * Retrieves the first offline token from DB,
     * deletes it from DB and saves the updated data
     */
    public String getFirstOfflineToken() {

        // An empty string, not null, is returned when the pool is empty.
        String firstToken = "";
        OfflineToken firstOfflineToken = OfflineTokenDAO.getFirstOfflineToken();
        if (firstOfflineToken != null) {

            Log.i(Workflow.offlineTokens, "First offline token retrieved from DB, " +
                    "token timestamp: " + firstOfflineToken.getOtpTimestamp());
            firstToken = firstOfflineToken.getOtp();

            Log.i(Workflow.offlineTokens, "About to delete first offline token after use");
            // The code is deleted as soon as it is read, so each stored code is handed out only
            // once.
            OfflineTokenDAO.deleteOfflineTokenById(firstOfflineToken.getId());
            Log.i(Workflow.offlineTokens, "Offline tokens remaining: " + getOfflineTokensCount());
        } else {
            Log.w(Workflow.offlineTokens, "No offline token available to retrieve");
        }

        return firstToken;
    }

    public Long getOfflineTokensCount() {
        return OfflineTokenDAO.getOfflineTokensCount();
    }

    /**
     * nextInt(1000000) gives 0 to 999999 and %06d left-pads with zeros, so 42 becomes "000042" and
     * every code has six digits.
     */
    private static String generateSingleOtp () {
        SecureRandom random = new SecureRandom();
        int randomNumber = random.nextInt(1000000);

        return String.format("%06d", randomNumber);
    }

    /**
     * Guards the count on both sides: a non-positive request returns an empty list, and anything
     * above 50 is reduced to 50 before the loop.
     */
    private static List<String> generateOfflineTokens(int otpRequested) {
        Log.i(Workflow.offlineTokens, "About to generate " + otpRequested + " offline tokens.");

        List<String> generatedTokens = new ArrayList<>();

        if (otpRequested <= 0) {
            Log.w(Workflow.offlineTokens, "Requested number of tokens to generate is non-positive: " + otpRequested);
            return generatedTokens;
        }

        if (otpRequested > OFFLINE_TOKEN_LIST_MAX_SIZE) {
            Log.w(Workflow.offlineTokens, "Requested number of tokens exceeds maximum limit. Capping to " + OFFLINE_TOKEN_LIST_MAX_SIZE);
             otpRequested = OFFLINE_TOKEN_LIST_MAX_SIZE;
        }

        for (int i = 0; i < otpRequested; i++) {
            String otpToken = generateSingleOtp();
            generatedTokens.add(otpToken);
        }

        Log.i(Workflow.offlineTokens, "Successfully generated " + generatedTokens.size() + " offline tokens.");
        return generatedTokens;
    }

    /**
     * Static and reads the count straight from the DB, so it does not depend on the sync flag. For
     * example, 36 stored codes give true and a refill to 50, while 37 give false.
     */
    public static boolean isOfflineTokenGenerationNeeded() {
        Log.i(Workflow.offlineTokens, "About to check offline token depletion. ");
        boolean result = false;
        Long offlineTokensCount = OfflineTokenDAO.getOfflineTokensCount();
        // generation threshold: fewer than 37 stored tokens
        if (offlineTokensCount < 37L) {
            // The log messages query the count again instead of reusing offlineTokensCount.
            Log.i(Workflow.storage, "Offline tokens depleted. Remaining " + OfflineTokenDAO.getOfflineTokensCount() +
                    " offline tokens. Consider generating new tokens.");
            return true;
        } else {
            Log.i(Workflow.storage, "Sufficient offline tokens available. No need to generate new tokens. " +
                    "Remaining offline tokens: " + OfflineTokenDAO.getOfflineTokensCount());
        }
        return result;
    }
}
