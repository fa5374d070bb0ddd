/*
 * Stand-in for wolfCrypt's Rsa (com.wolfssl.wolfcrypt, not served by any registry): an RSA key
 * handle holding the public or private key that Fips decoded into it.
 */
package com.wolfssl.wolfcrypt;

import java.security.interfaces.RSAKey;

public class Rsa {

    RSAKey key;

    public void releaseNativeStruct() {
        key = null;
    }
}
