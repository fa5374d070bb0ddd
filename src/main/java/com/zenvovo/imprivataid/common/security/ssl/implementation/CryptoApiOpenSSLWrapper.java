/*
 * Declares the native entry points that CryptoApiOpenSSLImpl calls after it has checked its
 * arguments. This class checks nothing itself, so any array it receives is passed straight to
 * native code.
 */
package com.zenvovo.imprivataid.common.security.ssl.implementation;

import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

public class CryptoApiOpenSSLWrapper {
    /**
     * Runs once, when the class initializes and before any native method can be called. A library
     * that cannot be found makes loadLibrary throw UnsatisfiedLinkError, and the class then fails
     * to initialize.
     */
    static
    {
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");

        System.loadLibrary("opensslwrapper");
    }

    public static void log(String msg) {
        Log.i(Workflow.crypto, msg);
    }

    public native void rngGenerateBytes(byte[] iBuf);

    public native byte[] aesEncrypt(byte[] iPlain, byte[] iKey, byte[] iIV);
    public native byte[] aesDecrypt(byte[] iCipher, byte[] iKey, byte[] iIV);
    public native byte[] rsaPublicEncrypt(byte[] iPlain, byte[] iKey); // RSA public key in PEM format
    public native byte[] rsaPrivateDecrypt(byte[] iCipher, byte[] iKey); // RSA private key in PEM format

    public native byte[] hmacGenerate(byte[] iMessage, byte[] iKey, String iAlgorithmFamily);
}
