/*
 * Reads the token and error info from "endSessionSuccess" and the redirect URL, audience and
 * request id from its nested "requestInfo" map.
 */
package com.zenvovo.applexJsEngine.response

import com.zenvovo.applexJsEngine.ApplexError

data class EndSessionResponse(
    val responseUrl: String,
    val samlAssertion: String,
    val audience: String,
    val transactionId: String,
    val error: ApplexError?
): BaseResponse() {
    companion object {
        fun create(responseData: Map<String, Any>): EndSessionResponse? {
            val data = responseData["endSessionSuccess"] as? Map<String, Any> ?: return null

            // Only a missing outer map returns null; these hard casts throw if requestInfo or any
            // of the four strings is absent or of another type.
            val requestInfo = data["requestInfo"] as Map<String, Any>
            val responseUrl = requestInfo["redirectUrl"] as String
            val samlAssertion = data["samlToken"] as String
            val audience = requestInfo["audience"] as String
            val transactionId = requestInfo["requestId"] as String
            // A safe cast, so an absent errorInfo reaches ApplexError.create as null.
            val errorInfo = ApplexError.create(data["errorInfo"] as? Map<String, Any>)

            return EndSessionResponse(
                responseUrl,
                samlAssertion,
                audience,
                transactionId,
                errorInfo
            )
        }
    }
}
