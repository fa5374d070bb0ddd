/*
 * Stand-in for the native encryption behind SecurityInterface (libknomi): a Robolectric shadow
 * doing the real work through the JDK: the data is encrypted with a fresh AES-256 key in CBC mode
 * (PKCS#5 padding, random IV) and the AES key is wrapped with RSA (PKCS#1 v1.5) under the public
 * key given as a PEM certificate, a PEM public key or Base64 of an X.509 public key.
 */
package com.zenvovo.stubs.face;

import com.belvaza.security.SecurityInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

@Implements(value = SecurityInterface.class, isInAndroidSdk = false)
public class ShadowSecurityInterface {
    private static final int E_FAILED = 1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int EncryptRSA(String data, String key, byte[][] iv, int[] ivLen, byte[][] aesKey, int[] keyLen,
                             byte[][] out, int[] outLen) {
        try {
            PublicKey publicKey = publicKey(key);
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey secret = generator.generateKey();
            byte[] ivBytes = new byte[16];
            new SecureRandom().nextBytes(ivBytes);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(ivBytes));
            out[0] = aes.doFinal(data.getBytes(StandardCharsets.UTF_8));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            aesKey[0] = rsa.doFinal(secret.getEncoded());
            iv[0] = ivBytes;
            outLen[0] = out[0].length;
            keyLen[0] = aesKey[0].length;
            ivLen[0] = ivBytes.length;
            return 0;
        } catch (Exception e) {
            return E_FAILED;
        }
    }

    private static PublicKey publicKey(String key) throws Exception {
        if (key.contains("BEGIN CERTIFICATE")) {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(key.getBytes(StandardCharsets.US_ASCII)))
                    .getPublicKey();
        }
        String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }
}
