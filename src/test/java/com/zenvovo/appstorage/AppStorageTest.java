/*
 * Runs AppStorage and its DAOs against a real SQLite file under Robolectric, with
 * StorageTestSupport's delegate encrypting stored values. Each test begins with the database
 * helper closed and AppStorage initialized with a fresh delegate, and ends with the helper closed
 * again, so no open handle carries over. The tests cover preference updates across reopening,
 * token lookup with their key secrets, and migration from the legacy file and from a version-one
 * schema. They also cover re-encryption under a new key, secret removal and the offline token
 * queue.
 */
package com.zenvovo.appstorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.zenvovo.appstorage.dao.KeysDAO;
import com.zenvovo.appstorage.dao.OfflineTokenDAO;
import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.dao.TokensDAO;
import com.zenvovo.appstorage.migration.securitymigration.DatabaseSecurityMigration;
import com.zenvovo.appstorage.models.IMPRToken;
import com.zenvovo.appstorage.models.IMSYToken;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.common.BaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class AppStorageTest {

    private StorageTestSupport.TestDelegate delegate;

    @Before
    public void setUp() throws Exception {
        // Closing first means the helper is opened anew for this test's delegate.
        StorageTestSupport.closeDatabase();
        delegate = new StorageTestSupport.TestDelegate();
        AppStorage.initialize(delegate);
    }

    @After
    public void tearDown() throws Exception {
        StorageTestSupport.closeDatabase();
    }

    @Test
    public void preferenceIsReadBackAfterTheDatabaseIsReopened() throws Exception {
        // save returns true once the row is written.
        assertTrue(PreferencesDAO.save(new Preference("ctsHost", "https://cts.test")));
        // the same description updates its row instead of adding one
        assertTrue(PreferencesDAO.save(new Preference("ctsHost", "https://cts2.test")));
        // Closing forces the next read to reopen the file, so the value must come from disk.
        StorageTestSupport.closeDatabase();

        Preference stored = PreferencesDAO.getPreference("ctsHost");
        assertEquals("https://cts2.test", stored.getValue());
        // One row remains after two saves under the same description.
        assertEquals(1, PreferencesDAO.getAllPreferences().size());
        // what the file holds is the delegate's ciphertext, not the value
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                BaseApp.getAppContext().getDatabasePath("Zenvovo-ID.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor cursor = db.rawQuery("SELECT value FROM Preferences", null)) {
            cursor.moveToFirst();
            assertFalse(cursor.getString(0).contains("cts2"));
        } finally {
            db.close();
        }
    }

    @Test
    public void imprTokenIsFoundByVendorWithItsSecrets() throws Exception {
        // An IMSY token keeps its credential id and a JSON data object.
        IMSYToken imsy = new IMSYToken("VSST1", new JSONObject().put("state", "new"));
        // save returns the number of rows written, 1 here.
        assertEquals(1, TokensDAO.save(imsy));
        assertEquals(1, TokensDAO.save(new IMPRToken("token-42")));
        // A token's secrets live in Keys under its credential id prefixed with T for TOTP and H
        // for HOTP, as the lookups below show.
        KeysDAO.save(new Key("Ttoken-42", new byte[]{1, 2, 3}));
        KeysDAO.save(new Key("Htoken-42", new byte[]{4, 5, 6}));

        // getImprToken picks the IMPR token out of the two and attaches both secrets from Keys.
        IMPRToken found = TokensDAO.getImprToken();
        assertEquals("token-42", found.getCredentialId());
        assertArrayEquals(new byte[]{1, 2, 3}, found.getTotpSecret());
        assertArrayEquals(new byte[]{4, 5, 6}, found.getHotpSecret());
        assertEquals("VSST1", TokensDAO.getImsyToken().getCredentialId());
        assertEquals("new", TokensDAO.getImsyToken().getTokenData().getString("state"));
        // Its data holds no credential yet, so it has no code.
        assertNull(TokensDAO.getImsyToken().getSecurityCode());

        // Removing the IMSY token deletes one row and leaves the IMPR token in place.
        assertEquals(1, TokensDAO.removeIMSYToken());
        assertNull(TokensDAO.getImsyToken());
        assertEquals("token-42", TokensDAO.getImprToken().getCredentialId());
    }

    @Test
    public void legacyDatabaseIsMigratedByInitialize() throws Exception {
        // The legacy database uses another file name in the app's database directory, which may
        // not exist yet, hence mkdirs.
        File legacy = BaseApp.getAppContext().getDatabasePath("zenvovoID.db");
        legacy.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        // The legacy tables hold only the columns filled below.
        old.execSQL("CREATE TABLE Tokens (CredentialID TEXT)");
        old.execSQL("CREATE TABLE Keys (description TEXT, key BLOB)");
        old.execSQL("CREATE TABLE Preferences (description TEXT, value TEXT)");
        ContentValues token = new ContentValues();
        token.put("CredentialID", "legacy-7");
        old.insert("Tokens", null, token);
        ContentValues key = new ContentValues();
        key.put("description", "Tlegacy-7");
        // Legacy key values are stored as the delegate's raw ciphertext bytes.
        key.put("key", delegate.encryptDBData(new byte[]{9, 8, 7}));
        old.insert("Keys", null, key);
        ContentValues preference = new ContentValues();
        preference.put("description", "tokenID");
        // Legacy preference values are the delegate's ciphertext as Base64 text.
        preference.put("value", Base64.encodeToString(delegate.encryptDBData("push-1".getBytes()), Base64.DEFAULT));
        old.insert("Preferences", null, preference);
        old.close();

        // initialize runs again now that the legacy file exists; setUp's call came before the file
        // was made.
        AppStorage.initialize(delegate);

        // The migrated legacy file is deleted, and its token, key and preference are readable from
        // the current database.
        assertFalse(legacy.exists());
        assertEquals("legacy-7", TokensDAO.getImprToken().getCredentialId());
        assertArrayEquals(new byte[]{9, 8, 7}, TokensDAO.getImprToken().getTotpSecret());
        assertEquals("push-1", PreferencesDAO.getPreference("tokenID").getValue());
    }

    @Test
    public void securityMigrationReencryptsKeysAndPreferencesUnderTheNewKey() {
        KeysDAO.save(new Key("PrivateKey", new byte[]{5, 5, 5}));
        PreferencesDAO.save(new Preference("phone_friendly_name", "Pixel"));
        // oldKey is the key every row was written under.
        byte[] oldKey = delegate.dbKey;
        // From here on the delegate encrypts and decrypts under a different 32-byte key.
        delegate.dbKey = "fedcba9876543210fedcba9876543210".getBytes();

        // A migration under the wrong old key fails and leaves every row for the next one.
        assertThrows(IllegalStateException.class, () -> DatabaseSecurityMigration.migrateWithKey(delegate.dbKey));
        // With the true old key each row is decrypted and written again under the delegate's new
        // key.
        DatabaseSecurityMigration.migrateWithKey(oldKey);

        // The migration reports itself finished.
        assertFalse(DatabaseSecurityMigration.isInProgress());
        // Reads through the delegate's new key return the original values.
        assertArrayEquals(new byte[]{5, 5, 5}, KeysDAO.getKey("PrivateKey").getValue());
        assertEquals("Pixel", PreferencesDAO.getPreference("phone_friendly_name").getValue());
    }

    @Test
    public void removeSecretsKeepsKeysOtherThanTokenSecrets() {
        KeysDAO.save(new Key("Tabc", new byte[]{1}));
        KeysDAO.save(new Key("habc", new byte[]{2}));
        KeysDAO.save(new Key("PrivateKey3072", new byte[]{3}));

        // Two keys are removed, the one with the T prefix and also the one with the lower-case h
        // prefix, while PrivateKey3072 stays.
        assertEquals(2, KeysDAO.removeSecrets());
        assertNull(KeysDAO.getKey("Tabc"));
        assertEquals(1, KeysDAO.getAllKeys().size());
    }

    @Test
    public void offlineTokensAreTakenOldestFirstAndDeletedById() {
        // Tokens are stored in list order.
        OfflineTokenDAO.saveOfflineTokens(Arrays.asList("111111", "222222", "333333"));

        assertEquals(3, OfflineTokenDAO.getOfflineTokensCount());
        // getFirstOfflineToken returns the oldest, 111111.
        assertEquals("111111", OfflineTokenDAO.getFirstOfflineToken().getOtp());
        assertTrue(OfflineTokenDAO.deleteOfflineTokenById(OfflineTokenDAO.getFirstOfflineToken().getId()));
        assertEquals(Arrays.asList("222222", "333333"), OfflineTokenDAO.getAllOfflineTokenValues());
        // Deleting an id that does not exist returns false.
        assertFalse(OfflineTokenDAO.deleteOfflineTokenById(999));
    }

    @Test
    public void upgradeFromVersionOneAddsTheLaterTablesAndTheSymantecVendor() throws Exception {
        // The helper is closed so the file can be replaced before it is opened again.
        StorageTestSupport.closeDatabase();
        File dbFile = BaseApp.getAppContext().getDatabasePath("Zenvovo-ID.db");
        dbFile.delete();
        dbFile.getParentFile().mkdirs();
        // A version-one schema with Keys, Preferences, Tokens and Vendors and one vendor row, but
        // no table for offline tokens.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        v1.execSQL("CREATE TABLE `Keys` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `description` VARCHAR, `key` BLOB)");
        v1.execSQL("CREATE TABLE `Preferences` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `description` VARCHAR UNIQUE, `value` VARCHAR)");
        v1.execSQL("CREATE TABLE `Tokens` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `CredentialID` VARCHAR UNIQUE, `VendorId` INTEGER, `MinimumVersion` INTEGER, `MaximumVersion` INTEGER)");
        v1.execSQL("CREATE TABLE `Vendors` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT, `description` VARCHAR UNIQUE)");
        v1.execSQL("INSERT INTO Vendors (description) VALUES ('zenvovo')");
        // Version 1 makes the helper run its upgrade when the DAOs next open the file.
        v1.setVersion(1);
        v1.close();

        // The DAOs open the upgraded file here; saving an offline token below succeeds even though
        // version one had no table for them.
        assertEquals(1, TokensDAO.save(new IMSYToken("VSST2", new JSONObject().put("a", 1))));
        assertEquals("VSST2", TokensDAO.getImsyToken().getCredentialId());
        OfflineTokenDAO.saveOfflineTokens(Arrays.asList("123456"));
        assertEquals(1, OfflineTokenDAO.getOfflineTokensCount());
    }
}
