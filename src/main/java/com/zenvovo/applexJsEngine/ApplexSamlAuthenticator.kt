/*
 * Drives a sign-in and consent flow through a JsEngine. Each public request sends a named message
 * with a small parameter map and turns the engine's reply map into a typed response passed to the
 * caller's next callback. Replies that match no expected response go to handleError, which either
 * hands an ErrorResponse to next or sends an EndSessionResponse to the callback stored by setup.
 * setup must run first, because that callback is lateinit. Every public request calls onRequest
 * before sending, and only the consent-status request is guarded by a timeout on the main-loop
 * handler.
 */
package com.zenvovo.applexJsEngine

import android.content.Context
import android.os.Handler
import com.zenvovo.applexJsEngine.data.IcpFaceData
import com.zenvovo.applexJsEngine.response.BaseResponse
import com.zenvovo.applexJsEngine.response.ConsentStatusResponse
import com.zenvovo.applexJsEngine.response.EndSessionResponse
import com.zenvovo.applexJsEngine.response.ErrorResponse
import com.zenvovo.applexJsEngine.response.InitFaceResponse
import com.zenvovo.applexJsEngine.response.ModalityResponse
import com.zenvovo.applexJsEngine.response.StartSessionResponse
import com.zenvovo.applexJsEngine.response.SubmitConsentStatusResponse
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

/**
 * mainLoopHandler is used only to post and remove the request-timeout runnable. jsEngine can be
 * injected and otherwise defaults to a new JsEngine.
 */
class ApplexSamlAuthenticator(
    private val mainLoopHandler: Handler,
    private val jsEngine: JsEngine = JsEngine()
) {

    /**
     * Cleared when a session starts or restarts, set from each successful start or restart reply,
     * and replaced by modality replies that carry face data.
     */
    private var icpFaceData: IcpFaceData? = null

    /**
     * Runs just before each message is sent, from every public request method.
     */
    var onRequest: (() -> Unit)? = null

    /**
     * code is sent as the errorCode parameter of CancelSession.
     */
    enum class CancelReason(internal val code: String) {
        SessionTimeout("AuthTimeOut"),
        UserCanceled("AuthCancelled")
    }

    /**
     * eventName is sent as the eventName parameter of RestartSession.
     */
    enum class EndSessionEvent(val eventName: String) {
        FaceLivenessCheckFailed("FacialBiometricsLivenessCheckFailed"),
        FaceCaptureFailed("FacialBiometricsCaptureFailed"),
    }

    /**
     * Receives end-of-session results from CancelSession replies and from handleError. If it is
     * read before setup assigns it, Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var authenticationCallback: ((EndSessionResponse) -> Unit)

    /**
     * Milliseconds, so 10000 is ten seconds; only requestConsentStatus passes it on.
     */
    private var requestTimeout: Long = 10000
    /**
     * Holds the last timeout runnable posted. cancelRequestTimeout removes it from the handler but
     * does not clear this field.
     */
    private var requestTimeoutRunnable: Runnable? = null


    fun setup(applexHostname: String,
              bundleContent: String,
              context: Context,
              authenticationCallback: ((EndSessionResponse) -> Unit),
              completion: () -> Unit) {
        this.authenticationCallback = authenticationCallback

        // Allow the application to handle JS logs from the Applex component.
        jsEngine.onLog { message ->
            Log.i(Workflow.epcs, "js: $message")
        }

        // completion runs only from the engine's start callback, after the engine reports it is
        // initialised.
        jsEngine.start(applexHostname, bundleContent, context) {
            Log.i(Workflow.epcs, "JsEngine initialized")
            completion()
        }
    }

    fun startSession(applexHostname: String, samlRequest: String, next: (BaseResponse) -> Unit) {

        // Cleared before sending, so a start that fails keeps no face data from an earlier
        // session.
        icpFaceData = null

        val params = mapOf<String, String>(
            "samlToken" to samlRequest,
            "hostName" to applexHostname
        )

        onRequest?.invoke()
        jsEngine.sendMessage("StartSession", params) { paramsMap ->
            parseStartSessionResponse(paramsMap, next)
        }
    }

    fun authWithModality(modality: Modality, next: (BaseResponse) -> Unit) {

        val params = mapOf(
            "modality" to modality.type.requestModalityName,
            "value" to modality.value
        )

        onRequest?.invoke()
        jsEngine.sendMessage("AuthWithModality", params) { paramsMap ->
            val payload = paramsMap["modalitySuccess"] as? Map<String, Any>

            if (payload != null) {
                val modalities = payload["modalities"] as Map<String, Any>
                val icpFaceInfo = payload["icpFaceInfo"] as? Map<String, Any>
                val response = ModalityResponse.create(modalities, icpFaceInfo)
                // Face data is replaced only when this reply carries some; otherwise the value
                // from the session start stays.
                response.icpFaceData?.let {
                    icpFaceData = it
                }
                next(response)
            } else {
                handleError(paramsMap, next)
            }
        }
    }

    fun initFaceModality(imprSN: String, next: (BaseResponse) -> Unit) {

        val params = mapOf(
            "iidSerialNumber" to imprSN
        )

        onRequest?.invoke()
        jsEngine.sendMessage("InitFaceModality", params) { paramsMap ->
            val payload = paramsMap["initFaceSuccess"] as? Map<String, Any>
            val encryptionKey = payload?.get("encryptionKeyBase64") as? String

            // Both parts are required. A success payload without encryptionKeyBase64 is still
            // treated as an error reply.
            if (payload != null && encryptionKey != null) {
                next(InitFaceResponse(encryptionKey))
            } else {
                handleError(paramsMap, next)
            }
        }
    }

    fun restartAuthentication(endSessionEvent: EndSessionEvent?, next: (BaseResponse) -> Unit) {

        icpFaceData = null

        // Stays empty when no event is given, so RestartSession is then sent with no parameters.
        val params = mutableMapOf<String, String>()
        endSessionEvent?.let {
            params["eventName"] = it.eventName
        }

        onRequest?.invoke()
        jsEngine.sendMessage("RestartSession", params) { paramsMap ->
            parseStartSessionResponse(paramsMap, next)
        }
    }

    fun cancelAuthentication(reason: CancelReason) {
        val params = mapOf(
            "errorCode" to reason.code
        )
        onRequest?.invoke()

        // Sent with checkConnection set to false. The reply goes to the setup callback rather than
        // to a next callback.
        jsEngine.sendMessage("CancelSession", params, checkConnection = false) { paramsMap ->
            val response = EndSessionResponse.create(paramsMap)
            authenticationCallback(response!!)
        }
    }

    /**
     * Shared by startSession and restartAuthentication, so both set icpFaceData the same way on
     * success.
     */
    private fun parseStartSessionResponse(paramsMap: Map<String, Any>,
                                          next: (BaseResponse) -> Unit) {
        val response = StartSessionResponse.create(paramsMap)
        if (response != null) {
            icpFaceData = response.icpFaceData
            next(response)
        } else {
            handleError(paramsMap, next)
        }
    }

    /**
     * ErrorResponse is tried first and goes to the caller. Only if that fails is an
     * EndSessionResponse tried, and it goes to the setup callback. A reply that parses as neither
     * reaches no callback at all.
     */
    private fun handleError(paramsMap: Map<String, Any>, next: (BaseResponse) -> Unit)
    {
        val errorResponse = ErrorResponse.create(paramsMap)
        if (errorResponse != null) {
            next(errorResponse)
        } else {
            val endSessionResponse = EndSessionResponse.create(paramsMap)
            if (endSessionResponse != null) {
                authenticationCallback(endSessionResponse)
            }
        }
    }
    /**
     * Because the field is not cleared, calling this again re-removes a runnable that is already
     * gone, which does nothing.
     */
    private fun cancelRequestTimeout() {
        val runnable = requestTimeoutRunnable
        if (runnable != null) {
            Log.i(Workflow.consent, "Monitoring of Request timeout was cancelled")
            mainLoopHandler.removeCallbacks(runnable)
        }
    }

    private fun requestTimeoutCallback(next: (BaseResponse) -> Unit) {
        Log.i(Workflow.consent, "Request timeout happened")

        // Built with the same error, code and message layout as an engine reply, so a timeout goes
        // through handleError exactly like a reported error.
        val fakeParams = mapOf(
            "error" to mapOf(
                "code" to "ApplexTimeoutError",
                "message" to "Timeout receiving response",
            )
        )
        Log.i(Workflow.consent, "Reporting timeout error")
        handleError(fakeParams, next)
    }

    /**
     * Example: request A posts timeout TA, then request B cancels TA and posts TB. When A's reply
     * arrives the field holds TB, so B's timeout is left running.
     */
    private fun sendMessageWithTimeout(messageName: String, params: Map<String, Any>, requestTimeout: Long, next: (BaseResponse) -> Unit,
                                       checkConnection: Boolean = true, sendMessageCallback: (Map<String, Any>) -> Unit) {
        val timeoutCallback = Runnable {
            Log.i(Workflow.consent, "Request timeout happened")
            requestTimeoutCallback(next)
        }
        // Only one timeout is pending at a time, because starting a new one removes the previous
        // one first.
        cancelRequestTimeout()
        requestTimeoutRunnable = timeoutCallback

        Log.i(Workflow.consent, "About to start monitoring Request timeout")
        // The same Runnable instance is posted and later removed.
        mainLoopHandler.postDelayed(timeoutCallback, requestTimeout)

        // The reply cancels its timeout, if that is still the pending one, before the map is
        // handed on. If the timeout has already fired, next has received the timeout error and
        // this later reply still runs sendMessageCallback.
        jsEngine.sendMessage(messageName, params, checkConnection) { paramsMap ->
            if (requestTimeoutRunnable === timeoutCallback) {
                // This removes only this request's own runnable, never a newer request's.
                cancelRequestTimeout()
            }
            sendMessageCallback(paramsMap)
        }
    }

    /**
     * The only public request here that is guarded by a timeout. If no reply comes within
     * requestTimeout, next receives the timeout error.
     */
    fun requestConsentStatus(next: (BaseResponse) -> Unit) {
        val params = emptyMap<String, Any>()
        onRequest?.invoke()
        sendMessageWithTimeout("RequestConsentStatus", params, requestTimeout, next) { paramsMap ->
            parseRequestConsentStatusResponse(paramsMap, next)
        }
    }

    private fun parseRequestConsentStatusResponse(paramsMap: Map<String, Any>, next: (BaseResponse) -> Unit) {
        // A reply that does not parse as a ConsentStatusResponse is logged in full and then sent
        // on to handleError.
        val response = ConsentStatusResponse.create(paramsMap)
        if (response != null) {
            Log.i(Workflow.consent, "Received response about consent status")
            next(response)
        } else {
            Log.i(Workflow.consent, "Wrong consent status response: $paramsMap")
            handleError(paramsMap, next)
        }
    }

    fun submitConsentStatus(grantType: String, residenceState: String, documentName: String, next: (BaseResponse) -> Unit) {
        val params = mapOf(
            "grantType" to grantType,
            "residenceState" to residenceState,
            "documentName" to documentName
        )
        onRequest?.invoke()
        // Unlike the consent-status request, this one posts no timeout, so a missing reply reaches
        // no callback.
        jsEngine.sendMessage("SubmitConsentStatus", params) { paramsMap ->
            parseSubmitConsentStatusResponse(paramsMap, next)
        }
    }

    private fun parseSubmitConsentStatusResponse(paramsMap: Map<String, Any>, next: (BaseResponse) -> Unit) {
        // A failed parse is handled the same way as for the status request: the raw map is logged
        // and then passed to handleError.
        val response = SubmitConsentStatusResponse.create(paramsMap)
        if (response != null) {
            Log.i(Workflow.consent, "Received response about consent submission status")
            next(response)
        } else {
            Log.i(Workflow.consent, "Wrong consent submission response: $paramsMap ")
            handleError(paramsMap, next)
        }
    }
}
