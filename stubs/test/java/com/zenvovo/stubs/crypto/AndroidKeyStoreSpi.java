/*
 * Stand-in for the device's "AndroidKeyStore" KeyStore (see AndroidKeyStoreProvider): the key
 * pairs AndroidKeyStoreKeyPairGenerator made, each a PrivateKeyEntry under its alias. Opened with
 * load(null); entries are read without a password, as on the device.
 */
package com.zenvovo.stubs.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

final class AndroidKeyStoreSpi extends KeyStoreSpi {

    private final AndroidKeyStoreProvider.Entries entries;

    AndroidKeyStoreSpi(AndroidKeyStoreProvider.Entries entries) {
        this.entries = entries;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (stream != null) {
            throw new IOException("The Android key store is opened with load(null)");
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        synchronized (entries) {
            return entries.keys.get(alias);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
        return entry == null ? null : entry.getPrivateKey();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
        return entry == null ? null : entry.getCertificateChain();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) engineGetEntry(alias, null);
        return entry == null ? null : entry.getCertificate();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        synchronized (entries) {
            return entries.created.get(alias);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) {
        synchronized (entries) {
            entries.keys.remove(alias);
            entries.created.remove(alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (entries) {
            return Collections.enumeration(new ArrayList<>(entries.keys.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        synchronized (entries) {
            return entries.keys.containsKey(alias);
        }
    }

    @Override
    public int engineSize() {
        synchronized (entries) {
            return entries.keys.size();
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        synchronized (entries) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : entries.keys.entrySet()) {
                if (e.getValue().getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    // Keys enter only through the key pair generator, as on the device for these callers.

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Keys are made with KeyPairGenerator \"AndroidKeyStore\"");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Keys are made with KeyPairGenerator \"AndroidKeyStore\"");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // The device's key store takes trusted certificate entries here, but this stub refuses
        // them, which is why engineIsCertificateEntry returns false for every alias.
        throw new KeyStoreException("Keys are made with KeyPairGenerator \"AndroidKeyStore\"");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The Android key store is not written to a stream");
    }
}
