/*
 * Declares the operations a FIPS crypto backend must supply: random bytes, AES and RSA encryption
 * and decryption, HMAC generation, and the backend's provider name.
 */
package com.zenvovo.imprivataid.common.security.wolfssl.interfaces;

/** <p>
 *     Wrapper API for wolfSSL functionality
 * </p>
 */
public interface FipsCryptoApi {

    void rngGenerateBytesFips(byte[] out);

    byte[] aesEncryptFips(byte[] key, byte[] iv, byte[] data);

    byte[] aesDecryptFips(byte[] key, byte[] iv, byte[] data);

    byte[] rsaPublicEncryptFips(byte[] key, byte[] data);

    byte[] rsaPrivateDecryptFips(byte[] key, byte[] data);

    byte[] hmacGenerateFips(byte[] key, byte[] data, String hashLength);

    String getProviderName();

}
