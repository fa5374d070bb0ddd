package com.zenvovo.applexJsEngine.response

import com.zenvovo.applexJsEngine.Modality
import com.zenvovo.applexJsEngine.data.IcpFaceData

/**
 * The reply to StartSession (and RestartSession): the user's email and tenant, and the modalities
 * to sign in with, as a ModalityResponse.
 */
class StartSessionResponse(
    val email: String,
    val tenantId: String?,
    currModality: Modality.Type,
    otherModalities: List<Modality.Type>,
    icpFaceData: IcpFaceData? = null
) : ModalityResponse(currModality, otherModalities, icpFaceData) {

    companion object {
        /**
         * Returns null when the startSessionSuccess map, its email or its modalities map is
         * missing or of another type.
         */
        fun create(responseData: Map<String, Any>): StartSessionResponse? {
            val data = responseData["startSessionSuccess"] as? Map<String, Any> ?: return null
            val email = data["email"] as? String ?: return null
            val modalities = data["modalities"] as? Map<String, Any> ?: return null
            val modalityResponse = ModalityResponse.create(modalities, data["icpFaceInfo"] as? Map<String, Any>)
            return StartSessionResponse(
                email,
                data["tenantId"] as? String,
                modalityResponse.currModality,
                modalityResponse.otherModalities,
                modalityResponse.icpFaceData
            )
        }
    }
}
