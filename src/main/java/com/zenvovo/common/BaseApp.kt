package com.zenvovo.common

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The Application base class of the app: the process-wide instance and its context, the main
 * looper's handler, a background executor, and the Android key store opened at start.
 */
open class BaseApp : Application() {

    val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The "AndroidKeyStore", loaded in onCreate; null when it could not be opened.
     */
    var keyStore: KeyStore? = null
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        keyStore = try {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        } catch (e: GeneralSecurityException) {
            Log.x(Workflow.crypto, "We were unable to open the Android Keystore", e)
            null
        } catch (e: IOException) {
            Log.x(Workflow.crypto, "We were unable to open the Android Keystore", e)
            null
        }
    }

    companion object {
        private var instance: BaseApp? = null

        private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()

        /**
         * Null until the application's onCreate has run.
         */
        @JvmStatic
        fun getInstance(): BaseApp? = instance

        @JvmStatic
        fun getAppContext(): Context = instance!!.applicationContext

        @JvmStatic
        fun postBackground(task: Runnable) {
            backgroundExecutor.execute(task)
        }
    }
}
