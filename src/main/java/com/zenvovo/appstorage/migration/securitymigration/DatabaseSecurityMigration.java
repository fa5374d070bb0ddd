package com.zenvovo.appstorage.migration.securitymigration;

import com.zenvovo.appstorage.AppStorage;
import com.zenvovo.appstorage.dao.KeysDAO;
import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import java.util.Arrays;
import java.util.List;

/**
 * Re-encrypts stored keys and preferences. Values are read back with the old AES key and saved
 * again through the models' setters.
 */
public class DatabaseSecurityMigration {

    // region Instance Variables
    /**
     * Old key used by decryptDBData. It is set by migrateWithKey and kept after the migration
     * ends.
     */
    private static byte[] aesKey;
    /**
     * Read by Preference.getValue to choose which decryption path applies.
     */
    private static Boolean isMigrationInProgress = false;

    // endregion

    // region Constructors
    private DatabaseSecurityMigration() {
        throw new UnsupportedOperationException();
    }
    // endregion

    // region Public Methods
    public static byte[] decryptDBData(byte[] inputData) {
        // The initialization vector is invariable
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        byte[] result;
        // A null or empty key yields null instead of an exception, so callers must handle null.
        if (aesKey != null && aesKey.length > 0) {
            result = AppStorage.getStorageDelegate().aesDecrypt(inputData, aesKey, iv);

        } else {
            result = null;
            Log.e(Workflow.storage, "AESKey is empty");
        }

        return result;
    }

    public static Boolean isInProgress(){
        return isMigrationInProgress;
    }
    // endregion

    // region Internal Methods
    public static void migrateWithKey(byte[] key) {
        aesKey = key;
        // The flag must be set before the reads below, because getValue picks its decryption from
        // it.
        isMigrationInProgress = true;
        Log.i(Workflow.storage, "Update database encryption.");
        updateDBKeys();
        updatePreferences();
        Log.i(Workflow.storage, "Update database encryption DONE");
        isMigrationInProgress = false;
    }
    // endregion

    // region Private Methods
    private static void updateDBKeys(){
        List<Key> keys = KeysDAO.getAllKeys();
        if (keys == null) {
            return;
        }
        // Values are converted in memory before the rows are removed and saved again.
        for (Key key : keys) {
            // The value is passed through the getter and setter so the model writes it in its
            // current form.
            key.setValue(key.getValue());
        }
        KeysDAO.removeAll(Key.class);
        for (Key key : keys) {
            KeysDAO.save(key);
        }
    }

    private static void updatePreferences(){
        List<Preference> preferences = PreferencesDAO.getAllPreferences();
        if (preferences == null) {
            return;
        }
        for (Preference preference : preferences) {
            // getValue decrypts with the old key while the flag is set. setValue encrypts again
            // with the storage delegate and Base64 encodes the result.
            preference.setValue(preference.getValue());
        }
        PreferencesDAO.removeAll(Preference.class);
        for (Preference preference : preferences) {
            PreferencesDAO.save(preference);
        }
    }
    // endregion
}
