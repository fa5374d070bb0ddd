/*
 * Contract for encrypting data with a caller-supplied AES key byte array.
 */
package com.zenvovo.common.interfaces

interface IImprCryptoOperations {
    fun encryptWithImprEncryptedKey(data: ByteArray, aesKey: ByteArray): ByteArray
}
