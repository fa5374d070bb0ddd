/*
 * Gives the storage tests an IStorageDelegate built on AES-CBC, plus a way to close the shared
 * database helper between tests. TestDelegate's encryptDBData and decryptDBData both read its
 * dbKey field on each call, so a test that swaps the key changes both directions together.
 * closeDatabase releases DatabaseHelper's static instance and clears it, so the next use opens the
 * file again.
 */
package com.zenvovo.appstorage;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the app hands in, for the storage tests: a delegate doing real AES-CBC under a fixed test
 * key, and the database closed as at the end of a process.
 */
public final class StorageTestSupport {

    /**
     * 32 ASCII bytes, so AES runs with a 256-bit key.
     */
    static final byte[] DB_KEY = "0123456789abcdef0123456789abcdef".getBytes();
    /**
     * One 16-byte block, used for every encryptDBData and decryptDBData call, so equal plaintexts
     * under one key give equal ciphertexts.
     */
    static final byte[] DB_IV = new byte[16];

    private StorageTestSupport() {
    }

    static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            // In the JCE, PKCS5Padding for AES pads to 16-byte blocks as PKCS#7 does.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A wrong key or bad padding becomes an IllegalStateException, the exception the
            // security migration test expects under the wrong key.
            throw new IllegalStateException(e);
        }
    }

    /** The database helper closed and forgotten, so the next getInstance() opens the file again. */
    public static void closeDatabase() throws ReflectiveOperationException {
        // DatabaseHelper keeps its singleton in a private static field named instance, reached
        // here by reflection.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Only an open helper is released, so calling this twice in a row, as tearDown and the
        // next setUp do, is harmless.
        if (instance.get(null) != null) {
            OpenHelperManager.releaseHelper();
            instance.set(null, null);
        }
    }

    public static class TestDelegate implements IStorageDelegate {
        /**
         * Package-private and not final, so a test can swap in another key.
         */
        byte[] dbKey = DB_KEY;
        /**
         * Records each IMSY update by key; a later update to the same key replaces the earlier
         * one.
         */
        final Map<String, Object> imsyUpdates = new HashMap<>();

        @Override
        public byte[] encryptDBData(byte[] plainText) {
            return aes(Cipher.ENCRYPT_MODE, plainText, dbKey, DB_IV);
        }

        @Override
        public byte[] decryptDBData(byte[] cipherText) {
            return aes(Cipher.DECRYPT_MODE, cipherText, dbKey, DB_IV);
        }

        @Override
        public void zeroizeKey(byte[] key) {
            // Overwrites the caller's array in place.
            Arrays.fill(key, (byte) 0);
        }

        @Override
        public byte[] aesDecrypt(byte[] ciphertext, byte[] key, byte[] iv) {
            // Uses the key and IV the caller passes, not dbKey.
            return aes(Cipher.DECRYPT_MODE, ciphertext, key, iv);
        }

        @Override
        public boolean updateIMSYTokenData(String key, Object value) {
            imsyUpdates.put(key, value);
            // Always reports success.
            return true;
        }

        @Override
        public byte[] signWithImprKey(byte[] data) {
            // Any call fails with UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }
    }
}
