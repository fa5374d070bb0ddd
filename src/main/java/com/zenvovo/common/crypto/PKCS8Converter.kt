/*
 * Unwraps a DER PKCS#8 PrivateKeyInfo into the encoding of the inner private key, which for RSA is
 * PKCS#1.
 */
package com.zenvovo.common.crypto

import java.io.IOException

import org.spongycastle.asn1.pkcs.PrivateKeyInfo

class PKCS8Converter {

    fun toPKCS1(rsaPrivateKey: ByteArray): ByteArray? {
        // This parse sits outside the try, so its errors are not turned into null.
        val pk = PrivateKeyInfo.getInstance(rsaPrivateKey)
        try {
            return pk.parsePrivateKey().toASN1Primitive().encoded
        } catch (e: IOException) {
            return null
        }

    }
}
