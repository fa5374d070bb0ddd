package com.zenvovo.applexJsEngine.response

/**
 * The confirmation that the consent answer (SubmitConsentStatus) was recorded.
 */
class SubmitConsentStatusResponse : BaseResponse() {

    companion object {
        /**
         * Returns null when the reply carries no submitConsentStatusSuccess map.
         */
        fun create(responseData: Map<String, Any>): SubmitConsentStatusResponse? {
            responseData["submitConsentStatusSuccess"] as? Map<String, Any> ?: return null
            return SubmitConsentStatusResponse()
        }
    }
}
