package com.zenvovo.imprivataid.common.security.ssl.interfaces;

public final class CryptoApiConstants {

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private CryptoApiConstants() {
        // Suppress default constructor for noninstantiability
        throw new UnsupportedOperationException();
    }

    // We'll better declare these constants here and use it everywhere else
    // we need specific type/size related to RSA:
    public static final int RSA_KEY_BIT_SIZE = 2048; // RSA key length in bits
    /**
     * 2048 / 8 = 256 bytes.
     */
    public static final int RSA_KEY_BYTE_SIZE = (CryptoApiConstants.RSA_KEY_BIT_SIZE / 8); // RSA key length in bytes

    // ... and here we constants used by AES:
    public static final int AES_BLOCK_BYTE_SIZE = 16;

    // ... and here we constant used by HMAC:
    public static final int HMAC_SHA1_LENGTH_BYTES = 20;
    /**
     * These are the digest sizes of each hash: SHA-1 gives 20 bytes, SHA-256 gives 32 and SHA-512
     * gives 64.
     */
    public static final int HMAC_SHA256_LENGTH_BYTES = 32;
    public static final int HMAC_SHA512_LENGTH_BYTES = 64;

    /**
     * These strings are the iAlgorithmFamily values that hmacGenerate documents.
     */
    public static final String HMAC_SHA1_HASH_ALGORITHM = "SHA1";
    public static final String HMAC_SHA256_HASH_ALGORITHM = "SHA256";
    public static final String HMAC_SHA512_HASH_ALGORITHM = "SHA512";
}
