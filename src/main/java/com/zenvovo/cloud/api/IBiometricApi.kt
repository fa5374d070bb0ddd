package com.zenvovo.cloud.api

import com.zenvovo.cloud.model.BioOperationStatus
import com.zenvovo.cloud.model.CapturedImage
import com.zenvovo.cloud.model.UploadedImageResult
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface IBiometricApi {
    /**
     * Stores an encrypted face image; the service answers with its id and the id of the
     * biometric operation it starts on it.
     */
    @Multipart
    @POST("images")
    fun uploadImage(@Part("metadata") metadata: CapturedImage, @Part image: MultipartBody.Part): Call<UploadedImageResult>

    @GET("operations/{id}")
    fun getBiometricOperationStatus(@Path("id") bioOperationId: String): Call<BioOperationStatus>
}
