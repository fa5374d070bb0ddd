package com.zenvovo.cloud.controller

import com.zenvovo.cloud.error.CloudError
import com.zenvovo.cloud.error.FaceBioError
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.HashMap

/**
 * The CTS calls of the cloud module. Each body is a JWT of the request's claims, signed by the
 * delegate with the device key; the IMPR token id is in the path.
 */
class CtsController(
    private val ctsUrl: HttpUrl,
    private val client: OkHttpClient,
    private val delegate: ICtsServiceDelegate
) {

    /**
     * Answers a face-biometric push: accepted with the uploaded image and its operation, or
     * refused with the error's code as the reason.
     */
    fun sendFaceBioPushResponse(
        notificationId: String,
        isAccepted: Boolean,
        hotp: String?,
        uploadId: String,
        operationId: String,
        error: FaceBioError?,
        onSuccess: (() -> Unit)? = null,
        onFailure: ((CloudError) -> Unit)? = null
    ) {
        val responseData = HashMap<String, Any>()
        if (uploadId.isNotEmpty()) responseData["uploadId"] = uploadId
        if (operationId.isNotEmpty()) responseData["bioOperationId"] = operationId
        error?.let { responseData["reason"] = it.code }

        val claims = HashMap<String, Any>()
        claims["pushId"] = notificationId
        claims["accepted"] = isAccepted
        hotp?.let { claims["hotp"] = it }
        claims["responseData"] = responseData

        post("data-push-response", claims) { code, message ->
            if (code in 200..299) {
                onSuccess?.invoke()
            } else {
                Log.w(Workflow.facialBio, "Face biometric push response failed: $code $message")
                onFailure?.invoke(if (code < 0) CloudError.GeneralError(message ?: "") else CloudError.RequestError(code, message ?: ""))
            }
        }
    }

    /**
     * Sends the offline codes of the IMPR token: onResult gets the HTTP code (204 stored, 404
     * unknown token) and message, onError a request that got no answer.
     */
    fun uploadOfflineOtp(
        imprId: String,
        otps: List<String>,
        onResult: (responseCode: Int, errorMessage: String?) -> Unit,
        onError: (CloudError) -> Unit
    ) {
        val claims = HashMap<String, Any>()
        claims["otps"] = ArrayList(otps)
        post("offline-otps", claims, imprId) { code, message ->
            if (code < 0) onError(CloudError.GeneralError(message ?: "")) else onResult(code, message)
        }
    }

    private fun post(
        action: String,
        claims: HashMap<String, Any>,
        tokenId: String? = delegate.getImprToken(),
        callback: (responseCode: Int, message: String?) -> Unit
    ) {
        if (tokenId == null) {
            callback(-1, "No IMPR token")
            return
        }
        val url = ctsUrl.newBuilder().addPathSegment("tokens").addPathSegment(tokenId).addPathSegment(action).build()
        val body = delegate.buildJWT(claims).toRequestBody("application/jwt".toMediaTypeOrNull())
        client.newCall(okhttp3.Request.Builder().url(url).post(body).build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use { callback(it.code, it.message) }
            }

            override fun onFailure(call: Call, e: IOException) {
                callback(-1, e.message)
            }
        })
    }
}
