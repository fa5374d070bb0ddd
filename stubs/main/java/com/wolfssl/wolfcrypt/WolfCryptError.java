/*
 * Stand-in for wolfCrypt's WolfCryptError (com.wolfssl.wolfcrypt, not served by any registry):
 * the error codes that the stand-in Fips returns, written from FipsCryptoApiWolfImpl's calls.
 */
package com.wolfssl.wolfcrypt;

public enum WolfCryptError {
    UNKNOWN_E(-1, "Unknown error"),
    BAD_FUNC_ARG(-2, "Bad function argument"),
    BUFFER_E(-3, "Output buffer too small or input too large"),
    ASN_PARSE_E(-4, "Key could not be decoded"),
    CRYPTO_E(-5, "Cryptographic operation failed");

    private final int code;
    private final String description;

    WolfCryptError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** The error with this code; UNKNOWN_E for a code none has. */
    public static WolfCryptError fromInt(int code) {
        for (WolfCryptError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN_E;
    }
}
