/*
 * Adds key zeroizing and AES decryption with a given key and IV to the database crypto contract.
 */
package com.zenvovo.common.interfaces

interface ICryptoOperations : ICryptoDbOperations {
    fun zeroizeKey(key: ByteArray)

    fun aesDecrypt(ciphertext: ByteArray, key: ByteArray, iv: ByteArray): ByteArray
}
