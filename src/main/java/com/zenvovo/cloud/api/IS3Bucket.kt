package com.zenvovo.cloud.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface IS3Bucket {
    /**
     * The EPCS sign-in bundle; 304 when it still has the ETag given.
     */
    @GET("applex-client.bundle.js")
    fun getApplexBundle(@Header("If-None-Match") ifNoneMatch: String): Call<ResponseBody>
}
