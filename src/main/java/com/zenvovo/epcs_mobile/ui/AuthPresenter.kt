/*
 * Runs one EPCS SAML sign-in for EpcsActivity on top of ApplexSamlAuthenticator. setup loads the
 * bundle and starts the session. From then on, each authenticator response is handled on the UI
 * thread: it updates the modality state and asks the activity's fragments to show the next factor.
 * When face is used alongside a second factor, handleConsentFlow runs first; it may request, show
 * and submit consent before the face view appears. Consent data lives in the companion object, so
 * every presenter instance shares it. The end-session callback hands the result back to the EMR
 * app and calls cleanup, which clears the main-loop handler and drops the authenticator so later
 * calls do nothing.
 */
package com.zenvovo.epcs_mobile.ui

import com.zenvovo.applexJsEngine.ApplexError
import com.zenvovo.applexJsEngine.ApplexSamlAuthenticator
import com.zenvovo.applexJsEngine.ApplexSamlAuthenticator.EndSessionEvent
import com.zenvovo.applexJsEngine.Modality
import com.zenvovo.applexJsEngine.data.ConsentData
import com.zenvovo.applexJsEngine.data.ConsentData.ConsentStatusError
import com.zenvovo.applexJsEngine.data.ConsentData.GrantType
import com.zenvovo.applexJsEngine.data.IcpFaceData
import com.zenvovo.applexJsEngine.response.BaseResponse
import com.zenvovo.applexJsEngine.response.ConsentStatusResponse
import com.zenvovo.applexJsEngine.response.EndSessionResponse
import com.zenvovo.applexJsEngine.response.ErrorResponse
import com.zenvovo.applexJsEngine.response.InitFaceResponse
import com.zenvovo.applexJsEngine.response.ModalityResponse
import com.zenvovo.applexJsEngine.response.StartSessionResponse
import com.zenvovo.applexJsEngine.response.SubmitConsentStatusResponse
import com.zenvovo.cloud.error.FaceBioError
import com.zenvovo.epcs_mobile.R
import com.zenvovo.epcs_mobile.controller.EpcsBundleController
import com.zenvovo.epcs_mobile.ui.EpcsActivity.UI_INFO
import com.zenvovo.epcs_mobile.ui.EpcsFragmentsNavigator.EpcsFragmentType
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

/**
 * The authenticator is a nullable var so that cleanup can release it. After that, every call made
 * through it with ?. is skipped.
 */
internal class AuthPresenter(
    private val activity: EpcsActivity,
    private val samlRequest: String,
    private var applexSamlAuthenticator: ApplexSamlAuthenticator? = ApplexSamlAuthenticator(activity.mainLoopHandler),
) {
    /**
     * Set from the StartSessionResponse. Reading it earlier, for example through
     * updateConsentData, throws because it is lateinit.
     */
    internal lateinit var email: String
    private var tenantId: String? = null
    /**
     * Stays at NONE until a consent status request fails. Once it holds an error,
     * handleConsentFlow stops requesting consent status for this presenter.
     */
    var consentStatusError: ConsentStatusError = ConsentStatusError.NONE
        set(consentStatusErrorType) {
            field = consentStatusErrorType
            Log.i(Workflow.consent, "Consent status error changed as ${consentStatusErrorType.requestConsentStatusErrorName}")
        }
    /**
     * Holds the residence state the user picked. submitConsent reads only its first entry, so it
     * must not be empty when consent is submitted.
     */
    var newResidenceState: List<String> = listOf()
        set(newResidenceInfo) {
            Log.i(Workflow.consent, "Set newResidenceState $newResidenceInfo")
            field = newResidenceInfo
        }
    var newGrantType: GrantType = GrantType.NotSet
        set(newGrantTypeInfo) {
            Log.i(Workflow.consent, "Set newGrantType $newGrantTypeInfo")
            field = newGrantTypeInfo
        }
    /**
     * Reads the shared companion value, so a consent record stored by an earlier presenter is
     * visible here.
     */
    val consentData: ConsentData?
        get() = Companion.consentData

    /**
     * Ordered with the modality the server currently requests first, followed by the alternatives.
     */
    internal var allModalities: List<Modality.Type> = listOf()
    var icpFaceData: IcpFaceData? = null
        private set
    /**
     * currentModality is the factor now on screen. authenticatedModality is the factor already
     * passed, and null means the user is still on the first factor.
     */
    internal var currentModality: Modality.Type? = null
    internal var authenticatedModality: Modality.Type? = null
    /**
     * 6 * 60 * 1000 = 360,000 ms, which is six minutes without a request before the session is
     * cancelled.
     */
    var sessionTimeout: Long = 6 * 60 * 1000L
    private val timeoutHandler = Runnable {
        Log.i(Workflow.epcs, "Session timeout")
        applexSamlAuthenticator?.cancelAuthentication(ApplexSamlAuthenticator.CancelReason.SessionTimeout)
    }

    fun isConsentStatusError(): Boolean = this.consentStatusError != ConsentStatusError.NONE
    /**
     * Keeps the text after the first " - ". For example, "CA - California" gives "California", "A
     * - B - C" gives "B", and text without the separator is returned unchanged.
     */
    fun getStateNameWithoutCode(rState: String): String {
        return if (rState.contains(" - ")) {
            rState.split(" - ")[1]
        } else {
            rState
        }
    }

    /**
     * Returns false when there is no consent data. Otherwise reconsent is needed if the action
     * type asks for an update or a check, or if the stored email or tenant differs from this
     * session's. A null tenant compares equal to an empty one.
     */
    fun isReconsentNeeded(): Boolean {
        var reconsentNeeded = false
        consentData?.run {
            reconsentNeeded = actionType == ConsentData.ActionType.UpdateNeeded
                    || actionType == ConsentData.ActionType.CheckNeeded
                    || this.email != this@AuthPresenter.email
                    || (this.tenantId ?: "") != (this@AuthPresenter.tenantId ?: "")
        }
        Log.i(Workflow.consent, "Check if Reconsent needed = $reconsentNeeded")
        return reconsentNeeded
    }

    /**
     * Replaces the shared record, then stamps it with this session's email and tenant so that
     * isReconsentNeeded does not immediately flag a mismatch.
     */
    fun updateConsentData(consentData: ConsentData) {
        Log.i(Workflow.consent, "Update Consent Data")
        Companion.consentData = consentData
        setConsentDataEmail(email)
        setConsentDataTenantId(tenantId)
    }

    fun setConsentUpdateTime(updateTimeStamp: Long) {
        Log.i(Workflow.consent, "Update Consent update timestamp")
        consentData?.consentUpdateTime = updateTimeStamp
    }

    fun setConsentDataEmail(email: String) {
        Log.i(Workflow.consent, "Update Consent email")
        consentData?.email = email
    }

    fun setConsentDataTenantId(tenantId: String?) {
        Log.i(Workflow.consent, "Update Consent email")
        consentData?.tenantId = tenantId
    }

    fun isFirstFactorPassed(): Boolean = authenticatedModality != null

    /**
     * onRequest must be registered before the session starts so that every request, including the
     * first, restarts the timeout.
     */
    fun setup() {
        // Removing the pending runnable before posting it again makes a sliding six-minute window.
        // Without the removal, each request would add another timeout that fires independently.
        applexSamlAuthenticator?.onRequest = {
            activity.mainLoopHandler.removeCallbacks(timeoutHandler)
            activity.mainLoopHandler.postDelayed(timeoutHandler, sessionTimeout)
        }
        activity.setSpinnerVisible(true)
        // A null bundle ends setup with the spinner hidden and no session started.
        getBundleContent { bundleContent ->
            if (bundleContent == null) {
                Log.e(Workflow.epcs, "Can't get bundle file content")
                activity.setSpinnerVisible(false)
                return@getBundleContent
            }
            startSession(bundleContent) {
                activity.setSpinnerVisible(false)
            }
        }
    }

    fun cleanup() {
        // Clears every pending runnable on the handler, including the session timeout and any
        // delayed progress dialog.
        activity.mainLoopHandler.removeCallbacksAndMessages(null)
        applexSamlAuthenticator = null
    }

    internal fun getFragmentTypeForModality(modalityType: Modality.Type) = when (modalityType) {
        Modality.Type.PIN -> EpcsFragmentType.Pin
        Modality.Type.PASSWORD -> EpcsFragmentType.Pwd
        // Face uses the ICP view only when the last response carried ICP face data; otherwise it
        // uses the Aware view.
        Modality.Type.FACE -> if (this.icpFaceData != null) EpcsFragmentType.IcpFace else EpcsFragmentType.AwareFace
    }

    internal fun getBundleContent(completion: (String?) -> Unit) {
        EpcsBundleController(activity.currentCloud, activity).getBundleContent {
            completion.invoke(it)
        }
    }

    private fun startSession(bundleContent: String, completion: () -> Unit) {
        // Runs when the session ends, whether it succeeded or failed. An error in the result is
        // passed on to the EMR app together with the assertion fields.
        val endSessionCallback = { result: EndSessionResponse ->
            Log.i(Workflow.epcs, "EPCS Signing finished with success? ${result.error == null}")
            activity.runOnUiThread {
                activity.goBackToEmrAppWithAuthResponse(
                    result.samlAssertion,
                    result.responseUrl,
                    result.audience,
                    result.transactionId,
                    result.error
                )
            }
            cleanup()
        }
        applexSamlAuthenticator?.setup(
            activity.currentCloud.applex.hostname,
            bundleContent = bundleContent,
            context = activity,
            endSessionCallback
        ) {
            // Until startSession answers, the spinner's cancel action cancels authentication as a
            // user cancel.
            activity.runOnUiThread {
                activity.setSpinnerCancelAction(::cancel)
            }
            applexSamlAuthenticator?.startSession(
                activity.currentCloud.applex.hostname,
                samlRequest
            ) { response ->
                if (activity.isFinishing) {
                    Log.w(Workflow.epcs, "Activity is absent, skip response handling")
                    completion()
                    return@startSession
                }
                activity.runOnUiThread {
                    when (response) {
                        is StartSessionResponse -> {
                            email = response.email
                            tenantId = response.tenantId
                            // The current modality is placed first so that allModalities keeps the
                            // order described at its declaration.
                            allModalities = listOf(response.currModality) + response.otherModalities
                            icpFaceData = response.icpFaceData
                            showNewModality(response.currModality)
                        }
                        is ErrorResponse -> {
                            Log.e(Workflow.epcs, "Start session error: ${response.error.message}")
                            // Any start-session error cancels the whole authentication rather than
                            // offering a retry.
                            cancel()
                        }
                    }
                    completion()
                }
            }
        }
    }

    /**
     * On success the submitted modality is recorded as passed and the next requested factor is
     * shown. Every other response is cast to ErrorResponse and sent to handleError with the same
     * callbacks.
     */
    internal fun auth(modality: Modality, onCurrentFactorError: (ApplexError) -> Unit, completion: (() -> Unit)? = null) {
        Log.i(Workflow.epcs, "Authenticate with modality ${modality.type}")
        applexSamlAuthenticator?.authWithModality(modality) { response: BaseResponse ->
            activity.runOnUiThread {
                when (response) {
                    is ModalityResponse -> {
                        Log.i(Workflow.epcs, "Show modality ${response.currModality}; others: ${response.otherModalities}")
                        authenticatedModality = modality.type
                        allModalities = listOf(response.currModality) + response.otherModalities
                        icpFaceData = response.icpFaceData
                        showNewModality(response.currModality, completion)   // For next auth with modality
                    }
                    else -> {
                        handleError((response as ErrorResponse).error, onCurrentFactorError, completion)
                    }
                }
            }
        }
    }

    private val Modality1Tag = "Modality1"
    private val Modality2Tag = "Modality2"

    /**
     * Decides whether the consent flow must run before the factor's view is shown. Consent runs
     * when face arrives as the second factor, or when face was the factor just passed.
     */
    private fun showNewModality(newModality: Modality.Type, completion: (() -> Unit)? = null) {
        if (newModality == Modality.Type.FACE){
            Log.i(Workflow.epcs, "About to show New Modality $newModality " +
                    "(ICP data available: ${this.icpFaceData != null})")
        }else{
            Log.i(Workflow.epcs, "About to show New Modality $newModality")
        }
        currentModality = newModality
        val callback = {
            val viewId = if (authenticatedModality == null) Modality1Tag else Modality2Tag
            val type = getFragmentTypeForModality(newModality)
            activity.fragments.showNewModality(type, viewId) { completion?.invoke() }
        }
        if ((newModality == Modality.Type.FACE && authenticatedModality != null) || authenticatedModality == Modality.Type.FACE) {
            handleConsentFlow(onGranted = callback)
        } else {
            callback()
        }
    }

    fun backToFirstFactor() {
        activity.fragments.returnBack(Modality2Tag)
    }

    // CONSENT
    fun handleConsentFlow(onGranted: () -> Unit) {
        if(icpFaceData != null){
            onGranted()
            return
        }
        val isConsentError = isConsentStatusError()
        if (!isConsentError && isFirstFactorPassed() && (!isConsentStatusValid() || isReconsentNeeded())
        ) {
            Log.i(Workflow.consent, "Consent information is not valid, updating consent status")
            checkConsentStatus { onGranted() }
        } else {
            if (isConsentError){
                Log.i(Workflow.consent, "About to proceed with authentication as received Consent error: ${consentStatusError.requestConsentStatusErrorName}")
            } else {
                Log.i(Workflow.consent, "About to proceed with authentication as Consent information is valid")
            }
            onGranted()
        }
    }

    /**
     * Valid means updated less than 24 * 60 * 60 * 1000 = 86,400,000 ms ago. An update time of 0,
     * which submitConsent sets, makes the data stale at the next check.
     */
    internal fun isConsentStatusValid(): Boolean {
        var isValid = false
        consentData?.run {
            val currentTimestamp = System.currentTimeMillis()
            isValid = currentTimestamp - this.consentUpdateTime < 24 * 60 * 60 * 1000
        }
        Log.i(Workflow.consent, "Consent data is ${if (isValid) "Valid" else "not valid"}")
        return isValid
    }

    /**
     * Shared by the delayed progress dialog and the consent responses. It is reset each time a
     * request starts, and the first response to arrive sets it.
     */
    private var isRequestResponseReceived: Boolean = false

    internal fun checkConsentStatus(onGranted: () -> Unit) {
        Log.i(Workflow.consent, "About to request Consent data")
        showInProgressDialogWithDelay()
        applexSamlAuthenticator?.requestConsentStatus { response ->
            activity.runOnUiThread {
                // Only the first response after a request is handled; any later one is logged and
                // dropped.
                if (!isRequestResponseReceived) {
                    isRequestResponseReceived = true
                    activity.hideInProgressDialog()
                    when (response) {
                        is ConsentStatusResponse -> {
                            Log.i(Workflow.consent, "Consent status response received")
                            // A successful status request clears any earlier error and stores the
                            // new data. The consent screen then receives onGranted to continue the
                            // flow.
                            consentStatusError = ConsentStatusError.NONE
                            updateConsentData(response.consentData)
                            val callback = {
                                Log.i(Workflow.consent, "About to proceed with fragments after Consent was Updated")
                                activity.fragments.showConsent(onGranted = onGranted)
                            }
                            callback()
                        }
                        else -> {
                            Log.i(Workflow.consent, "Received wrong response about consent status")
                            val callback = {
                                onGranted()
                            }
                            // Each error is mapped to a status: ConsentNotSupported gives
                            // NOT_SUPPORTED, Timeout gives TIMEOUT, any other ApplexError gives
                            // CONSENT_ERROR, and a non-error response gives UNKNOWN. In all four
                            // cases authentication continues.
                            when (response) {
                                is ErrorResponse -> {
                                    Log.i(Workflow.consent, "Consent response error: ${response.error.message}")
                                    consentStatusError = if (response.error is ApplexError.ConsentNotSupported) {
                                        ConsentStatusError.NOT_SUPPORTED
                                    } else if (response.error is ApplexError.Timeout) {
                                        ConsentStatusError.TIMEOUT
                                    } else {
                                        ConsentStatusError.CONSENT_ERROR
                                    }
                                }
                                else -> {
                                    Log.w(Workflow.consent, "Unknown consent status response $response")
                                    consentStatusError = ConsentStatusError.UNKNOWN
                                }
                            }
                            Log.i(Workflow.consent, "Consent Status Unknown proceed with authentication")
                            callback()
                        }
                    }
                } else {
                    Log.i(
                        Workflow.consent,
                        "Ignoring processing of the response as response has already been received and handled"
                    )
                }
            }
        }
    }

    /**
     * Requires consent data and a non-empty list. A state found in statesList leads to the
     * agreement screen. Any other state is submitted at once with grant type NotSet, and a refusal
     * cancels the session.
     */
    internal fun proceedConsentWithResidenceState(newResidenceStateInfo: List<String>, onGranted: () -> Unit) {
        val statesList = consentData!!.statesList
        newResidenceState = newResidenceStateInfo
        if (statesList.contains(newResidenceStateInfo.first())) {
            activity.fragments.showConsentAgreement { onGranted() }
        } else {
            newGrantType = GrantType.NotSet
            submitConsent { allowToProceed ->
                if (allowToProceed) onGranted() else cancel()
            }
        }
    }

    /**
     * A false result from submitConsent, which comes after the error dialog, cancels the session;
     * onGranted runs only on true.
     */
    internal fun proceedConsentWithAgreementInfo(grantTypeInfo: GrantType, onGranted: (() -> Unit)? = null) {
        newGrantType = grantTypeInfo
        submitConsent { allowToProceed ->
            if (allowToProceed) onGranted?.invoke() else cancel()
        }
    }

    /**
     * The dialog appears only if no response has come within 500 ms. Hiding first keeps at most
     * one dialog showing.
     */
    fun showInProgressDialogWithDelay() {
        isRequestResponseReceived = false
        activity.mainLoopHandler.postDelayed({
            if (!isRequestResponseReceived) {
                activity.hideInProgressDialog()
                activity.showInProgressDialog(null)
            }
        }, 500)
    }

    private fun submitConsent(completionBool: ((Boolean) -> Unit)? = null) {
        val requestGrantTypeName = newGrantType.requestGrantTypeName
        val requestResidenceStateName = newResidenceState.first()
        val requestDocumentName = consentData?.documentName ?: ""
        Log.i(Workflow.consent, "About to submit consent info")
        // The document name is sent only when the chosen state is in statesList. For example, a
        // state missing from the list is submitted with an empty document name.
        val requestDocumentNameFinalValue = if (consentData!!.statesList.contains(requestResidenceStateName)) {
            requestDocumentName
        } else {
            ""
        }

        showInProgressDialogWithDelay()
        applexSamlAuthenticator?.submitConsentStatus(
            requestGrantTypeName,
            requestResidenceStateName,
            requestDocumentNameFinalValue
        ) { consentStatusResponse ->
            activity.runOnUiThread {
                isRequestResponseReceived = true
                activity.hideInProgressDialog()
                when (consentStatusResponse) {
                    is SubmitConsentStatusResponse -> {
                        Log.i(Workflow.consent, "Received confirmation about consent submission")
                        // NotGranted clears the shared consent data for all presenters and cancels
                        // the session instead of completing.
                        if (GrantType.NotGranted == newGrantType) {
                            Log.i(Workflow.consent, "Consent is NotGranted, so remove consent information and cancel the session")
                            Companion.consentData = null
                            cancel()
                        } else {
                            Log.i(Workflow.consent, "Consent is Granted, so update consent info and proceed with authentication")
                            // Marks the consent data as stale, so the next consent check after a
                            // first factor requests status again.
                            setConsentUpdateTime(0)
                            completionBool?.invoke(true) ?: {}
                        }
                    }
                    else -> {
                        when (consentStatusResponse) {
                            is ErrorResponse -> { Log.i(Workflow.consent, "About to consent submission Error response: ${consentStatusResponse.error.message}") }
                            else -> { Log.w(Workflow.consent, "About to Unknown consent submission response: $consentStatusResponse") }
                        }
                        Log.i(Workflow.consent, "Show consent submission error dialog")
                        // The dialog's action reports false, so callers cancel the session once
                        // the user dismisses it.
                        activity.createConsentErrorDialog {
                            completionBool?.invoke(false)
                        }.show()
                    }
                }
            }
        }
    }

    /**
     * Only an InitFaceResponse reaches onReceived; any other response leaves onReceived uncalled.
     */
    internal fun initFaceModality(imprSN: String, onReceived: (keyBase64:String) -> Unit) {
        Log.i(Workflow.epcs, "Init face modality")
        applexSamlAuthenticator?.initFaceModality(imprSN) { response: BaseResponse ->
            activity.runOnUiThread {
                when (response) {
                    is InitFaceResponse -> {
                        onReceived(response.keyBase64)
                    }
                }
            }
        }
    }

    internal fun handleError(error: ApplexError, onCurrentFactorError: (ApplexError) -> Unit, completion: (() -> Unit)? = null) {
        Log.i(Workflow.epcs, "Session error: ${error.message}")
        when (error) {
            is ApplexError.Network -> {
                onCurrentFactorError(error)
                completion?.invoke()
                return
            }
        }

        // Liveness failures with the NotLive code become FaceLivenessCheckFailed; other liveness
        // errors become FaceCaptureFailed. Every other error gives a null event.
        val event = (error as? ApplexError.FaceLivenessProcessingError)?.let {
            if (it.errorCode == FaceBioError.NotLive().code) {
                EndSessionEvent.FaceLivenessCheckFailed
            } else {
                EndSessionEvent.FaceCaptureFailed
            }
        }

        applexSamlAuthenticator?.restartAuthentication(event) { restartResult: BaseResponse ->
            activity.runOnUiThread {
                when (restartResult) {
                    is ModalityResponse -> {
                        // With no factor passed yet, the current factor's handler retries it in
                        // place.
                        if (authenticatedModality == null) {
                            Log.i(Workflow.epcs, "Restarting current modality after error")
                            onCurrentFactorError(error)
                        } else {
                            // FaceAware auth fails, but 1st factor is ok
                            // restart from 1st factor
                            currentModality = authenticatedModality
                            // Rebuilds the list with the factor that had passed placed first. For
                            // example, if PIN passed and the restart returns FACE with others
                            // [PIN, PASSWORD], this gives [FACE, PASSWORD], then [PIN, FACE,
                            // PASSWORD].
                            allModalities =
                                listOf(restartResult.currModality) + restartResult.otherModalities - authenticatedModality!!
                            allModalities = listOf(currentModality!!) + allModalities
                            // Resetting this makes the retried first factor count as unpassed, so
                            // the next success shows the second factor again.
                            authenticatedModality = null
                            Log.i(Workflow.epcs, "Restarting to first factor after error")
                            val retryDialog = activity.createAuthRetryDialog {
                                backToFirstFactor()
                            }
                            retryDialog.show()
                        }
                    }
                    else -> {
                        Log.e(Workflow.epcs, "Error during restart authentication after error: $restartResult")
                    }
                }
                // Runs after any restart result, including the failure branch, so callers always
                // receive completion.
                completion?.invoke()
            }
        }
    }

    fun cancel() {
        Log.i(Workflow.epcs, "Cancel authentication")
        applexSamlAuthenticator?.cancelAuthentication(ApplexSamlAuthenticator.CancelReason.UserCanceled)
    }

    fun selectOtherModality() {
        // Nothing happens if no other modality exists. One alternative opens directly, and several
        // open a picker dialog.
        val otherModalities = allModalities.filter { it != currentModality }
        if (otherModalities.isEmpty()) {
            return
        }

        val modalitySelected = { selectedModality: Modality.Type ->
            Log.i(Workflow.epcs, "Showing modality: $selectedModality (ICP data available: ${icpFaceData != null})")
            currentModality = selectedModality
            val callback = {
                val type = getFragmentTypeForModality(selectedModality)
                activity.fragments.showFragment(type)
            }
            if (selectedModality == Modality.Type.FACE && authenticatedModality != null) {
                handleConsentFlow(onGranted = callback)
            } else {
                callback()
            }
        }

        if (otherModalities.size == 1) {
            modalitySelected(otherModalities.first())
        } else {
            activity.showOtherModalityDialog(otherModalities) { modality: Modality.Type ->
                assert(otherModalities.contains(modality))
                modalitySelected(modality)
            }
        }
    }

    /**
     * Returns null when there is no alternative, so the button has no title. One alternative gives
     * "Or" followed by its lowercased dialog text, and several give a generic string.
     */
    val titleForOtherModalitiesButton: String? get() {
        val otherModalities = allModalities.filter { it != currentModality }
        return if (otherModalities.isEmpty()) {
            null
        } else if (otherModalities.size == 1) {
            String.format(
                "Or %s",
                activity.getString(UI_INFO.from(otherModalities.first()).dialogText).lowercase()
            )
        } else {

            activity.getString(R.string.auth_chose_btn_text_use_another_method)
        }
    }

    companion object {
        /**
         * Lives for the process and is shared by every AuthPresenter. It survives cleanup, and
         * only a NotGranted submission clears it.
         */
        var consentData: ConsentData? = null
    }
}
