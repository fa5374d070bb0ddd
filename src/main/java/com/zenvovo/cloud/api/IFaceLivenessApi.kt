package com.zenvovo.cloud.api

import com.zenvovo.cloud.model.LivenessResult
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IFaceLivenessApi {
    /**
     * Sends the face SDK's server package (JSON) for a liveness check.
     */
    @POST("check")
    fun checkFaceLiveness(@Body body: RequestBody): Call<LivenessResult>
}
