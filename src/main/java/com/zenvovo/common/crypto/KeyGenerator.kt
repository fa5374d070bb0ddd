/*
 * Derives a key from a password with PBKDF2 (PKCS #5 scheme 2) and returns it Base64-encoded. The
 * constructor fixes the key size, the algorithm label and the digest, and each
 * generateWithPassword call supplies the password, salt and iteration count.
 */
package com.zenvovo.common.crypto

import android.util.Base64

import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

import java.io.UnsupportedEncodingException

import javax.crypto.spec.SecretKeySpec

import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.spongycastle.crypto.params.KeyParameter

class KeyGenerator(private val keySize: Int,
                   private val keyAlgorithm: KeyAlgorithm,
                   private val keyDigest: KeyDigest) {

    // generate a derived key from a password
    fun generateWithPassword(password: String, salt: String, rounds: Int): String? {
        try {
            // Password and salt are both turned into UTF-8 bytes, so the same inputs give the same
            // key on every call.
            val pwd = password.toByteArray(charset("UTF-8"))
            val bytesSalt = salt.toByteArray(charset("UTF-8"))

            // A new generator is built on each call, so calls share no derivation state.
            val generator = PKCS5S2ParametersGenerator(keyDigest.digest)
            generator.init(pwd, bytesSalt, rounds)
            // The size passed to generateDerivedParameters is in bits, so a keySize of 256 gives
            // 32 key bytes.
            val params = generator.generateDerivedParameters(keySize)
            val keyBytes = (params as KeyParameter).key

            // SecretKeySpec only tags the raw bytes with the algorithm name, and its encoded form
            // holds the same bytes.
            val key = SecretKeySpec(keyBytes, keyAlgorithm.value)

            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            return Base64.encodeToString(key.encoded, Base64.NO_WRAP)
        } catch (ex: UnsupportedEncodingException) {
            Log.x(Workflow.crypto, "Unsupported encoding", ex)
        }
        // Reached only after the encoding failure has been logged, so callers must handle null.
        return null
    }

}
