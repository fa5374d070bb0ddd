package com.zenvovo.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * The liveness service's answer. Gson fills the fields by reflection, so a missing key leaves a
 * field null.
 */
data class LivenessResult(
        @SerializedName("video")
        val video: Video?,
        @SerializedName("server_info")
        val serverInfo: ServerInfo?
)

data class InnerLivenessResult(
        @SerializedName("score")
        val score: Int?
)

data class AutoCaptureResult(
        /** The best frame, Base64. */
        @SerializedName("captured_frame")
        val capturedFrameBase64: String?,
        @SerializedName("feedback")
        val feedback: List<String>?
)

data class ServerInfo(
        @SerializedName("version")
        val version: String?,
        @SerializedName("time")
        val time: String?
)
