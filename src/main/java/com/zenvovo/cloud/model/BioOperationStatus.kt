package com.zenvovo.cloud.model

import com.google.gson.annotations.SerializedName

/**
 * A biometric operation's state: "Success", "Error" or "Failure" when it has ended, anything else
 * while it runs.
 */
data class BioOperationStatus(
        @SerializedName("status")
        val status: String?,
        @SerializedName("statusDescription")
        val statusDescription: String?,
        @SerializedName("updated")
        val updated: String?
)
