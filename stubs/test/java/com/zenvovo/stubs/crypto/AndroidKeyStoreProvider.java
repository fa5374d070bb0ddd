/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which the JVM does not have: a
 * KeyStore "AndroidKeyStore" and a KeyPairGenerator "RSA" that takes an
 * android.security.keystore.KeyGenParameterSpec and stores the pair under the spec's alias with a
 * self-signed X.509 certificate. Keys live in memory; DeviceRobolectricTestRunner installs a new,
 * empty one for each test, as each test gets a fresh app.
 */
package com.zenvovo.stubs.crypto;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The store's entries by alias, shared by the key store and the key pair generator. */
    static final class Entries {
        final Map<String, KeyStore.PrivateKeyEntry> keys = new LinkedHashMap<>();
        final Map<String, Date> created = new LinkedHashMap<>();
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        Entries entries = new Entries();
        putService(new Service(this, "KeyStore", NAME, AndroidKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AndroidKeyStoreSpi(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA",
                AndroidKeyStoreKeyPairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AndroidKeyStoreKeyPairGenerator(entries);
            }
        });
    }

    /**
     * Installs a new, empty key store in place of any earlier one. Called inside the Robolectric
     * sandbox, so that the classes it uses (KeyGenParameterSpec) are the sandbox's.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
