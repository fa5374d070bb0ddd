package com.zenvovo.applexJsEngine.response

/** Response carrying a Base64-encoded key. */
class InitFaceResponse(val keyBase64: String) : BaseResponse()
