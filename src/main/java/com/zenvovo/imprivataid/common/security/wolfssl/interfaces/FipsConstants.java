/*
 * Holds fixed algorithm names and sizes that callers pass to, or check against, the FIPS crypto
 * wrapper; the class cannot be instantiated.
 */
package com.zenvovo.imprivataid.common.security.wolfssl.interfaces;

/**
 * Collection of constants used for consuming functionality from wolfSSL.
 */
public final class FipsConstants
{
    private FipsConstants() {throw new UnsupportedOperationException();}

    // HMAC
    public static final String HMAC_SHA256_HASH_ALGORITHM = "HmacSHA256";
    public static final String HMAC_SHA512_HASH_ALGORITHM = "HmacSHA512";
    public static final String HMAC_SHA1_HASH_ALGORITHM = "HmacSHA1";
    /**
     * Sizes are bits divided by 8, e.g. 256 / 8 = 32 bytes here and 160 / 8 = 20 for SHA-1 below.
     */
    public static final int HMAC_SHA256_LENGTH_BYTES = 256 / Byte.SIZE;
    public static final int HMAC_SHA512_LENGTH_BYTES = 512 / Byte.SIZE;
    public static final int HMAC_SHA1_LENGTH_BYTES = 160 / Byte.SIZE;

    // AES
    public static final int AES_BLOCK_BYTE_SIZE = 16;

    // RSA
    public static final int RSA_KEY_BIT_SIZE = 2048;
    /**
     * 2048 / 8 = 256 bytes, the byte length of a 2048-bit key.
     */
    public static final int RSA_KEY_BYTE_SIZE = RSA_KEY_BIT_SIZE / Byte.SIZE;
}
