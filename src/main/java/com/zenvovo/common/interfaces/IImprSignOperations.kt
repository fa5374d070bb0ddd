/*
 * Contract for signing a byte array and returning the signature bytes.
 */
package com.zenvovo.common.interfaces

interface IImprSignOperations {
    fun signWithImprKey(data: ByteArray): ByteArray
}
