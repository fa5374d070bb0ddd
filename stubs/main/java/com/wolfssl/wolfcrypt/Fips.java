/*
 * Stand-in for wolfCrypt's FIPS entry points (com.wolfssl.wolfcrypt.Fips, not served by any
 * registry): the calls FipsCryptoApiWolfImpl makes, done through the JDK - SecureRandom, AES-CBC
 * without padding (the caller adds and strips PKCS#7), RSA PKCS#1 v1.5 and HMAC. Each returns 0
 * (or a length) on success and a negative WolfCryptError code on failure.
 */
package com.wolfssl.wolfcrypt;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Fips {

    private static final int AES_BLOCK_SIZE = 16;
    private static final int AES_ENCRYPTION = 0;
    private static final int AES_DECRYPTION = 1;

    private static final int HMAC_SHA1 = 1;
    private static final int HMAC_SHA256 = 2;
    private static final int HMAC_SHA512 = 4;

    private Fips() {
    }

    // Random numbers

    public static int InitRng_fips(Rng rng) {
        if (rng == null) {
            // The codes here come from this stub's WolfCryptError, -1 to -5, so BAD_FUNC_ARG is
            // -2, unlike wolfCrypt, where BAD_FUNC_ARG is -173.
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        rng.random = new SecureRandom();
        return 0;
    }

    public static int RNG_GenerateBlock_fips(Rng rng, byte[] buf, int sz) {
        if (rng == null || rng.random == null || buf == null || sz < 0) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        if (sz > buf.length) {
            return WolfCryptError.BUFFER_E.getCode();
        }
        byte[] block = new byte[sz];
        rng.random.nextBytes(block);
        System.arraycopy(block, 0, buf, 0, sz);
        return 0;
    }

    public static int FreeRng_fips(Rng rng) {
        if (rng == null) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        rng.random = null;
        return 0;
    }

    // AES-CBC

    /**
     * Keys of 16, 24 or 32 bytes; a 16-byte IV; dir 0 sets the handle up for encryption, 1 for
     * decryption.
     */
    public static int AesSetKey_fips(Aes aes, byte[] key, int keyLen, byte[] iv, int dir) {
        if (aes == null || key == null || keyLen > key.length
                || (keyLen != 16 && keyLen != 24 && keyLen != 32)
                || iv == null || iv.length != AES_BLOCK_SIZE
                || (dir != AES_ENCRYPTION && dir != AES_DECRYPTION)) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(dir == AES_ENCRYPTION ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, 0, keyLen, "AES"), new IvParameterSpec(iv));
            aes.cipher = cipher;
            aes.direction = dir;
            return 0;
        } catch (GeneralSecurityException e) {
            return WolfCryptError.CRYPTO_E.getCode();
        }
    }

    public static int AesCbcEncrypt_fips(Aes aes, byte[] out, byte[] in, int sz) {
        return aesCbc(aes, AES_ENCRYPTION, out, in, sz);
    }

    public static int AesCbcDecrypt_fips(Aes aes, byte[] out, byte[] in, int sz) {
        return aesCbc(aes, AES_DECRYPTION, out, in, sz);
    }

    /**
     * sz must be whole blocks. The chain goes on from one call to the next on the same handle.
     */
    private static int aesCbc(Aes aes, int dir, byte[] out, byte[] in, int sz) {
        if (aes == null || aes.cipher == null || aes.direction != dir || out == null || in == null
                || sz < 0 || sz % AES_BLOCK_SIZE != 0 || sz > in.length) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        if (sz > out.length) {
            return WolfCryptError.BUFFER_E.getCode();
        }
        try {
            aes.cipher.update(in, 0, sz, out, 0);
            return 0;
        } catch (GeneralSecurityException e) {
            return WolfCryptError.CRYPTO_E.getCode();
        }
    }

    // RSA, PKCS#1 v1.5 padding

    public static int InitRsaKey_fips(Rsa key, Object heap) {
        if (key == null) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        key.key = null;
        return 0;
    }

    /**
     * Decodes an X.509 SubjectPublicKeyInfo (DER) starting at idx[0]; idx[0] moves past it.
     */
    public static int RsaPublicKeyDecode_fips(byte[] input, long[] idx, Rsa key, int inSz) {
        if (input == null || idx == null || idx.length == 0 || key == null
                || inSz > input.length || idx[0] < 0 || idx[0] >= inSz) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        try {
            byte[] der = readDerObject(input, (int) idx[0], inSz);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(der));
            key.key = (RSAKey) publicKey;
            idx[0] += der.length;
            return 0;
        } catch (IOException | GeneralSecurityException | ClassCastException e) {
            return WolfCryptError.ASN_PARSE_E.getCode();
        }
    }

    /**
     * Decodes a PKCS#1 RSAPrivateKey (DER) starting at idx[0]; idx[0] moves past it.
     */
    public static int RsaPrivateKeyDecode_fips(byte[] input, long[] idx, Rsa key, int inSz) {
        if (input == null || idx == null || idx.length == 0 || key == null
                || inSz > input.length || idx[0] < 0 || idx[0] >= inSz) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        try {
            byte[] der = readDerObject(input, (int) idx[0], inSz);
            RSAPrivateKey pkcs1 = RSAPrivateKey.getInstance(der);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new RSAPrivateCrtKeySpec(pkcs1.getModulus(), pkcs1.getPublicExponent(),
                            pkcs1.getPrivateExponent(), pkcs1.getPrime1(), pkcs1.getPrime2(),
                            pkcs1.getExponent1(), pkcs1.getExponent2(), pkcs1.getCoefficient()));
            key.key = (RSAKey) privateKey;
            idx[0] += der.length;
            return 0;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return WolfCryptError.ASN_PARSE_E.getCode();
        }
    }

    /** The size in bytes of the ciphertext the key gives: its modulus length. */
    public static int RsaEncryptSize_fips(Rsa key) {
        if (key == null || key.key == null) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        return (key.key.getModulus().bitLength() + 7) / 8;
    }

    /** Returns the ciphertext length written to out. */
    public static int RsaPublicEncrypt_fips(byte[] in, int inLen, byte[] out, int outLen,
                                            Rsa key, Rng rng) {
        if (in == null || inLen < 0 || inLen > in.length || out == null || outLen > out.length
                || key == null || !(key.key instanceof PublicKey)
                || rng == null || rng.random == null) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, (PublicKey) key.key, rng.random);
            return copyOut(cipher.doFinal(in, 0, inLen), out, outLen);
        } catch (GeneralSecurityException e) {
            return WolfCryptError.CRYPTO_E.getCode();
        }
    }

    /** Returns the plaintext length written to out. */
    public static int RsaPrivateDecrypt_fips(byte[] in, int inLen, byte[] out, int outLen, Rsa key) {
        if (in == null || inLen < 0 || inLen > in.length || out == null || outLen > out.length
                || key == null || !(key.key instanceof PrivateKey)) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) key.key);
            return copyOut(cipher.doFinal(in, 0, inLen), out, outLen);
        } catch (GeneralSecurityException e) {
            return WolfCryptError.CRYPTO_E.getCode();
        }
    }

    public static int FreeRsaKey_fips(Rsa key) {
        if (key == null) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        key.key = null;
        return 0;
    }

    // HMAC

    /** type: 1 = SHA-1, 2 = SHA-256, 4 = SHA-512. */
    public static int HmacSetKey_fips(Hmac hmac, int type, byte[] key, int keySz) {
        final String algorithm;
        switch (type) {
            case HMAC_SHA1:
                algorithm = "HmacSHA1";
                break;
            case HMAC_SHA256:
                algorithm = "HmacSHA256";
                break;
            case HMAC_SHA512:
                algorithm = "HmacSHA512";
                break;
            default:
                return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        if (hmac == null || key == null || keySz <= 0 || keySz > key.length) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, 0, keySz, algorithm));
            hmac.mac = mac;
            return 0;
        } catch (GeneralSecurityException e) {
            return WolfCryptError.CRYPTO_E.getCode();
        }
    }

    public static int HmacUpdate_fips(Hmac hmac, byte[] data, int len) {
        if (hmac == null || hmac.mac == null || data == null || len < 0 || len > data.length) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        hmac.mac.update(data, 0, len);
        return 0;
    }

    /** Writes the digest to the front of out and starts the handle over with the same key. */
    public static int HmacFinal_fips(Hmac hmac, byte[] out) {
        if (hmac == null || hmac.mac == null || out == null) {
            return WolfCryptError.BAD_FUNC_ARG.getCode();
        }
        if (out.length < hmac.mac.getMacLength()) {
            return WolfCryptError.BUFFER_E.getCode();
        }
        try {
            hmac.mac.doFinal(out, 0);
            return 0;
        } catch (GeneralSecurityException e) {
            return WolfCryptError.CRYPTO_E.getCode();
        }
    }

    /** The bytes of the one DER object that starts at from, read no further than to. */
    private static byte[] readDerObject(byte[] input, int from, int to) throws IOException {
        ByteArrayInputStream bytes = new ByteArrayInputStream(input, from, to - from);
        try (ASN1InputStream in = new ASN1InputStream(bytes, to - from)) {
            if (in.readObject() == null) {
                throw new IOException("no DER object");
            }
        }
        return Arrays.copyOfRange(input, from, to - bytes.available());
    }

    private static int copyOut(byte[] result, byte[] out, int outLen) {
        if (result.length > outLen) {
            return WolfCryptError.BUFFER_E.getCode();
        }
        System.arraycopy(result, 0, out, 0, result.length);
        return result.length;
    }
}
