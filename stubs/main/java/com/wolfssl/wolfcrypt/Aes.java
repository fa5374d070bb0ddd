/*
 * Stand-in for wolfCrypt's Aes (com.wolfssl.wolfcrypt, not served by any registry): an AES-CBC
 * handle, backed by a javax.crypto Cipher without padding once Fips.AesSetKey_fips has run (the
 * caller pads with PKCS#7 itself).
 */
package com.wolfssl.wolfcrypt;

import javax.crypto.Cipher;

public class Aes {

    Cipher cipher;

    /** 0 = encryption, 1 = decryption, as given to Fips.AesSetKey_fips. */
    int direction;

    public void releaseNativeStruct() {
        cipher = null;
    }
}
