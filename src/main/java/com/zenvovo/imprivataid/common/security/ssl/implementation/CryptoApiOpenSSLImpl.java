package com.zenvovo.imprivataid.common.security.ssl.implementation;

import android.util.Base64;
import android.util.Log;

import com.zenvovo.imprivataid.common.security.ssl.interfaces.CryptoApi;
import com.zenvovo.imprivataid.common.security.ssl.interfaces.CryptoApiConstants;

/**
 * This class wraps the OpenSSL implementation of the cryptographic routines.
 * Input is validated here; the actual work is done by the native methods of
 * CryptoApiOpenSSLWrapper.
 */
public class CryptoApiOpenSSLImpl implements CryptoApi {
    private static final String TAG = "CryptoApiOpenSSLImpl";
    /**
     * Built eagerly and shared by every caller. Constructing it creates the wrapper, whose static
     * block loads the native libraries, so the first use of this class triggers that load.
     */
    private static final CryptoApi instance = new CryptoApiOpenSSLImpl();
    private final CryptoApiOpenSSLWrapper wrapper;

    public static CryptoApi getInstance() {
        return instance;
    }

    private CryptoApiOpenSSLImpl() {
        wrapper = new CryptoApiOpenSSLWrapper();
    }

    /**
     * Fill the given byte array with random bytes.
     * @param iBuf byte array to be filled; must not be null or empty
     */
    @Override
    public void rngGenerateBytes(byte[] iBuf) {
        // Invalid input is only logged. The buffer is left untouched and the caller gets no error
        // signal.
        if(iBuf == null || iBuf.length == 0) {
            Log.e(TAG, "rngGenerateBytes: Bytes array must not be null or empty");
            return;
        }
        wrapper.rngGenerateBytes(iBuf);
    }

    /**
     * Symmetric encryption with AES algorithm.
     * @param iPlain plain text
     * @param iKey AES256 key
     * @param iIV AES IV
     * @return byte[] cipher text
     */
    @Override
    public byte[] aesEncrypt(byte[] iPlain, byte[] iKey, byte[] iIV) {
        if(iPlain == null) {
            Log.e(TAG, "aesEncrypt: Plaintext must not be null or empty");
            return null;
        }

        // The key must be exactly 16 * 2 = 32 bytes (AES-256). Any other length returns null
        // rather than throwing, so callers must check the result.
        if(iKey == null ||
                iKey.length != CryptoApiConstants.AES_BLOCK_BYTE_SIZE * 2) {
            Log.e(TAG, "aesEncrypt: Key must not be null and must be 32 bytes");
            return null;
        }

        // The IV must be exactly one AES block, 16 bytes.
        if(iIV == null ||
                iIV.length != CryptoApiConstants.AES_BLOCK_BYTE_SIZE) {
            Log.e(TAG, "aesEncrypt: IV must not be null and must be 16 bytes");
            return null;
        }

        return wrapper.aesEncrypt(iPlain, iKey, iIV);
    }

    /**
     * Symmetric decryption with AES algorithm
     * @param iCipher Encrypted (ciphered) text
     * @param iKey AES256 key
     * @param iIV AES IV
     * @return byte[] plain text
     */
    @Override
    public byte[] aesDecrypt(byte[] iCipher, byte[] iKey, byte[] iIV) {
        // Failures in the checks below return null, the same as in aesEncrypt.
        if(iCipher == null || iCipher.length == 0) {
            Log.e(TAG, "aesDecrypt: Ciphertext must not be null or empty");
            return null;
        }
        if(iKey == null ||
                iKey.length != CryptoApiConstants.AES_BLOCK_BYTE_SIZE * 2) {
            Log.e(TAG, "aesDecrypt: Key must not be null and must be 32 bytes");
            return null;
        }
        if(iIV == null ||
                iIV.length != CryptoApiConstants.AES_BLOCK_BYTE_SIZE) {
            Log.e(TAG, "aesDecrypt: IV must not be null and must be 16 bytes");
            return null;
        }
        return wrapper.aesDecrypt(iCipher, iKey, iIV);
    }

    /**
     * Asymmetric encryption with RSA algorithm and public key.
     * The key is converted to PEM before it is handed to the native code.
     * @param iPlain plain text
     * @param iKey - RSA public key in DER format
     * @return byte[] cipher text
     */
    @Override
    public byte[] rsaPublicEncrypt(byte[] iPlain, byte[] iKey) {
        if(iPlain == null) {
            Log.e(TAG, "rsaPublicEncrypt: Plaintext must not be null or empty");
            return null;
        }
        if(iKey == null || iKey.length == 0) {
            Log.e(TAG, "rsaPublicEncrypt: RSA public key must not be empty");
            return null;
        }
        // The native code expects PEM, so the DER key is wrapped with the "PUBLIC KEY" label
        // first.
        return wrapper.rsaPublicEncrypt(iPlain, rsaAsPem("PUBLIC KEY", iKey));
    }

    /**
     * Asymmetric decryption with RSA algorithm and private key.
     * The key is converted to PEM before it is handed to the native code.
     * @param iCipher cipher text
     * @param iKey - RSA private key in DER format
     * @return byte[] plain text
     */
    @Override
    public byte[] rsaPrivateDecrypt(byte[] iCipher, byte[] iKey) {
        if(iCipher == null || iCipher.length == 0) {
            Log.e(TAG, "rsaPrivateDecrypt: Ciphertext must not be null or empty");
            return null;
        }
        if(iKey == null || iKey.length == 0) {
            Log.e(TAG, "rsaPrivateDecrypt: RSA private key must not be empty");
            return null;
        }
        // Wrapped with the "PRIVATE KEY" label, the label that goes with an unencrypted PKCS#8 DER
        // key.
        return wrapper.rsaPrivateDecrypt(iCipher, rsaAsPem("PRIVATE KEY", iKey));
    }

    /**
     * Generate HMAC value for a message hashing with HMAC algorithm.
     * @param iMessage data to be hashed
     * @param iKey Symmetric key
     * @param iAlgorithmFamily String with algorithm family -- may be one of SHA1, SHA256, and SHA512
     * @return byte[] hashed message
     */
    @Override
    public byte[] hmacGenerate(byte[] iMessage, byte[] iKey, String iAlgorithmFamily) {
        if(iMessage == null) {
            Log.e(TAG, "hmacGenerate: Message must not be null or empty");
            return null;
        }
        if(iKey == null || iKey.length == 0) {
            Log.e(TAG, "hmacGenerate: Key must not be null or empty");
            return null;
        }
        // Only emptiness is checked here. Whether the name is one of SHA1, SHA256 or SHA512 is
        // decided by the native call.
        if(iAlgorithmFamily == null || iAlgorithmFamily.isEmpty()) {
            Log.e(TAG, "hmacGenerate: Algorithm must not be null");
            return null;
        }

        return wrapper.hmacGenerate(iMessage, iKey, iAlgorithmFamily);
    }

    @Override
    public String getProviderName() {
        return CryptoApiFactory.API_PROVIDER_OPENSSL;
    }

    /**
     * Builds a PEM text around a DER key. For example, label "PUBLIC KEY" yields "-----BEGIN
     * PUBLIC KEY-----\n<base64>\n-----END PUBLIC KEY-----" with no trailing newline.
     */
    private byte[] rsaAsPem(String label, byte[] key) {
        StringBuilder sb = new StringBuilder();

        sb.append("-----BEGIN ");
        sb.append(label);
        sb.append("-----\n");

        // NO_WRAP puts the whole Base64 body on a single line, with no breaks every 64 characters.
        sb.append(Base64.encodeToString(key, Base64.NO_WRAP));

        sb.append("\n-----END ");
        sb.append(label);
        sb.append("-----");

        // This uses the platform default charset. The fixed text, the labels passed in here and
        // Base64 are all ASCII.
        return sb.toString().getBytes();
    }
}
