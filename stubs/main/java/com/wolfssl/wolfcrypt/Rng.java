/*
 * Stand-in for wolfCrypt's Rng (com.wolfssl.wolfcrypt, not served by any registry): a random
 * number generator handle, backed by java.security.SecureRandom once Fips.InitRng_fips has run.
 */
package com.wolfssl.wolfcrypt;

import java.security.SecureRandom;

public class Rng {

    SecureRandom random;

    public void releaseNativeStruct() {
        random = null;
    }
}
