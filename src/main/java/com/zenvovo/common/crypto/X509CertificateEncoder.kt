/*
 * Wraps an encoded public key sequence in a SubjectPublicKeyInfo and returns the DER encoding of
 * that structure, or null when an IOException occurs.
 */
package com.zenvovo.common.crypto

import java.io.IOException

import org.spongycastle.asn1.ASN1Sequence
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo

class X509CertificateEncoder {

    fun encode(encodedPublicKey: ByteArray): ByteArray? {
        try {
            val publicKeySequence = ASN1Sequence.getInstance(encodedPublicKey)
            // The let skips the wrapping and yields null when getInstance returns null.
            return publicKeySequence?.let { SubjectPublicKeyInfo(it).encoded }
        } catch (e: IOException) {
            return null
        }

    }
}
