/*
 * Each failure kind carries a message; RequestError adds the HTTP status, and toString prefixes
 * the subclass name, e.g. "UnknownHostError: Unknown host".
 */
package com.zenvovo.cloud.error

/**
 * Why a call to a cloud service failed.
 */
sealed class CloudError(val message: String) {
    class GeneralError(message: String) : CloudError(message)
    class ResponseStructureError(message: String) : CloudError(message)
    class UnknownHostError : CloudError("Unknown host")
    class RequestError(val code: Int, message: String) : CloudError(message)

    override fun toString(): String = "${javaClass.simpleName}: $message"
}
