package com.zenvovo.imprivataid.common.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.zenvovo.appstorage.DatabaseHelper;
import com.zenvovo.appstorage.dao.KeysDAO;
import com.zenvovo.appstorage.dao.PreferencesDAO;
import com.zenvovo.appstorage.migration.securitymigration.DatabaseSecurityMigration;
import com.zenvovo.appstorage.models.Key;
import com.zenvovo.appstorage.models.Preference;
import com.zenvovo.common.crypto.X509CertificateEncoder;
import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.common.security.ssl.implementation.CryptoApiFactory;
import com.zenvovo.imprivataid.common.security.ssl.interfaces.CryptoApi;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import net.sourceforge.juint.UInt8;

public class CryptoManager {

    /**
     * OTP Length.
     */
    private static final int OTP_LENGTH = 6;

    /**
     * Alias of the master RSA key in the Android KeyStore.
     */
    private static final String ZENVOVO_KEYSTORE_DB_ALIAS = "ZenvovoKey";

    private static final String PRIVATE_KEY_2048 = "privateKey";

    private static final String PUBLIC_KEY_2048 = "publicKey";

    private static final String PRIVATE_KEY_3072 = "privateKey3072";

    private static final String PUBLIC_KEY_3072 = "publicKey3072";

    private static final int IMPR_KEY_SIZE = 3072;

    private static final Long IMPR_RSA2048_KEY_EXPIRATION_TIME = 31_536_000_000L;

    private static KeyPair sPendingKeyPair = null; // Placeholder to store newly generated keys temporarily

    private static final CryptoApi CRYPTO_API = CryptoApiFactory.getApiInstance("OpenSSL");

    // Key store files

    private static final File sKeystoreFile = new File(TheApp.getAppContext().getFilesDir(), "Keystore.db");

    private static final File sInitVectorFile = new File(TheApp.getAppContext().getFilesDir(), "Keystore2.db");

    // Remember the initVector between states
    private static byte[] initVectorValue = null;

    private CryptoManager() {}

    // Generating master RSA keys and store them into KeyStore
    // If the RSA exist already in KeyStore DB, do nothing
    private static void generateRSAKeysOnKeyStore() {
        try {
            KeyStore keyStore = TheApp.getInstance().getKeyStore();

            if (!keyStore.containsAlias(ZENVOVO_KEYSTORE_DB_ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 10);

                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        ZENVOVO_KEYSTORE_DB_ALIAS,
                        KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setKeySize(2048)
                        .setCertificateSubject(new X500Principal("CN=IMPRIVATAID, O=ZENVOVO, C=US"))
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime())
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setDigests(KeyProperties.DIGEST_SHA256).build();

                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,
                        "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();

                // Remove key files encrypted with any previous master key
                removeKeystoreKeys();
            }
        } catch (GeneralSecurityException se) {
            Log.x(Workflow.crypto, "KeyStore RSA Generation has failed: ", se);
        }
    }

    private static void generateEncryptionInitVector() {
        if (!sInitVectorFile.exists()) {
            initVectorValue = new byte[16]; //  Init vector size is 16 bytes
            CRYPTO_API.rngGenerateBytes(initVectorValue);

            // INITVECTOR is encrypted with the master RSA keys
            byte[] encryptedInitVector = rsaEncryptAESKey(initVectorValue);

            // Stores the encrypted init vector into its file
            try (FileOutputStream out = new FileOutputStream(sInitVectorFile)) {
                if (encryptedInitVector != null) {
                    out.write(encryptedInitVector);
                    Log.d(Workflow.crypto, "Encryption init vector successfully stored");
                } else {
                    Log.e(Workflow.crypto, "Encryption init vector is null");
                }
            } catch (IOException e) {
                Log.x(Workflow.crypto, "Encryption init vector has not been created", e);
            }

            // Without an AES key file the DB is removed, otherwise it is migrated with the existing key
            if (!sKeystoreFile.exists()) {
                DatabaseHelper.removeDB();
            } else {
                byte[] aesKey = retrieveAESKeyfromKeyStore();
                DatabaseSecurityMigration.migrateWithKey(aesKey);
                zeroizeKey(aesKey);
            }
        }
    }

    private static void readEncryptionInitVector() {

        // Get the encoded encrypted init vector
        if (sInitVectorFile.exists()) {
            byte[] encryptedInitVector = new byte[(int) sInitVectorFile.length()];

            try (FileInputStream in = new FileInputStream(sInitVectorFile)) {
                int readBytes = in.read(encryptedInitVector);
                if (readBytes <= 0) {
                    throw new IOException("Read 0 bytes from file");
                }
            } catch (IOException e) {
                Log.x(Workflow.crypto, "InitVector file cannot be accessed", e);
            }

            // INITVECTOR is decrypted with the master RSA keys
            initVectorValue = rsaDecryptAESKey(encryptedInitVector);

            if ((initVectorValue == null) || (initVectorValue.length == 0)) {
                Log.e(Workflow.crypto, "InitVector has not been retrieved from KeyStore file");
            }
        }
    }

    // Generates and store the AES Key

    private static void generateAESKey() {

        if (!sKeystoreFile.exists()) { // Check if the KeyStore file already exist
            byte[] aesKey = new byte[32]; // AES Key size is: 256 bits, 32 bytes

            Log.i(Workflow.crypto, "Generating AES Key");
            CRYPTO_API.rngGenerateBytes(aesKey);

            // aesKey is encrypted with the master RSA keys
            byte[] encryptedAesKey = rsaEncryptAESKey(aesKey);

            zeroizeKey(aesKey);

            if ((encryptedAesKey == null) || (encryptedAesKey.length == 0)) {
                Log.e(Workflow.crypto, "Newly generated AES key could not be encrypted");
                return;
            }

            // Stores the encrypted AES key into Keystore file
            try (FileOutputStream out = new FileOutputStream(sKeystoreFile)) {
                if (encryptedAesKey != null) {
                    out.write(encryptedAesKey);
                    Log.i(Workflow.crypto, "AES Key successfully stored");
                } else {
                    Log.e(Workflow.crypto, "Newly generated rsa key is null");
                }
            } catch (IOException e) {
                Log.x(Workflow.crypto, "KeyStore file has not been created", e);
            }

            // Remove the existing database
            DatabaseHelper.removeDB();
        }
    }

    // Generates Impr RSA key pair
    private static KeyPair generateKeyPair() {
        try {
            Log.i(Workflow.crypto, "Generating RSA Keys...");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(IMPR_KEY_SIZE);
            KeyPair keyPair = kpg.generateKeyPair();
            return keyPair;
        } catch (NoSuchAlgorithmException nsae) {
            Log.x(Workflow.crypto, "KeyPair generation has failed", nsae);
            return null;
        }
    }

    // Generate Impr RSA key pair and store it in DB
    private static void generateImprRSAKeysOnDBIfNotExist() {

        Key storedZenvovoPrivateKey3072 = KeysDAO.getKey(PRIVATE_KEY_3072);
        Key storedZenvovoPublicKey3072 = KeysDAO.getKey(PUBLIC_KEY_3072);

        if (storedZenvovoPrivateKey3072 != null && storedZenvovoPublicKey3072 != null) {
            Log.i(Workflow.crypto, "RSA keys 3072 already exist, no need to generate new ones");
            return;
        }

        // if keys 3072 not found, check for keys 2048
        Key storedZenvovoPrivateKey = KeysDAO.getKey(PRIVATE_KEY_2048);
        Key storedZenvovoPublicKey = KeysDAO.getKey(PUBLIC_KEY_2048);

        if (storedZenvovoPrivateKey != null && storedZenvovoPublicKey != null) {
            Log.i(Workflow.crypto, "RSA keys 2048 are already exist, no need to generate new ones");
            return;
        }

        Log.i(Workflow.crypto, "About to generate RSA Keys...");
        KeyPair keyPair = generateKeyPair();
        saveImprRSAKeysToDB(keyPair, PRIVATE_KEY_3072, PUBLIC_KEY_3072);
    }

    private static void saveImprRSAKeysToDB(KeyPair keyPair, String privateKeyFieldName, String publicKeyFieldName) {
        if (keyPair == null) {
            Log.e(Workflow.crypto, "Unable to save RSA keys: Key pair is null.");
        } else {
            Key rsaPrivateKey = new Key(privateKeyFieldName, keyPair.getPrivate().getEncoded());
            KeysDAO.save(rsaPrivateKey);
            Key rsaPublicKey = new Key(publicKeyFieldName, keyPair.getPublic().getEncoded());
            KeysDAO.save(rsaPublicKey);
            Log.i(Workflow.crypto, "RSA Keys have been successfully saved " + privateKeyFieldName + ", " + publicKeyFieldName);
        }
    }

    public static String generateImprRSAKeysForMigration() {
        Log.i(Workflow.crypto, "About to generate RSA keys for migration");

        sPendingKeyPair = generateKeyPair();
        if (sPendingKeyPair == null) {
            Log.w(Workflow.tokenMigration, "Updating RSA keys failed: unable to generate key pair");
            return null;
        }

        byte[] x509PublicKey = getX509CertificateForKey(sPendingKeyPair.getPublic().getEncoded());
        if (x509PublicKey == null) {
            Log.w(Workflow.tokenMigration, "Updating RSA keys failed: unable to read public key");
            return null;
        }

        String strPublicKey = Base64.encodeToString(x509PublicKey, Base64.NO_WRAP);

        return strPublicKey;
    }

    public static void completeMigrationImprRSAKeysOnDB(boolean success) {
        Log.i(Workflow.crypto, "About to complete RSA keys migration");
        if (success) {
            if (sPendingKeyPair.getPrivate() == null || sPendingKeyPair.getPublic() == null) {
                Log.e(Workflow.crypto, "RSA keys are null, migration cannot be completed");
                return;
            }
            saveImprRSAKeysToDB(sPendingKeyPair, PRIVATE_KEY_3072, PUBLIC_KEY_3072);
            Long expirationDate = System.currentTimeMillis() + IMPR_RSA2048_KEY_EXPIRATION_TIME;
            PreferencesDAO.save(new Preference("rsa2048ExpirationDate", expirationDate.toString()));
        } else {
            Log.e(Workflow.crypto, "RSA keys migration failed, no need to save them");
        }
        sPendingKeyPair = null;
    }

    public static boolean isRSA2048KeyExpired() {
        Preference rsa2048ExpirationDatePref = PreferencesDAO.getPreference("rsa2048ExpirationDate");
        if (rsa2048ExpirationDatePref == null || rsa2048ExpirationDatePref.getValue() == null) {
            Log.i(Workflow.crypto, "RSA 2048 expiration date not found");
            return true;
        }
        try {
            Long rsa2048ExpirationDate = Long.parseLong(rsa2048ExpirationDatePref.getValue());
            if (System.currentTimeMillis() > rsa2048ExpirationDate) {
                Log.i(Workflow.crypto, "RSA 2048 key is expired");
                return true;
            }
        } catch (NumberFormatException e) {
            Log.x(Workflow.crypto, "Failed to parse RSA 2048 expiration date", e);
            return true;
        }
        Log.i(Workflow.crypto, "RSA 2048 key is not expired");
        return false;
    }

    public static boolean isImprKeyMigrationNeeded() {
        Log.i(Workflow.crypto, "About to check if RSA keys migration required");

        if (KeysDAO.getKey(PRIVATE_KEY_3072) != null && KeysDAO.getKey(PUBLIC_KEY_3072) != null) {
            Log.i(Workflow.crypto, "RSA keys 3072 already exist, no need to migrate");
            return false;
        }

        // if keys 3072 not found, check if keys 2048 need to be migrated
        Key storedZenvovoPrivateKey = KeysDAO.getKey(PRIVATE_KEY_2048);
        Key storedZenvovoPublicKey = KeysDAO.getKey(PUBLIC_KEY_2048);

        if (storedZenvovoPrivateKey == null || storedZenvovoPublicKey == null) {
            Log.i(Workflow.crypto, "RSA keys 2048 does not exist, can't proceed with migration");
            return false;
        }

        if (storedZenvovoPrivateKey.getValue() == null || storedZenvovoPublicKey.getValue() == null) {
            Log.w(Workflow.crypto, "RSA keys are null, can't proceed with migration");
            return false;
        }

        int rsaPrivateSize = storedZenvovoPrivateKey.getValue().length * 8;
        int rsaPublicSize = storedZenvovoPublicKey.getValue().length * 8;

        if (rsaPrivateSize >= IMPR_KEY_SIZE && rsaPublicSize >= IMPR_KEY_SIZE) {
            Log.i(Workflow.crypto, "RSA keys match the required size, migration is not needed");
            return false;
        }

        Log.w(Workflow.crypto, "RSA keys are too short, migration is needed");
        return true;
    }

    // Retrieve DATA KEY from KeyStore

    // Reads and retrieve the AES Key
    private static byte[] retrieveAESKeyfromKeyStore() {
        // Get the encoded encrypted DB AES key
        byte[] encryptedAesKey = new byte[(int) sKeystoreFile.length()];
        try (FileInputStream in = new FileInputStream(sKeystoreFile)) {
            int readBytes = in.read(encryptedAesKey);
            if (readBytes <= 0) {
                throw new IOException("Read 0 bytes from file");
            }
        } catch (IOException e) {
            Log.x(Workflow.crypto, "KeyStore file cannot be accessed", e);
            return new byte[0];
        }

        // DATA KEY is decrypted with the master RSA keys
        byte[] decryptedAesKey = rsaDecryptAESKey(encryptedAesKey);
        if ((decryptedAesKey == null) || (decryptedAesKey.length == 0)) {
            Log.e(Workflow.crypto, "AES Key has not been retrieved from KeyStore file");
        }
        return decryptedAesKey;
    }

    // Remove Key Store Files
    private static void removeKeystoreKeys() {
        // Attempts to remove the DataKey file
        if (sKeystoreFile.exists()) {
            Log.i(Workflow.crypto, "Trying to remove the AES Key file...");
            if (sKeystoreFile.delete()) {
                Log.i(Workflow.crypto, "AES Key file has been successfully removed.");
            } else {
                Log.w(Workflow.crypto, "Attempted to remove the AES key file but it failed.");
            }
        }
        if (sInitVectorFile.exists()) {
            Log.i(Workflow.crypto, "Trying to remove initial vector's file...");
            if (sInitVectorFile.delete()) {
                Log.i(Workflow.crypto, "Initial vector has been successfully removed.");
            } else {
                Log.w(Workflow.crypto, "Attempt to remove Initial vector's file but it failed.");
            }
        }
    }

    // Retrieving RSA keys from the Android Keystore
    private static KeyStore.PrivateKeyEntry retrieveRSAKeysFromKeyStore() {
        KeyStore keyStore = TheApp.getInstance().getKeyStore();

        // Retrieve the private key entry that contain the private/public
        // keys.
        KeyStore.PrivateKeyEntry privateKeyEntry = null;
        try {
            privateKeyEntry = (KeyStore.PrivateKeyEntry)
                    keyStore.getEntry(ZENVOVO_KEYSTORE_DB_ALIAS, null);
        } catch (GeneralSecurityException gse) {
            Log.x(Workflow.crypto, "RSA Keys retrieval from the Android KeyStore has failed", gse);
            return null;
        }
        return privateKeyEntry;
    }

    // Encrypt/Decrypt the AES key and init vector with the master RSA keys

    private static byte[] rsaEncryptAESKey(byte[] aesKey) {

        KeyStore.PrivateKeyEntry privateKeyEntry = retrieveRSAKeysFromKeyStore();

        if (privateKeyEntry != null) {
            return rsaCrypto(Cipher.ENCRYPT_MODE, aesKey, privateKeyEntry.getCertificate().getPublicKey());
        } else {
            return null;
        }
    }

    private static byte[] rsaDecryptAESKey(byte[] encryptedAesKey) {

        KeyStore.PrivateKeyEntry privateKeyEntry = retrieveRSAKeysFromKeyStore();

        if (privateKeyEntry != null) {
            return rsaCrypto(Cipher.DECRYPT_MODE, encryptedAesKey, privateKeyEntry.getPrivateKey());
        } else {
            return null;
        }
    }

    private static byte[] rsaCrypto(int opMode, byte[] aesKey, java.security.Key key) {
        Cipher rsaCipher;
        try {
            rsaCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            rsaCipher.init(opMode, key);
            return rsaCipher.doFinal(aesKey);
        } catch (NoSuchAlgorithmException nae) {
            Log.x(Workflow.crypto, "RSA crypto failed because of non-existent algorithm", nae);
        } catch (NoSuchPaddingException npe) {
            Log.x(Workflow.crypto, "RSA crypto failed because of non-existent padding", npe);
        } catch (InvalidKeyException ie) {
            Log.x(Workflow.crypto, "RSA crypto failed because of invalid key spec", ie);
        } catch (BadPaddingException bie) {
            Log.x(Workflow.crypto, "RSA crypto failed because of invalid padding", bie);
        } catch ( IllegalBlockSizeException iblo) {
            Log.x(Workflow.crypto, "RSA crypto failed because of wrong block size", iblo);
        }

        return new byte[0];
    }

    /**
     * Creates the application keys that do not exist yet.
     */
    public static void tryCreateApplicationKeys() {

        generateRSAKeysOnKeyStore();

        generateEncryptionInitVector();

        generateAESKey();

        generateImprRSAKeysOnDBIfNotExist();
    }

    /**
     * Reads the encryption init vector, decrypted with the Android keystore key.
     */
    public static void readApplicationKeys() {
        readEncryptionInitVector();
    }


    public static byte[] rsaEncryptData(byte[] data, byte[] rawPublicKey) {
        return CRYPTO_API.rsaPublicEncrypt(data, rawPublicKey);
    }

    /**
     * Decrypt data with Impr's private key
     */
    public static byte[] rsaDecryptDataWithImprKey(byte[] data) {
        byte[] zenvovoPrivate = getPrivateKey();
        byte[] rawData = CRYPTO_API.rsaPrivateDecrypt(data, zenvovoPrivate);
        zeroizeKey(zenvovoPrivate);
        return rawData;
    }

    /**
     * RSA decryption with an Zenvovo private key generated by us
     */
    public static byte[] decryptWithImprKey(byte[] data) {
        byte[] decryptedData;
        byte[] zenvovoPrivate = getPrivateKey();
        PrivateKey zenvovoPrivateKey = recoverPrivateKeyFromBytes(zenvovoPrivate);

        if (zenvovoPrivateKey == null) {
            return null;
        }

        decryptedData = rsaCrypto(Cipher.DECRYPT_MODE, data, zenvovoPrivateKey);
        zeroizeKey(zenvovoPrivate);

        return decryptedData;
    }

    public static byte[] decryptWithRSA2048ImprKey(byte[] data) {
        if (isRSA2048KeyExpired()) {
            return null;
        }
        byte[] decryptedData;
        byte[] zenvovoPrivate = getRSA2048PrivateKey();
        PrivateKey zenvovoPrivateKey = recoverPrivateKeyFromBytes(zenvovoPrivate);

        if (zenvovoPrivateKey == null) {
            return null;
        }

        decryptedData = rsaCrypto(Cipher.DECRYPT_MODE, data, zenvovoPrivateKey);
        zeroizeKey(zenvovoPrivate);

        return decryptedData;
    }


    public static byte[] encryptAes(byte[] data, byte[] key) {
        byte[] initVector = new byte[16];
        CRYPTO_API.rngGenerateBytes(initVector);
        byte[] cipherText = CRYPTO_API.aesEncrypt(data, key, initVector);

        byte[] encryptedData = new byte[initVector.length + cipherText.length];
        System.arraycopy(initVector, 0, encryptedData, 0, initVector.length);
        System.arraycopy(cipherText, 0, encryptedData, initVector.length, cipherText.length);

        zeroizeKey(initVector);

        return encryptedData;
    }

    /**
     * Encrypts database data with the stored AES key and init vector.
     */
    public static byte[] encryptDBData(byte[] data) {
        byte[] aesKey = retrieveAESKeyfromKeyStore();
        if ((aesKey != null) && (initVectorValue != null)) {
            byte[] cipherText = CRYPTO_API.aesEncrypt(data, aesKey, initVectorValue);
            zeroizeKey(aesKey);
            return cipherText;
        } else {
            Log.e(Workflow.crypto, "AESKey and/or initVector are null");
        }
        return null;
    }

    public static byte[] decryptDBData(byte[] data) {
        byte[] aesKey = retrieveAESKeyfromKeyStore();
        if ((aesKey != null) && (aesKey.length >0) && (initVectorValue != null)) {
            byte[] clearText = CRYPTO_API.aesDecrypt(data, aesKey, initVectorValue);
            zeroizeKey(aesKey);
            return clearText;
        } else {
            Log.e(Workflow.crypto, "AESKey and/or initVector are empty");
        }
        return null;
    }

    public static byte[] aesDecrypt(byte[] data, byte[] key, byte[] initVector) {
        return CRYPTO_API.aesDecrypt(data, key, initVector);
    }

    /**
     * Get the master private key
     */
    private static byte[] getPrivateKey() {
        Key privateKeyModel3072 = KeysDAO.getKey(PRIVATE_KEY_3072);
        if (privateKeyModel3072 != null) {
            Log.i(Workflow.crypto, "Private key 3072 found, using it");
            return privateKeyModel3072.getValue();
        }

        // if keys 3072 not found, check for keys 2048
        Key privateKeyModel = KeysDAO.getKey(PRIVATE_KEY_2048);

        if (privateKeyModel != null) {
            Log.i(Workflow.crypto, "Private key 2048 found, using it");
            return privateKeyModel.getValue();
        }

        Log.w(Workflow.crypto, "Private key not found");
        return new byte[0];
    }

    private static byte[] getRSA2048PrivateKey() {

        Key privateKeyModel = KeysDAO.getKey(PRIVATE_KEY_2048);

        if (privateKeyModel != null) {
            Log.i(Workflow.crypto, "Private key 2048 found, using it");
            return privateKeyModel.getValue();
        }

        Log.w(Workflow.crypto, "Private key not found");
        return new byte[0];
    }

    /**
     * Get the master public key.
     */
    private static byte[] getPublicKey() {
        Key publicKeyModel3072 = KeysDAO.getKey(PUBLIC_KEY_3072);
        if (publicKeyModel3072 != null) {
            Log.i(Workflow.crypto, "Public key 3072 found, using it");
            return publicKeyModel3072.getValue();
        }

        // if keys 3072 not found, check for keys 2048
        Key publicKeyModel = KeysDAO.getKey(PUBLIC_KEY_2048);

        if (publicKeyModel != null) {
            Log.i(Workflow.crypto, "Public key 2048 found, using it");
            return publicKeyModel.getValue();
        }

        Log.w(Workflow.crypto, "Public key not found");
        return new byte[0];
    }


    /**
     * Get the X509 Certificate of the master public key.
     *
     * @return X509 certificate of the public key.
     */
    public static byte[] getX509Certificate() {
        X509CertificateEncoder certificateEncoder = new X509CertificateEncoder();
        byte[] publicKey = getPublicKey();
        byte[] x509Certificate = certificateEncoder.encode(publicKey);
        return x509Certificate;
    }

    public static byte[] getX509CertificateForKey(byte[] publicKey) {
        X509CertificateEncoder certificateEncoder = new X509CertificateEncoder();
        byte[] x509Certificate = certificateEncoder.encode(publicKey);
        return x509Certificate;
    }

    /**
     * Allows instances of this class to be carrying settings for the HMAC algorithm.
     *
     */
    private static class HMacSettings {
        private String algorithm;

        private HMacSettings(String algorithm ) {
            this.algorithm = algorithm;
        }
    }

    /**
     * Calculates the HMAC of the passed in byte array with the given key.
     *
     * @param data The data to generate the hmac for.
     * @param hmacKey The HMAC key.
     * @return The HMAC bytes for the value passed.
     */
    private static byte[] getHMacWithData(byte[] data, byte[] hmacKey, HMacSettings hmacSettings) {
        if (hmacKey == null) {
            Log.e(Workflow.crypto, "Attempt to calculate HMAC with a null key");
            return new byte[0];
        }

        return CRYPTO_API.hmacGenerate(data, hmacKey, hmacSettings.algorithm);
    }

    public static PublicKey getPublicKeyInCertificate(X509Certificate cer) {
        return cer.getPublicKey();
    }

    public static PrivateKey recoverPrivateKeyFromBytes(byte[] pk) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(pk));
            return privateKey;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException nsae) {
            Log.x(Workflow.crypto, "RSA Key recovery from bytes has failed", nsae);
            return null;
        }
    }

    /**
     * Fill the key with '0' bytes and set them _blank.
     * This method is not a total secure way to remove secrets,
     * because Java Garbage Collector can copy the data everywhere
     * from the memory.
     *
     * @param key secret value will be erased
     */
    public static void zeroizeKey(final byte[] key) {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Calculate the Hmac-based One-Time Password (HOTP) for the given key and counter value. This is the function that
     * is used in the generation of time-based OTPs. This function uses HMAC-SHA1.
     *
     * @param counterBytes     The HMAC counter value.
     * @param key              The shared secret key.
     * @return The HOTP value for the given key.
     */
    public static String calculateHOTP(byte[] counterBytes, byte[] key) {
        byte[] bytes = getHMacWithData(counterBytes, key, new HMacSettings("SHA1"));
        /*
        Convert hash to a decimal number. The last byte of the SHA1 hash acts as a pointer
        to a starting point in the hashed array. It selects a 4 byte sequence from the
        hash. The process ignores the most significant bit, ensuring that the sequence
        represents a 31 bit (4 byte -1 bit) integer.
         */
        int offset = 0xf & bytes[19];                 // get 1 byte encoded as an offset and mask to get 4 bits into an integer
        int value = bytes[offset];                    // set value to byte at offset (only conversion to an int type)
        value &= 0x7f;                                // Ignore (discard) the most significant bit by turning it off
        value = value << 24;                          // move the 8 bits to the most significant byte position
        value += (0xff & bytes[offset + 1]) << 16;    // add in the next 8 bits only conversion required here to int and unsigned
        value += (0xff & bytes[offset + 2]) << 8;     // add in the next 8 bits only conversion required here to int and unsigned
        value += 0xff & bytes[offset + 3];            // add in the next 8 bits only conversion required here to int and unsigned
        //Step 4 compute mod 10^6 of value to get a 6 digit value. (Truncates the number)
        int otp = value % (int) Math.pow(10, OTP_LENGTH);
        return String.format("%06d", otp);
    }

    public static String calculateTOTP(byte[] key){
        int uInt = (int) (new Date().getTime() / 1000) / 30;

        final UInt8[] bytes = new UInt8[8]; // unsigned long in C, 8 bytes, 64 bits.
        for (int i = 8; i-- > 0; uInt >>= 8) {
            bytes[i] = new UInt8(uInt & 0xff);
        }

        byte[] counterBytes = BinaryUtils.unBoxingByte(bytes);

        return calculateHOTP(counterBytes,key);
    }

    public static byte[] signWithImprKey(byte[] data) {

        try {
            byte[] zenvovoKey = getPrivateKey();
            PrivateKey zenvovoPrivateKey = recoverPrivateKeyFromBytes(zenvovoKey);
            zeroizeKey(zenvovoKey);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(zenvovoPrivateKey);
            sig.update(data);
            return sig.sign();
        } catch (NoSuchAlgorithmException nse) {
            Log.x(Workflow.crypto, "Unable to retrieve private key", nse);
        } catch (InvalidKeyException | SignatureException se) {
            Log.x(Workflow.crypto, "Unable to calculate signature", se);
        }
        return new byte[0];
    }

    public static String createJWT(Map<String,Object> claims){
        Map<String, Object> headers = new HashMap<>();
        headers.put("typ", "JWT");
        headers.put("alg", "RS256");

        JwtBuilder jwtBuilder = Jwts.builder();
        jwtBuilder.setHeader(headers);
        jwtBuilder.setClaims(claims);


        byte[] importKey = getPrivateKey();
        PrivateKey zenvovoPrivateKey = recoverPrivateKeyFromBytes(importKey);
        zeroizeKey(importKey);


        jwtBuilder.signWith(SignatureAlgorithm.RS256, zenvovoPrivateKey);

        return jwtBuilder.compact();
    }
}
