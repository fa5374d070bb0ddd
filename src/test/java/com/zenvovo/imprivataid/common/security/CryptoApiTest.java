/*
 * Checks the app's crypto back ends against the JDK. The "OpenSSL" CryptoApi and the "WolfCrypt"
 * FipsCryptoApi must give, for one key and IV, the same AES ciphertext as the JDK's
 * AES/CBC/PKCS5Padding, and decrypt it back. Each must also undo an RSA encryption made with a
 * fresh 2048-bit pair, with keys passed in the JDK encodings: X.509 SubjectPublicKeyInfo for the
 * public key and PKCS#8 for the private key. The OpenSSL one is also held to a fixed HMAC-SHA1
 * vector.
 */
package com.zenvovo.imprivataid.common.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zenvovo.imprivataid.common.security.ssl.implementation.CryptoApiFactory;
import com.zenvovo.imprivataid.common.security.ssl.interfaces.CryptoApi;
import com.zenvovo.imprivataid.common.security.wolfssl.implementation.FipsCryptoApiFactory;
import com.zenvovo.imprivataid.common.security.wolfssl.interfaces.FipsCryptoApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CryptoApiTest {

    /**
     * Bytes 0, 7, 14 and on up to 31 × 7 = 217, which the byte cast stores as -39; 32 bytes make
     * an AES-256 key.
     */
    private static final byte[] KEY = bytes(32, 7);
    /**
     * Bytes 0, 3, ..., 45: one 16-byte AES block for the IV.
     */
    private static final byte[] IV = bytes(16, 3);
    /**
     * 21 bytes is not a multiple of 16, so PKCS#7 adds 11 bytes of value 11 and the ciphertext is
     * two blocks, 32 bytes.
     */
    private static final byte[] PLAIN = "twenty-one byte text!".getBytes(StandardCharsets.US_ASCII);

    private final CryptoApi openSsl = CryptoApiFactory.getApiInstance("OpenSSL");

    @Test
    public void openSslAesIsCbcWithPkcs7() throws Exception {
        byte[] cipherText = openSsl.aesEncrypt(PLAIN, KEY, IV);
        // The JDK's output is the reference, so a mismatch means a different mode, padding or key
        // use, not just a failed round trip.
        assertArrayEquals(jdkAesCbc(PLAIN), cipherText);
        assertArrayEquals(PLAIN, openSsl.aesDecrypt(cipherText, KEY, IV));
    }

    @Test
    public void openSslRsaDecryptsWhatThePublicKeyEncrypted() throws Exception {
        KeyPair pair = rsaPair();
        byte[] cipherText = openSsl.rsaPublicEncrypt(KEY, pair.getPublic().getEncoded());
        // A 2048-bit modulus gives 2048 / 8 = 256 bytes of ciphertext for the 32-byte input.
        assertEquals(256, cipherText.length);
        assertArrayEquals(KEY, openSsl.rsaPrivateDecrypt(cipherText, pair.getPrivate().getEncoded()));
    }

    @Test
    public void openSslHmacSha1MatchesRfc2202() {
        byte[] mac = openSsl.hmacGenerate("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII),
                "Jefe".getBytes(StandardCharsets.US_ASCII), "SHA1");
        // BigInteger(1, mac) reads the 20 bytes as a positive number and %040x pads to 40 hex
        // digits, so a MAC that starts with a zero byte still compares in full.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", String.format("%040x", new BigInteger(1, mac)));
    }

    @Test
    public void wolfCryptAesAndRsaRoundTrip() throws Exception {
        FipsCryptoApi fips = FipsCryptoApiFactory.getApiInstance("WolfCrypt");

        byte[] cipherText = fips.aesEncryptFips(PLAIN, KEY, IV);
        assertArrayEquals(jdkAesCbc(PLAIN), cipherText);
        assertArrayEquals(PLAIN, fips.aesDecryptFips(cipherText, KEY, IV));

        KeyPair pair = rsaPair();
        byte[] rsaCipherText = fips.rsaPublicEncryptFips(KEY, pair.getPublic().getEncoded());
        assertEquals(256, rsaCipherText.length);
        assertArrayEquals(KEY, fips.rsaPrivateDecryptFips(rsaCipherText, pair.getPrivate().getEncoded()));
    }

    private static byte[] jdkAesCbc(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(plain);
    }

    private static KeyPair rsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call makes a new pair, and the 2048 bits fix the 256-byte length both RSA tests
        // assert.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static byte[] bytes(int length, int step) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (i * step);
        }
        return out;
    }
}
