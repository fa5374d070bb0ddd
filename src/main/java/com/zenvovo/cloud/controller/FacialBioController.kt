/*
 * Wraps two biometric endpoints: uploading image bytes as a multipart form part, and querying a
 * bio operation's status by id. The upload returns an id and a bioOperationId, and
 * getBioOperationStatus takes a bioOperationId. Both calls are asynchronous and report through
 * caller-supplied lambdas. The status query retries once after an HTTP error or a transport
 * failure before it reports an error.
 */
package com.zenvovo.cloud.controller

import com.zenvovo.cloud.api.IBiometricApi
import com.zenvovo.cloud.error.CloudError
import com.zenvovo.cloud.model.BioOperationStatus
import com.zenvovo.cloud.model.CapturedImage
import com.zenvovo.cloud.model.UploadedImageResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.UnknownHostException

class FacialBioController(private val biometricApi: IBiometricApi) {

    /**
     * uuid and a fixed value of 1 go into CapturedImage alongside the bytes. Missing id fields in
     * a successful reply reach onSuccess as empty strings, not as an error.
     */
    fun uploadImage(uploadData: ByteArray, uuid: String, onSuccess: (id: String, bioOperationId: String) -> Unit, onFailure: (CloudError) -> Unit) {

        val file = uploadData.toRequestBody("application/octet-stream".toMediaTypeOrNull())
        // The form field name and the file name are both "encryptedImage". The bytes are sent as
        // they are, with a generic binary content type.
        val body = MultipartBody.Part.createFormData("encryptedImage", "encryptedImage", file)

        biometricApi.uploadImage(CapturedImage(uuid, 1), body).enqueue(object : Callback<UploadedImageResult> {
            override fun onResponse(call: Call<UploadedImageResult>, response: Response<UploadedImageResult>) {
                if (response.isSuccessful) {
                    val resultId = response.body()?.id ?: ""
                    val resultBioOperationId = response.body()?.bioOperationId ?: ""
                    onSuccess(resultId, resultBioOperationId)
                } else {
                    onFailure(CloudError.RequestError(response.code(), response.message()))
                }
            }

            override fun onFailure(call: Call<UploadedImageResult>, t: Throwable) {
                if (t is UnknownHostException) {
                    onFailure(CloudError.UnknownHostError())
                } else {
                    // Here the throwable's message is not included, so only the fixed text reaches
                    // the caller.
                    onFailure(CloudError.GeneralError("Uploading captured face image request failed."))
                }
            }
        })
    }

    /**
     * Retrieves the status of a biometric operation.
     * If the first request fails or returns an unsuccessful response, it is retried once.
     */
    fun getBioOperationStatus(bioOperationId: String, onSuccess: (status: String, statusDescription: String, updated: String) -> Unit, onFailure: ((CloudError) -> Unit)? = null) {
        // The callback object captures this flag, and the original call and its clone share it.
        // That limits the method to one retry: the clone reuses this same callback, sees false and
        // reports instead of retrying again.
        var isFirstAttempt = true
        biometricApi.getBiometricOperationStatus(bioOperationId).enqueue(object : Callback<BioOperationStatus> {
            override fun onResponse(call: Call<BioOperationStatus>, response: Response<BioOperationStatus>) {
                if (response.isSuccessful) {
                    // A 2xx reply with no body is not retried and goes straight to the structure
                    // error. Because onFailure is optional, nothing is reported when it was not
                    // given.
                    if (response.body() != null) {
                        val status = response.body()?.status ?: ""
                        val statusDescription = response.body()?.statusDescription ?: ""
                        val updated = response.body()?.updated ?: ""
                        onSuccess.invoke(status, statusDescription, updated)
                    } else {
                        onFailure?.invoke(CloudError.ResponseStructureError("No data received"))
                    }
                } else {
                    if (isFirstAttempt) {
                        isFirstAttempt = false
                        // A Retrofit Call can be enqueued only once, so the retry needs a fresh
                        // clone of the same request.
                        val retryCall = call.clone()
                        retryCall.enqueue(this)
                    } else {
                        // The second HTTP error is the one reported. For example, a 500 followed
                        // by a 503 reports 503.
                        onFailure?.invoke(CloudError.RequestError(response.code(), response.message()))
                    }
                }
            }

            override fun onFailure(call: Call<BioOperationStatus>, t: Throwable) {
                if (isFirstAttempt) {
                    isFirstAttempt = false
                    val retryCall = call.clone()
                    retryCall.enqueue(this)
                } else {
                    // After the second transport failure the throwable is not included. Unlike
                    // uploadImage, UnknownHostException gets no separate error type here.
                    onFailure?.invoke(CloudError.GeneralError("Error on requesting face bio operation status"))
                }
            }
        })
    }
}
