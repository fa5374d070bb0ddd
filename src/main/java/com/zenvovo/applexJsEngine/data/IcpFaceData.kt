package com.zenvovo.applexJsEngine.data

/** Face configuration delivered when icpFaceAvailable=true. */
class IcpFaceData(
    val ssdmEnabled: Boolean,
    val ssfAvailable: Boolean,
    val icpDomainSuffix: String,
    val icpTenantId: String,
    val idTokenHint: String? = null
)
