/*
 * Gson maps a video JSON payload onto this model, renaming three snake_case keys onto camelCase
 * properties for the auto-capture, liveness and server info results.
 */
package com.zenvovo.cloud.model

import com.google.gson.annotations.SerializedName

data class Video(
        @SerializedName("autocapture_result")
        val autoCaptureResult: AutoCaptureResult,
        @SerializedName("liveness_result")
        val livenessResult: InnerLivenessResult,
        @SerializedName("server_info")
        val serverInfo: ServerInfo
)
