package com.zenvovo.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * The metadata part of an image upload: the capture's invocation id and how many images it sends.
 */
data class CapturedImage(
        @SerializedName("invocationId")
        val invocationId: String,
        @SerializedName("imageCount")
        val imageCount: Int
)
