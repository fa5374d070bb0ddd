/*
 * Copies tokens, keys and preferences from an older SQLite database file into the current storage
 * through the DAOs, then deletes that file. needsToMigrate reports whether the file still exists,
 * and migrateDb opens it read-only and runs the three table migrations in order. Each migrator
 * reads every row, builds a model and saves it, and an empty table is only logged. Key blobs and
 * Base64 preference values are decrypted with the storage delegate before they are saved.
 */
package com.zenvovo.appstorage.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.zenvovo.appstorage.AppStorage;
import com.zenvovo.common.BaseApp;
import com.zenvovo.appstorage.dao.KeysDAO;
import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class DatabaseMigration {

    // region Constants
    private static final String OLD_DATABASE_NAME = "zenvovoID.db";
    // endregion

    // region Constructors
    private DatabaseMigration() {
        // Throwing here means even a reflective call cannot create an instance.
        throw new IllegalAccessError("DatabaseMigration");
    }
    // endregion

    // region Public Methods
    public static void migrateDb() {

        // openDatabase fails when the file is absent, which is the condition needsToMigrate
        // checks.
        SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(BaseApp.getAppContext().getDatabasePath(OLD_DATABASE_NAME).toString(), null, SQLiteDatabase.OPEN_READONLY);

        try {
            // A throwing migrator skips the rest, but finally still closes the connection.
            migrateTokens(oldDb);
            migrateKeys(oldDb);
            migratePreferences(oldDb);
        } finally {
            oldDb.close();
        }
        // Deletion runs only after the close and only when no migrator threw, so a failed run
        // leaves the file and needsToMigrate stays true.
        deleteOldDb();
    }

    public static boolean needsToMigrate() {
        return BaseApp.getAppContext().getDatabasePath(OLD_DATABASE_NAME).exists();
    }
    // endregion

    // region Private Methods
    private static void deleteOldDb() {

        // File.delete reports failure with false rather than an exception, so a failed delete is
        // only logged and the file remains.
        if (!BaseApp.getAppContext().getDatabasePath(OLD_DATABASE_NAME).delete()) {
            Log.e(Workflow.storage, "Failed to delete old DB");
        }
    }

    private static void migrateTokens(final SQLiteDatabase db) {
        Log.i(Workflow.storage, "Starting tokens migration");
        String query = "SELECT * FROM Tokens";
        Cursor cursor = db.rawQuery(query, null);
        try {
        // A null cursor and a table with no rows take the same logging branch, and neither stops
        // the later migrations.
        if (cursor != null && cursor.getCount() > 0) {
            int keyCredentialId = cursor.getColumnIndex("CredentialID");
            // The cursor starts before the first row; the count check above guarantees that a
            // first row exists for the do-while.
            cursor.moveToFirst();
            do {
                String credentialID = cursor.getString(keyCredentialId);
                // Only the CredentialID column is read from each token row.
                IMPRToken imprToken = new IMPRToken(credentialID);
                TokensDAO.save(imprToken);
                Log.d(Workflow.storage, "New token created");
            } while (cursor.moveToNext());
        } else {
            Log.e(Workflow.storage, "Failed to migrate tokens as cursor creation failed or query returned empty result");
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.i(Workflow.storage, "Finished migrating tokens");
    }

    private static void migrateKeys(final SQLiteDatabase db) {
        Log.i(Workflow.storage, "Starting keys migration");
        String query = "SELECT * FROM Keys";
        Cursor cursor = db.rawQuery(query, null);
        try {
        if (cursor != null && cursor.getCount() > 0) {
            int keyDescription = cursor.getColumnIndex("description");
            int keyValue = cursor.getColumnIndex("key");
            cursor.moveToFirst();
            do {
                String description = cursor.getString(keyDescription);

                byte[] encryptedData = cursor.getBlob(keyValue);
                // The key column holds raw encrypted bytes, so it is decrypted directly with no
                // Base64 step.
                byte[] keyValueDecrypted = AppStorage.getStorageDelegate().decryptDBData(encryptedData);
                Key key = new Key(description, keyValueDecrypted);
                KeysDAO.save(key);
                Log.d(Workflow.storage, "New key created");
            } while (cursor.moveToNext());
        } else {
            Log.e(Workflow.storage, "Failed to migrate keys as cursor creation failed or query returned empty result");
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.i(Workflow.storage, "Finished migrating keys");
    }

    private static void migratePreferences(final SQLiteDatabase db) {
        Log.i(Workflow.storage, "Starting preferences migration");
        String query = "SELECT * FROM Preferences";
        Cursor cursor = db.rawQuery(query, null);
        try {
        if (cursor != null && cursor.getCount() > 0) {
            int preferenceDescription = cursor.getColumnIndex("description");
            int preferenceValue = cursor.getColumnIndex("value");
            cursor.moveToFirst();
            do {
                String description = cursor.getString(preferenceDescription);
                String encryptedData = cursor.getString(preferenceValue);
                // Preference values are stored as Base64 text: they are decoded with flags 0, then
                // decrypted. The Preference constructor encrypts and encodes the value again, and
                // it reuses the id of an existing row with the same description.
                byte[] decryptedData = AppStorage.getStorageDelegate().decryptDBData(Base64.decode(encryptedData, 0));
                // This conversion uses the platform default charset.
                String preferenceValueDecrypted = new String(decryptedData);
                Preference preference = new Preference(description, preferenceValueDecrypted);
                PreferencesDAO.save(preference);
                Log.d(Workflow.storage, "New preference created");
            } while (cursor.moveToNext());
        } else {
            Log.e(Workflow.storage, "Failed to migrate preferences as cursor creation failed or query returned empty result");
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.i(Workflow.storage, "Finished migrating preferences");
    }

    // endregion
}
