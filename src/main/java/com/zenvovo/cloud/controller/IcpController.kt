/*
 * Exchanges an authorization code and its PKCE code verifier for an ID token. It form-encodes the
 * grant parameters, posts them through the injected API and pulls the ID token out of the JSON
 * reply. Results go to a CloudCallback: the token on success, or a CloudError.
 */
package com.zenvovo.cloud.controller

import android.net.Uri
import com.zenvovo.cloud.api.IIcpApi
import com.zenvovo.cloud.error.CloudError
import com.zenvovo.cloud.model.CloudCallback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IcpController(baseUri: Uri, val api: IIcpApi) {
    /**
     * Appends idp-web and oidc to the base path. For example, a base path of /auth yields
     * /auth/idp-web/oidc.
     */
    val oidcEndpoint: Uri = baseUri.buildUpon()
        .appendPath("idp-web")
        .appendPath("oidc")
        .build()

    fun requestOidcToken(
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String,
        callback: CloudCallback<String>
    ) {
        val params = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to clientId,
            "code" to code,
            "code_verifier" to codeVerifier,
            "redirect_uri" to redirectUri
        ).entries.map { "${Uri.encode(it.key)}=${Uri.encode(it.value)}" }.joinToString("&")
        val requestBody = params.toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull())

        api.getOidcToken(requestBody).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    // string() consumes the whole OkHttp body, so the body cannot be read a second
                    // time after this.
                    val responseBody = response.body()!!.string()
                    try {
                        val json = JSONObject(responseBody)
                        // Checks snake_case id_token first, then camelCase idToken. If neither is
                        // present this throws, and the catch turns that into a
                        // ResponseStructureError, the same as malformed JSON.
                        val idToken = if (json.has("id_token")) json.getString("id_token") else if (json.has("idToken")) json.getString("idToken") else throw IllegalStateException("Token response missing 'id_token' or 'idToken' field")
                        callback.onSuccess(idToken)
                    } catch (e: Exception) {
                        callback.onError(CloudError.ResponseStructureError("Failed to parse token response: ${e.message}"))
                    }
                } else {
                    // A 2xx reply with a null body also lands here and is reported as a
                    // RequestError with its code and message.
                    callback.onError(CloudError.RequestError(response.code(), response.message()))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Every transport failure, including DNS errors, becomes GeneralError with the
                // throwable's message.
                callback.onError(CloudError.GeneralError("Token request failed with error: ${t.message}"))
            }
        })
    }
}
