/*
 * Stand-in for the device's KeyPairGenerator "RSA" of the "AndroidKeyStore" provider (see
 * AndroidKeyStoreProvider): initialized with a KeyGenParameterSpec, it makes an RSA pair of the
 * spec's size and stores it under the spec's alias, with a self-signed X.509 certificate built from
 * the spec's subject, serial number and validity (signed SHA256withRSA, built with BouncyCastle).
 */
package com.zenvovo.stubs.crypto;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;

final class AndroidKeyStoreKeyPairGenerator extends KeyPairGeneratorSpi {

    private static final int DEFAULT_KEY_SIZE = 2048;

    private final AndroidKeyStoreProvider.Entries entries;
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    AndroidKeyStoreKeyPairGenerator(AndroidKeyStoreProvider.Entries entries) {
        this.entries = entries;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Initialize with a KeyGenParameterSpec");
        }
        this.spec = (KeyGenParameterSpec) params;
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec == null) {
            throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
        }
        try {
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
            rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_KEY_SIZE, random);
            // The pair comes from the JVM's ordinary RSA generator, so its private key is a
            // software key whose encoded bytes can be read. A device key store key is different:
            // its getEncoded gives null.
            KeyPair pair = rsa.generateKeyPair();
            // Only the spec's alias, key size, subject, serial number and validity are used. Its
            // purposes, digests, paddings and user-authentication settings are ignored, so nothing
            // here refuses a use of the key as the device would.
            X509Certificate certificate = selfSignedCertificate(pair);
            synchronized (entries) {
                entries.keys.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(
                        pair.getPrivate(), new Certificate[] {certificate}));
                entries.created.put(spec.getKeystoreAlias(), new Date());
            }
            return new KeyPair(certificate.getPublicKey(), pair.getPrivate());
        } catch (GeneralSecurityException | IOException e) {
            throw new ProviderException("Key pair generation failed", e);
        }
    }

    private X509Certificate selfSignedCertificate(KeyPair pair)
            throws GeneralSecurityException, IOException {
        X500Name subject = X500Name.getInstance(spec.getCertificateSubject().getEncoded());
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(
                PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        tbsGenerator.setSerialNumber(new ASN1Integer(spec.getCertificateSerialNumber()));
        tbsGenerator.setIssuer(subject);
        tbsGenerator.setSubject(subject);
        tbsGenerator.setStartDate(new Time(spec.getCertificateNotBefore()));
        tbsGenerator.setEndDate(new Time(spec.getCertificateNotAfter()));
        tbsGenerator.setSubjectPublicKeyInfo(
                SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbsGenerator.setSignature(signatureAlgorithm);
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs.getEncoded(ASN1Encoding.DER));

        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(signatureAlgorithm);
        certificate.add(new DERBitString(signer.sign()));
        byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }
}
