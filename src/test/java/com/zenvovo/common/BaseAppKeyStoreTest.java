/*
 * Checks that an RSA key pair generated through the AndroidKeyStore provider shows up in BaseApp's
 * KeyStore. It must carry the requested self-signed certificate and be able to wrap and unwrap a
 * 32-byte AES key with PKCS#1 padding.
 */
package com.zenvovo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zenvovo.stubs.crypto.DeviceRobolectricTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

@RunWith(DeviceRobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class BaseAppKeyStoreTest {

    @Test
    public void keyPairMadeWithTheSpecIsFoundInTheAppsKeyStore() throws Exception {
        KeyStore keyStore = BaseApp.getInstance().getKeyStore();
        // The store must exist before the alias lookup below means anything.
        assertNotNull(keyStore);

        X500Principal subject = new X500Principal("CN=IMPRIVATAID, O=ZENVOVO, C=US");
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        // The alias and subject set here are what the checks below look for. The validity of
        // 315,576,000,000 ms is 3,652.5 days, ten years of 365.25 days. PKCS1 padding is the one
        // the cipher round trip uses.
        generator.initialize(new KeyGenParameterSpec.Builder("ZenvovoKey",
                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                .setKeySize(2048)
                .setCertificateSubject(subject)
                .setCertificateSerialNumber(BigInteger.ONE)
                .setCertificateNotBefore(new Date())
                .setCertificateNotAfter(new Date(System.currentTimeMillis() + 315_576_000_000L))
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        generator.generateKeyPair();

        assertTrue(keyStore.containsAlias("ZenvovoKey"));
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("ZenvovoKey", null);
        X509Certificate certificate = (X509Certificate) entry.getCertificate();
        assertEquals(subject, certificate.getSubjectX500Principal());
        // Verifying with its own public key shows the certificate was signed by the generated
        // pair, that is, self-signed.
        certificate.verify(certificate.getPublicKey());

        // the master key wraps the database key as CryptoManager does it
        byte[] aesKey = new byte[32];
        // The certificate's public key encrypts 32 zero bytes, the size of an AES-256 key, and the
        // stored private key must return them unchanged.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        byte[] wrapped = cipher.doFinal(aesKey);
        cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
        assertArrayEquals(aesKey, cipher.doFinal(wrapped));
    }
}
