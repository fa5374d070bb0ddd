package com.zenvovo.imprivataid.common.security.ssl.interfaces;

/**
 * Public API interface of the security API.
 * The implementation is chosen by the CryptoApiFactory.
 */
public interface CryptoApi {
    /**
     * rngGenerateBytes - fills the given buffer with random bytes.
     *
     * @param  iBuf  the input buffer to be filled with random bytes
     */
    public void rngGenerateBytes(byte[] iBuf);

    /**
     * This function performs encryption with a selected AES key of 256 bits
     * and a given IV.
     *
     * @param  iPlain - buffer containing data to encrypt
     * @param  iKey - AES256 key as byte array
     * @param  iIV - AES IV as byte array of length=16 bytes
     * @return - byte array containing ciphertext of the iPlain bytes
     */
    public byte[] aesEncrypt(byte[] iPlain, byte[] iKey, byte[] iIV);

    /**
     * This function performs decryption using a selected AES key and a given IV.
     *
     * @param  iCipher - byte array of encrypted data.
     * @param  iKey - AES256 key as byte array
     * @param  iIV - AES IV as byte array of length=16 bytes
     * @return - byte array containing decrypted bytes
     */
    public byte[] aesDecrypt(byte[] iCipher, byte[] iKey, byte[] iIV);

    /**
     * This function performs RSA encryption with a public key.
     *
     * @param  iPlain - byte array of data to be encrypted.
     * @param  iKey - RSA public key as byte array
     * @return - byte array of encrypted bytes
     */
    public byte[] rsaPublicEncrypt(byte[] iPlain, byte[] iKey);

    /**
     * This function performs RSA decryption with a private key.
     *
     * @param  iCipher - byte array of encrypted data.
     * @param  iKey - RSA private key as byte array
     * @return - byte array with decrypted data
     */
    public byte[] rsaPrivateDecrypt(byte[] iCipher, byte[] iKey);

    /**
     * This function computes an HMAC of the given message.
     *
     * @param  iMessage - input buffer
     * @param  iKey - the HMAC key
     * @param  iAlgorithmFamily - the family of the algorithm to be used (Valid values: SHA1, SHA256, and SHA512).
     * @return - HMAC digest of input
     */
    public byte[] hmacGenerate(byte[] iMessage, byte[] iKey, String iAlgorithmFamily);

    /**
     * getProviderName - gets the provider's name
     */
    public String getProviderName();
}
