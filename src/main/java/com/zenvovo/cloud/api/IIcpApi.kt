package com.zenvovo.cloud.api

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IIcpApi {
    /**
     * The OIDC token endpoint: exchanges an authorization code (form body) for an id token.
     */
    @POST("idp-web/oidc/token")
    fun getOidcToken(@Body body: RequestBody): Call<ResponseBody>
}
