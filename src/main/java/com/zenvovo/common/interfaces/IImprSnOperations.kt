package com.zenvovo.common.interfaces

/**
 * Contract for returning a serial number as a string.
 */
interface IImprSnOperations {
    fun getImprSerialNumber(): String
}
