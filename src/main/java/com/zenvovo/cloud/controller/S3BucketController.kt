/*
 * Downloads a script bundle through a Retrofit API and passes its text and ETag to a caller
 * callback. downloadJS sends the request with the caller's If-None-Match value. The Retrofit
 * callback then moves the work onto an IO coroutine scope, and onResponseBackground delivers the
 * result on the main thread.
 */
package com.zenvovo.cloud.controller

import com.zenvovo.cloud.Cloud
import com.zenvovo.cloud.api.IS3Bucket
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class S3BucketController constructor(private val s3BucketApi: IS3Bucket) {

    private val scope = CoroutineScope(Dispatchers.IO)

    companion object {
        fun getBaseUrlForCloud(cloudType: Cloud.Type): URL {
            return when (cloudType) {
                // Staging, QEINT, INT and DEV each get their own folder in one shared bucket; any
                // other type falls to the root of a separate bucket.
                Cloud.Type.STAGING -> URL("https://s3.amazonaws.com/applex.js.bundle.dev.vendor.example.us.east.1/staging/")
                Cloud.Type.QEINT -> URL("https://s3.amazonaws.com/applex.js.bundle.dev.vendor.example.us.east.1/qeint/")
                Cloud.Type.INT -> URL("https://s3.amazonaws.com/applex.js.bundle.dev.vendor.example.us.east.1/int/")
                Cloud.Type.DEV -> URL("https://s3.amazonaws.com/applex.js.bundle.dev.vendor.example.us.east.1/dev/")
                else ->  URL("https://s3.amazonaws.com/applex.js.bundle.prod.vendor.example.us.east.1/")
            }
        }
    }

    fun downloadJS(ifNoneMatch: String, callback: (js: String?, eTag: String?) -> Unit) {
        s3BucketApi.getApplexBundle(ifNoneMatch).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Reading the body is blocking I/O, so it runs in scope on the IO dispatcher.
                scope.launch { onResponseBackground(response, callback) }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e(Workflow.epcs, "Bundle Request failed with error: ${t.message}")
                // On a failure the caller is still called once, with both values null, on Main.
                scope.launch { withContext(Dispatchers.Main) { callback(null, null) } }
            }
        })
    }

    /**
     * A success returns the body and the ETag, a 304 returns only the ETag, and any other code
     * returns both as null.
     */
    private suspend fun onResponseBackground(response: Response<ResponseBody>, callback: (js: String?, eTag: String?) -> Unit) {
        var jsResponse: String? = null
        var eTag: String? = null

        if (response.isSuccessful) {
            Log.i(Workflow.epcs, "Bundle Request successful with code: ${response.code()}")
            // OkHttp matches header names case-insensitively, so this finds a standard ETag
            // header.
            eTag = response.headers().get("eTag")

            // A null body leaves jsResponse null even when the request succeeded.
            jsResponse = response.body()?.string()
        } else if (response.code() != 304) {
            Log.w(Workflow.epcs, "Bundle Request failed with code: ${response.code()}")
        } else {
            // 304: bundle unchanged, only the eTag is passed on
            Log.w(Workflow.epcs, "Bundle Request ended with code: ${response.code()}")
            eTag = response.headers().get("eTag")
        }

        withContext(Dispatchers.Main){ callback(jsResponse, eTag) }
    }
}
