/*
 * Sends a JSON liveness request through the injected API asynchronously and turns the reply into
 * exactly one callback: either a score plus a captured frame, or a CloudError. HTTP errors,
 * replies without a score and transport failures each map to a different CloudError subtype.
 */
package com.zenvovo.cloud.controller

import com.zenvovo.cloud.api.IFaceLivenessApi
import com.zenvovo.cloud.error.CloudError
import com.zenvovo.cloud.model.LivenessResult
import com.zenvovo.logger.Log
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.UnknownHostException

class FaceLivenessController(private val faceLivenessApi: IFaceLivenessApi) {

    /**
     * uploadData is sent unchanged as the JSON request body. For each request, exactly one of
     * onSuccess or onFailure is called.
     */
    fun checkFaceLiveness(uploadData: String, onSuccess: (livenessScore: Int, capturedFrameBase64: String) -> Unit, onFailure: (CloudError) -> Unit) {
        val body = uploadData.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
        faceLivenessApi.checkFaceLiveness(body).enqueue(object : Callback<LivenessResult> {
            override fun onResponse(call: Call<LivenessResult>, response: Response<LivenessResult>) {
                if (response.isSuccessful) {
                    // The score is null if the body or any level on the path is missing. A null
                    // score sends the reply down the failure branch below, even on HTTP 2xx.
                    val livenessScore = response.body()?.video?.livenessResult?.score
                    // A missing frame becomes an empty string instead of an error, so onSuccess
                    // can receive "" alongside a valid score.
                    val capturedFrameBase64 = response.body()?.video?.autoCaptureResult?.capturedFrameBase64 ?: ""

                    Log.d("IM-8667: response.server_info: ${response.body()?.serverInfo}")
                    Log.d("IM-8667: response.video.server_info: ${response.body()?.video?.serverInfo}")
                    Log.d("IM-8667: response.video.livenessResult: ${response.body()?.video?.livenessResult}")
                    Log.d("IM-8667: response.video.autoCaptureResult.feedback: ${response.body()?.video?.autoCaptureResult?.feedback}")

                    if (livenessScore != null) {
                        onSuccess(livenessScore, capturedFrameBase64)
                    } else {
                        // The first server feedback message, when present, is put into the error
                        // text to say why no score came back. A body with no video section gets
                        // the fixed fallback text instead.
                        val autoCaptureFeedback = response.body()?.video?.autoCaptureResult?.feedback?.firstOrNull() ?: "Something went wrong. Can't parse face liveness checking message"
                        onFailure(CloudError.ResponseStructureError("Structure error in face liveness checking message ($autoCaptureFeedback)"))
                    }
                } else {
                    // Non-2xx replies report only the HTTP status code and reason phrase. The
                    // error body is not read.
                    onFailure(CloudError.RequestError(response.code(), response.message()))
                }
            }

            override fun onFailure(call: Call<LivenessResult>, t: Throwable) {
                // DNS resolution failures are reported as UnknownHostError. Every other throwable,
                // including timeouts, becomes GeneralError carrying its message.
                if (t is UnknownHostException) {
                    onFailure(CloudError.UnknownHostError())
                } else {
                    onFailure(CloudError.GeneralError("Request failed. Can't parse error message. ${t.message}"))
                }
            }
        })
    }
}
