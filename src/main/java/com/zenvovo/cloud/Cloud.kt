package com.zenvovo.cloud

import com.zenvovo.cloud.api.IBiometricApi
import com.zenvovo.cloud.api.IFaceLivenessApi
import com.zenvovo.cloud.api.IS3Bucket
import com.zenvovo.cloud.controller.ConfirmIdAuth
import com.zenvovo.cloud.controller.CtsController
import com.zenvovo.cloud.controller.FaceLivenessController
import com.zenvovo.cloud.controller.FacialBioController
import com.zenvovo.cloud.controller.ICtsServiceDelegate
import com.zenvovo.cloud.controller.S3BucketController
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * The app's cloud services for one environment, all found from the CTS URL: the CTS itself, the
 * face-liveness service (<cts>/liveness/), the biometric storage (<cts>/biometric/), the host of
 * the EPCS sign-in (the CTS host) and the bucket of its JavaScript bundle (the environment's S3
 * bucket; a CTS of no known environment serves it at <cts>/s3/).
 */
class Cloud private constructor(ctsUrl: HttpUrl, delegate: ICtsServiceDelegate) {

    /**
     * The environment, from the CTS host: "<env>api.…" (e.g. devapi.cts.example is DEV),
     * "api.…" is PROD, any other host is CUSTOM.
     */
    enum class Type {
        PROD, STAGING, QEINT, INT, DEV, CUSTOM;

        companion object {
            fun fromCtsHost(host: String): Type {
                val prefix = host.substringBefore('.')
                if (prefix == "api") return PROD
                return entries.firstOrNull { it != PROD && it != CUSTOM && prefix == it.name.lowercase() + "api" } ?: CUSTOM
            }
        }
    }

    class Applex(val hostname: String)

    val type: Type = Type.fromCtsHost(ctsUrl.host)

    private val baseUrl: HttpUrl = ctsUrl.newBuilder().encodedPath(ctsUrl.encodedPath.trimEnd('/') + "/").build()

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    val cts = CtsController(baseUrl, client, delegate)

    val liveness = FaceLivenessController(retrofit(baseUrl.resolve("liveness/")!!).create(IFaceLivenessApi::class.java))

    val biometricStorage = FacialBioController(retrofit(baseUrl.resolve("biometric/")!!).create(IBiometricApi::class.java))

    val s3Bucket = S3BucketController(retrofit(
        if (type == Type.CUSTOM) baseUrl.resolve("s3/")!! else S3BucketController.getBaseUrlForCloud(type).toString().toHttpUrl()
    ).create(IS3Bucket::class.java))

    val applex = Applex(ctsUrl.host)

    val confirmIdAuth = ConfirmIdAuth()

    private fun retrofit(url: HttpUrl): Retrofit = Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    companion object {
        private var activeCloud: Cloud? = null

        /**
         * Points the cloud services at the environment of the CTS URL.
         */
        @JvmStatic
        fun setup(ctsUrl: URL, delegate: ICtsServiceDelegate) {
            activeCloud = Cloud(ctsUrl.toString().toHttpUrl(), delegate)
        }

        /**
         * The environment set up; setup must have run.
         */
        @JvmStatic
        val active: Cloud
            get() = activeCloud ?: throw IllegalStateException("Cloud.setup has not run")

        /**
         * The environment whose services a push names (its liveness host URL); null for a host
         * of no environment set up.
         */
        @JvmStatic
        fun getCloudForServiceUrl(url: String?): Cloud? {
            val cloud = activeCloud ?: return null
            val host = url?.let { runCatching { URL(it) }.getOrNull() } ?: return null
            val port = if (host.port == -1) host.defaultPort else host.port
            return if (host.host.equals(cloud.baseUrl.host, ignoreCase = true) && port == cloud.baseUrl.port) cloud else null
        }
    }
}
