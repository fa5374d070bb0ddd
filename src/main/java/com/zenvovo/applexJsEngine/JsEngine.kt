package com.zenvovo.applexJsEngine

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import com.google.gson.Gson
import java.util.Collections
import java.util.UUID
import kotlin.math.abs
import kotlin.random.Random

/**
 * JS Engine responsible to exposing JS API over a [WebView]
 */
open class JsEngine {

    /**
     * WebView display the JS files, and perform requests to exposed methods
     */
    private lateinit var webView: WebView

    /**
     * Sent messages waiting callbacks
     */
    private val jsMessages: MutableMap<Int, Message> = Collections.synchronizedMap(mutableMapOf<Int, Message>())

    /**
     * The callback called when JS logs a message
     */
    private var jsLogCallback: ((String) -> Unit)? = null

    private class Message(
        var name: String,
        var payload: String?,
        val callback: (Map<String, Any>) -> Unit
    )

    /**
     * Access to the [webView] must be performed on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Whitelist of server domains the JS engine is allowed to access to
     */
    var whitelistedDomains = setOf<String>()

    /**
     * Setups the [webView] required to build native methods over JS
     * @param mainHostname The hostname from which the [webView] engine is loading the js files
     */
    @SuppressLint("SetJavaScriptEnabled")
    open fun start(mainHostname: String, fileContent: String, context: Context, onInitialized: (() -> Unit)?) {
        /**
         * WebView must be created and used on the main thread, so setup is posted and start may be
         * called from any thread. Later posts from sendMessage run after this one.
         */
        handler.post {
            setupWebView(mainHostname, fileContent, context, onInitialized)
        }
    }

    private fun setupWebView(mainHostname: String, fileContent: String, context: Context, onInitialized: (() -> Unit)?) {
        webView = WebView(context)
        // A random path per engine, so the page's only script tag points at this in-memory file
        // and no other name matches it.
        val localJsName = "/${UUID.randomUUID()}.js"
        // The client keeps the current whitelist set, so assigning whitelistedDomains after setup
        // does not affect this WebView.
        val webViewClient = WebViewClient(mainHostname, whitelistedDomains).apply { localJsFiles[localJsName] = fileContent }
        webView.webViewClient = webViewClient

        // Cleared after the first call, so onInitialized runs at most once even if JS signals
        // again.
        var onInitializedLocal: (() -> Unit)? = onInitialized

        // The methods added with this interface are available to JS as the "android" object
        webView.addJavascriptInterface(@Suppress("Unused")
        object {
            @Suppress("Unused")
            @android.webkit.JavascriptInterface
            fun onInitialized() {
                // JavascriptInterface methods run on a WebView background thread, not the main
                // thread.
                onInitializedLocal?.invoke()
                onInitializedLocal = null
            }

            @Suppress("Unused")
            @android.webkit.JavascriptInterface
            fun callback(messageId: Int, message: String) {
                // The message must be a JSON object. Gson turns JSON numbers into Double values in
                // this map.
                val response = Gson().fromJson(message, Map::class.java) as Map<String, Any>
                // Unknown or already answered ids are ignored. The entry is removed only after its
                // callback returns.
                jsMessages[messageId]?.apply {
                    callback(response)
                    jsMessages.remove(messageId)
                }
            }

            @Suppress("Unused")
            @android.webkit.JavascriptInterface
            fun dataForMessage(messageId: Int): String? {
                // JS pulls the payload by id instead of having it embedded in the evaluated
                // script. Returns null for an unknown or answered id.
                return jsMessages[messageId]?.payload
            }

            @Suppress("Unused")
            @android.webkit.JavascriptInterface
            fun log(message: String) {
                // Log messages are dropped until onLog sets a callback.
                jsLogCallback?.invoke(message)
            }
        },"android")

        val html = """<html>
            |<body>
            |<script type="text/javascript" src="$localJsName"> </script>
            |</body>
            |</html>""".trimMargin()

        // The script is served by the client's shouldInterceptRequest from localJsFiles.
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowContentAccess = false
            blockNetworkImage = true
            blockNetworkLoads = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = false
            setGeolocationEnabled(false)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = false
            // only available API >= 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }

        // The page is loaded under the main hostname so the local script is resolved against it
        webView.loadDataWithBaseURL("https://$mainHostname", html, "text/html", "utf-8", null)
    }

    /**
     * Sets a callback to be performed when JS log something
     */
    fun onLog(callback: (String) -> Unit) {
        jsLogCallback = callback
    }

    /**
     * Whether the device has at least one connection to the available
     * transport networks (Wi-Fi, cellular, etc.) with Internet access.
     * @return True if the device has at least one connection to the available
     *  transport networks and have Internet access; false otherwise.
     */
    @SuppressLint("ServiceCast")
    fun checkInternetConnectivity(): Boolean {
        // Uses the WebView's context, so setup must already have run or the lateinit access
        // throws.
        val connectivityManager = webView.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities gives false. The INTERNET capability is what the
        // network claims, not a verified connection.
        connectivityManager.activeNetwork?.let {
            connectivityManager.getNetworkCapabilities(it)?.let { capabilities ->
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        return false
    }

    /**
     * Runs a method passing [params] and a [callback] already bounded to the method
     * @param name The name of the method to call
     * @param params A map containing the parameters for the method
     * @param checkConnection Determine whether the connection status of the device will be checked
     * @param callback A closure callback waiting for the method parameters finishes
     */
    open fun sendMessage(name: String,
                    params: Map<String, Any>,
                    checkConnection: Boolean = true,
                    callback: (Map<String, Any>) -> Unit) {
        if (checkConnection && !checkInternetConnectivity()) {
            // The callback runs synchronously on the caller's thread, and nothing is queued for
            // JS.
            return callback(mapOf("error" to mapOf(
                "code" to "ApplexConnectionError",
                "message" to "Connection error")
            ))
        }

        var messageId = 0
        do {
            // abs(Int.MIN_VALUE) stays Int.MIN_VALUE, so ids are 0..Int.MAX_VALUE, or rarely
            // negative. The loop retries while the id is still pending.
            messageId = abs(Random.nextInt())
        } while (jsMessages.containsKey(messageId))

        // The entry stays pending until JS answers through callback, so dataForMessage can read it
        // any number of times.
        jsMessages[messageId] = Message(name, Gson().toJson(params), callback)

        handler.post {
            // The name is passed as an escaped JS string literal
            webView.evaluateJavascript("document.iid.messageListener($messageId, ${Gson().toJson(name)});",  null)
        }
    }
}
