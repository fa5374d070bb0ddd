package com.zenvovo.applexJsEngine

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.SafeBrowsingResponseCompat
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection

/**
 * WebViewClient used to allow the access of this WebView to the specified resources
 * @param localDomain The local domain from which the local JS files in [localJsFiles] are served.
 * @param whitelistedDomains The domains the WebView is allowed to access over HTTPS or WSS;
 * any domain is allowed if it is empty.
 */
internal class WebViewClient(
        private val localDomain: String,
        private val whitelistedDomains: Set<String>
    ): WebViewClientCompat() {

    /**
     * Keys are URL paths with a leading slash, matched against Uri.path.
     */
    var localJsFiles = mutableMapOf<String, String>()

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
        Log.i(Workflow.epcs, "Received error doe request ${request.url}: $error")
        super.onReceivedError(view, request, error)
    }

    /**
     * Lets main frame requests proceed and checks every other request with [handleUrl]
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Main frame requests are not checked against the whitelist.
        if (request.isForMainFrame) {
            Log.i(Workflow.epcs, "Proceed mainFrame request to ${request.url}")
            return null
        }

        return handleUrl(request.url)
    }

    /**
     * The String overload applies handleUrl to every URL, with no main frame exemption.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val uri = Uri.parse(url)
        return handleUrl(uri)
    }

    /**
     * Serves the local JS files of the local domain, lets HTTPS and WSS requests to whitelisted
     * domains proceed and answers every other request, including the local favicon, with 403
     */
    private fun handleUrl(url: Uri): WebResourceResponse? {
        // The host must equal localDomain exactly and the path must be registered. Other local
        // paths fall through to the checks below.
        if (url.host == localDomain && localJsFiles.containsKey(url.path)) {
            Log.i(Workflow.epcs, "Proceed $url")
            val stream = ByteArrayInputStream(localJsFiles[url.path]!!.toByteArray())
            return WebResourceResponse("application/javascript", "utf-8", stream)
        }

        // The favicon is blocked even when the local domain is whitelisted or the whitelist is
        // empty.
        val isLocalFavicon = url.host == localDomain && url.path == "/favicon.ico"
        // Hosts match exactly, so subdomains are not covered. http and ws are always blocked. An
        // empty whitelist admits every https or wss host.
        if (!isLocalFavicon && url.scheme in setOf("https", "wss") && (whitelistedDomains.isEmpty() || whitelistedDomains.contains(url.host))) {
            Log.i(Workflow.epcs, "Proceed $url")
            return null
        }

        Log.w(Workflow.epcs, "Block $url")
        // Status 403 with no body or headers.
        return WebResourceResponse("text/plain", "utf-8", HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", null, null)
    }

    /**
     * Go back to safety if a threat is detected
     */
    override fun onSafeBrowsingHit(view: WebView, request: WebResourceRequest, threatType: Int, callback: SafeBrowsingResponseCompat) {
        Log.w(Workflow.epcs, "Safe browsing hit: ${request.url}")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY)) {
            // true also asks the WebView to report the hit.
            callback.backToSafety(true)
        }
    }
}
