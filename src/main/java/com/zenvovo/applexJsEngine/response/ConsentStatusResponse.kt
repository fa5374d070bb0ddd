/*
 * Builds a ConsentData from the "consentStatusSuccess" map of a parsed response. It returns null
 * when that map, or any list or string field it needs, is absent or of the wrong type.
 */
package com.zenvovo.applexJsEngine.response

import com.zenvovo.applexJsEngine.data.ConsentData

open class ConsentStatusResponse(
    var consentData: ConsentData
) : BaseResponse() {
    companion object {
        fun create(responseData: Map<String, Any>): ConsentStatusResponse? {
            val data = responseData["consentStatusSuccess"] as? Map<String, Any> ?: return null
            // A missing key becomes the text "null" through toString, which fromString maps to
            // Unknown instead of failing.
            val actionType = ConsentData.ActionType.fromString(data["actionType"].toString())
            val grantType = ConsentData.GrantType.fromString(data["grantType"].toString())
            // Generic types are erased, so the cast checks only for a List and not its elements.
            val statesList = (data["statesList"] as? List<String>) ?: return null
            val residenceState = (data["residenceState"] as? String) ?: return null
            val documentName = (data["documentName"] as? String) ?: return null
            val documentUrl = (data["documentUrl"] as? String) ?: return null
            // Update time, email and tenant keep their defaults, so the time is when parsing ran.
            return ConsentStatusResponse(
                ConsentData(
                    actionType,
                    grantType,
                    statesList,
                    residenceState,
                    documentName,
                    documentUrl
                )
            )
        }
    }
}
