/*
 * Builds a ModalityResponse from the modality map, converting the current and other names with
 * Modality.Type.fromString. Face settings are attached only when a face map is given and it
 * enables them.
 */
package com.zenvovo.applexJsEngine.response

import com.zenvovo.applexJsEngine.Modality
import com.zenvovo.applexJsEngine.data.IcpFaceData

open class ModalityResponse(
    val currModality: Modality.Type,
    val otherModalities: List<Modality.Type>,
    val icpFaceData: IcpFaceData? = null
) : BaseResponse() {
    companion object {
        fun create(modalityInfo: Map<String, Any>, icpFaceInfo: Map<String, Any>?): ModalityResponse {
            // A missing "current" reaches fromString as the text "null".
            val currModality = Modality.Type.fromString(modalityInfo["current"].toString())
            // Hard cast: a missing or non-list "others" throws.
            val otherModalities = (modalityInfo["others"] as List<String>).map{ Modality.Type.fromString(it) }

            var icpFaceData: IcpFaceData? = null
            if (icpFaceInfo != null) {
                // Only a real Boolean true counts; absent, or the string "true", leaves
                // icpFaceData null.
                val icpFaceAvailable = icpFaceInfo["icpFaceAvailable"] as? Boolean ?: false
                if (icpFaceAvailable) {
                    // Missing or mistyped fields fall back to false or the empty string, while
                    // idTokenHint stays null.
                    icpFaceData = IcpFaceData(
                        ssdmEnabled = icpFaceInfo["ssdmEnabled"] as? Boolean ?: false,
                        ssfAvailable = icpFaceInfo["ssfAvailable"] as? Boolean ?: false,
                        icpDomainSuffix = icpFaceInfo["icpDomainSuffix"] as? String ?: "",
                        icpTenantId = icpFaceInfo["icpTenantId"] as? String ?: "",
                        idTokenHint = icpFaceInfo["idTokenHint"] as? String
                    )
                }
            }

            return ModalityResponse(currModality, otherModalities, icpFaceData)
        }
    }
}
