/*
 * Stand-in for wolfCrypt's Hmac (com.wolfssl.wolfcrypt, not served by any registry): an HMAC
 * handle, backed by a javax.crypto Mac once Fips.HmacSetKey_fips has run.
 */
package com.wolfssl.wolfcrypt;

import javax.crypto.Mac;

public class Hmac {

    Mac mac;

    public void releaseNativeStruct() {
        mac = null;
    }
}
