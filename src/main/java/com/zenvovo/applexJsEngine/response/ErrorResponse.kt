/*
 * Wraps the "error" map of a parsed response in an ErrorResponse, or returns null if that map is
 * absent or ApplexError.create gives null.
 */
package com.zenvovo.applexJsEngine.response

import com.zenvovo.applexJsEngine.ApplexError

class ErrorResponse(
    val error: ApplexError
): BaseResponse() {
    companion object {
        fun create(responseData: Map<String, Any>): ErrorResponse? {
            val data = responseData["error"] as? Map<String, Any> ?: return null
            val error = ApplexError.create(data) ?: return null

            return ErrorResponse(error)
        }
    }
}
