/*
 * Contract for updating one keyed token value, which may be null, and reporting success as a
 * Boolean.
 */
package com.zenvovo.common.interfaces

interface IImsyTokenOperations {
    fun updateIMSYTokenData(key: String, value: Any?): Boolean
}
