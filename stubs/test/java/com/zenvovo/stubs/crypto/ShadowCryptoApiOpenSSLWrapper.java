/*
 * Robolectric shadow for CryptoApiOpenSSLWrapper, whose native libraries (crypto, ssl,
 * opensslwrapper) cannot be loaded on the JVM: the static block that loads them is skipped and
 * each native method does its work through the JDK - SecureRandom, AES-256-CBC with PKCS#7
 * padding, RSA PKCS#1 v1.5 with PEM keys (public: "PUBLIC KEY"; private: "PRIVATE KEY", PKCS#8)
 * and HMAC over SHA1, SHA256 or SHA512. A failure gives null, as CryptoApiOpenSSLImpl's own
 * checks do.
 */
package com.zenvovo.stubs.crypto;

import com.zenvovo.imprivataid.common.security.ssl.implementation.CryptoApiOpenSSLWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Implements(value = CryptoApiOpenSSLWrapper.class, isInAndroidSdk = false)
public class ShadowCryptoApiOpenSSLWrapper {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public void rngGenerateBytes(byte[] iBuf) {
        RANDOM.nextBytes(iBuf);
    }

    @Implementation
    public byte[] aesEncrypt(byte[] iPlain, byte[] iKey, byte[] iIV) {
        return aes(Cipher.ENCRYPT_MODE, iPlain, iKey, iIV);
    }

    @Implementation
    public byte[] aesDecrypt(byte[] iCipher, byte[] iKey, byte[] iIV) {
        return aes(Cipher.DECRYPT_MODE, iCipher, iKey, iIV);
    }

    @Implementation
    public byte[] rsaPublicEncrypt(byte[] iPlain, byte[] iKey) {
        try {
            byte[] der = pemBody(iKey, "PUBLIC KEY");
            return der == null ? null : rsa(Cipher.ENCRYPT_MODE, iPlain,
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Implementation
    public byte[] rsaPrivateDecrypt(byte[] iCipher, byte[] iKey) {
        try {
            byte[] der = pemBody(iKey, "PRIVATE KEY");
            return der == null ? null : rsa(Cipher.DECRYPT_MODE, iCipher,
                    KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Implementation
    public byte[] hmacGenerate(byte[] iMessage, byte[] iKey, String iAlgorithmFamily) {
        if (!"SHA1".equals(iAlgorithmFamily) && !"SHA256".equals(iAlgorithmFamily)
                && !"SHA512".equals(iAlgorithmFamily)) {
            return null;
        }
        String algorithm = "Hmac" + iAlgorithmFamily;
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(iKey, algorithm));
            return mac.doFinal(iMessage);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** AES-256 only, as the native code is built for; JCA's PKCS5Padding is PKCS#7 on AES. */
    private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) {
        if (key.length != 32) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] rsa(int mode, byte[] data, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /** The DER inside a PEM text with this label, or null when the text is not one. */
    private static byte[] pemBody(byte[] pem, String label) {
        String text = new String(pem, StandardCharsets.US_ASCII).trim();
        String begin = "-----BEGIN " + label + "-----";
        String end = "-----END " + label + "-----";
        if (!text.startsWith(begin) || !text.endsWith(end)) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(
                    text.substring(begin.length(), text.length() - end.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
