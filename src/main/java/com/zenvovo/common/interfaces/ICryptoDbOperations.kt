/*
 * Contract for encrypting and decrypting bytes kept in a database.
 */
package com.zenvovo.common.interfaces

interface ICryptoDbOperations {
    fun encryptDBData(plainText: ByteArray): ByteArray

    fun decryptDBData(cipherText: ByteArray): ByteArray
}
