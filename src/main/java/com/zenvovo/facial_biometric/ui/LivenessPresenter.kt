/*
 * Drives a face-liveness capture screen and the cloud calls that follow it. create() starts the
 * FaceLiveness library, routes its canvas, feedback and device-position callbacks to a
 * LivenessFeedbackView, and binds the library to the fragment's frame layout; the lifecycle
 * methods then just forward to the library. When the workflow reports COMPLETE, the server package
 * is sent to the cloud liveness check. A passing score has its best frame decoded, encrypted by
 * the view and uploaded to biometric storage, and the two returned ids go back to the view. Every
 * cloud callback is re-posted to mainLoopHandler, so view calls and presenter state are only
 * touched on that handler's thread.
 */
package com.zenvovo.facial_biometric.ui

import android.os.Handler
import android.util.Base64
import com.belvaza.face_liveness.api.FaceLiveness
import com.belvaza.face_liveness.api.exceptions.FaceLivenessException
import com.belvaza.face_liveness.api.interfaces.WorkflowStateCallback
import com.zenvovo.cloud.Cloud
import com.zenvovo.cloud.error.CloudError
import com.zenvovo.facial_biometric.models.LivenessError
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Implements the library's presenter and workflow-state interfaces and the feedback view's
 * callback, so it is passed as `this` to all three.
 */
internal class LivenessPresenter(
    var view: LivenessFragment,
    private val currentCloud: Cloud,
    var mainLoopHandler: Handler
) :
    FaceLiveness.LivenessActivityPresenter,
    LivenessFeedbackView.ILivenessFeedbackViewCallback,
    WorkflowStateCallback {

    /**
     * Stays null until initialization succeeds, and is reset to null if the constructor or
     * initializer throws; every later use goes through ?. so those calls do nothing then.
     */
    private var livenessApi: FaceLiveness? = null

    /**
     * Only ever null or Cancelled; cancelWaitOperation sets it and waitBioOperationFinish reads
     * and clears it.
     */
    private var waitOperationState: OperationState? = null

    private var workflowState: WorkflowStateCallback.WorkflowState? = null
    /**
     * Filled by onInitializationComplete, with a null error stored as NO_ERROR.
     */
    private var initializationError = FaceLiveness.InitializationError.NO_ERROR

    /**
     * Cleared when a message is shown and set again 800 ms later; while it is false,
     * reportFeedback drops new messages.
     */
    private var isFeedbackDelayFinished = true
    private var lastFeedback = ""

    internal val isWorkflowInProgress: Boolean
        get() { return livenessApi?.isWorkflowInProgress ?: false }

    /**
     * Requires an attached fragment, because the !! on view.activity throws otherwise, and that
     * exception is not caught here.
     */
    private fun initFaceLivenessLibrary() {
        // initialize library
        try {
            // Set on the class before the instance is constructed on the next line.
            FaceLiveness.setStaticProperty(FaceLiveness.StaticPropertyTag.FACE_MODEL, "mobile")
            livenessApi = FaceLiveness(view.activity!!.application)
            livenessApi?.initializeFaceLivenessLibrary(this)
        } catch (e: FaceLivenessException) {
            e.printStackTrace()
            livenessApi = null
        }
    }

    private fun bindLivenessApi(api: FaceLiveness) {
        Log.i(Workflow.facialBio, "FaceLiveness lib binding")
        try {
            // Selects the workflow, binds the library to the frame layout, then lets it build its
            // view, in that order. A failure at any step is only logged, so livenessApi stays
            // non-null.
            api.selectWorkflow(view.activity, "Charlie4", "")
            api.bindFaceLivenessApi(view.frameLayout, view.activity)
            api.onCreateView(view.activity, view.frameLayout)
        } catch (e: FaceLivenessException) {
            Log.e(Workflow.facialBio, "FaceLiveness lib binding error. \n" + e.message)
        }
    }

    /**
     * Must run before start and onResume. If initialization failed, nothing is allocated or bound
     * and the screen runs with no library.
     */
    fun create() {
        initFaceLivenessLibrary()

        livenessApi?.let { api ->
            api.AllocateFaceLivenessView(view.activity!!.application)
            api.setWorkflowStateCallback(this)
            val feedbackView = LivenessFeedbackView(view, this)
            api.setCanvasUpdateCallback(feedbackView)
            api.setFeedbackCallback(feedbackView)
            api.setDevicePositionCallback(feedbackView)
            bindLivenessApi(api)
        }
    }

    fun start() {

        if (livenessApi == null) {
            Log.w(Workflow.facialBio, "FaceLiveness library not initialized yet but Biometric screen already started")
        }

        livenessApi?.onStart()
    }

    /**
     * Builds a new LivenessFeedbackView and registers it again for all three callbacks before
     * resuming the library, replacing the one set in create.
     */
    fun onResume() {
        livenessApi?.let { api ->
            val feedbackView = LivenessFeedbackView(view, this)
            api.setCanvasUpdateCallback(feedbackView)
            api.setFeedbackCallback(feedbackView)
            api.setDevicePositionCallback(feedbackView)
        }
        livenessApi?.onResume()
    }

    fun onPause() {
        livenessApi?.onPause()
    }

    fun onDestroy() {
        livenessApi?.onDestroy()
    }

    fun onDetach() {
        livenessApi?.onDetach()
    }

    /**
     * LivenessActivityPresenter.
     */
    override fun onInitializationComplete(initializerError: FaceLiveness.InitializationError?) {
        // Properties are applied whatever error value arrives. They share one try block, so if one
        // setProperty throws, the ones after it are skipped.
        initializationError = initializerError ?: FaceLiveness.InitializationError.NO_ERROR

        livenessApi?.let { api ->
            try {
                api.setProperty(FaceLiveness.PropertyTag.USERNAME, "acme")
                api.setProperty(FaceLiveness.PropertyTag.CONSTRUCT_IMAGE, false)
                api.setProperty(FaceLiveness.PropertyTag.TIMEOUT, 360.0)
                api.setProperty(FaceLiveness.PropertyTag.CAPTURE_ON_DEVICE, true)
            } catch (e: FaceLivenessException) {
                Log.e(Workflow.facialBio, "Error on setting FaceLiveness properties. \n" + e.message)
            }
        }
    }

    /**
     * Returns null when the library failed to initialize; otherwise a weak reference, so the
     * caller does not hold the instance alive.
     */
    override fun getLivenessComponentApi(): WeakReference<FaceLiveness>? {
        return livenessApi?.let { WeakReference(it) }
    }


    /**
     * WorkflowStateCallback.
     */
    override fun workflowStateCallback(state: WorkflowStateCallback.WorkflowState?, message: String?) {
        // The state is stored even when null, but only a non-null state is acted on, and that
        // happens later on the handler thread.
        workflowState = state
        if (state == null) return
        mainLoopHandler.post {
            when (state) {
                WorkflowStateCallback.WorkflowState.COMPLETE -> {
                    // If getServerPackage returns null, no capture or request happens and only the
                    // feedback is cleared.
                    livenessApi?.getServerPackage()?.let {
                        onImageCaptured(it)
                    }
                    // This clearing call goes through the same throttle as any message, so it is
                    // dropped if a message was shown less than 800 ms before.
                    reportFeedback("")
                }
                WorkflowStateCallback.WorkflowState.HOLD_STEADY -> {
                    reportFeedback("Your face is positioned properly")
                }
                else -> {
                }
            }
        }
    }
    /**
     * Shows a message only if the last one is at least 800 ms old and the text differs. Example:
     * "A" at 0 ms is shown, "B" at 300 ms is dropped rather than queued, and "B" at 900 ms is
     * shown. Repeating "A" right after "A" never shows again.
     */
    override fun reportFeedback(feedback: String) {
        if (isFeedbackDelayFinished && lastFeedback != feedback) {
            lastFeedback = feedback
            isFeedbackDelayFinished = false
            view.showFeedback(feedback)
            mainLoopHandler.postDelayed({
                isFeedbackDelayFinished = true
            }, 800)
        }
    }

    // Callbacks.
    private fun onImageCaptured(encodedImage: String) {
        Log.i(Workflow.facialBio, "Face image captured")
        // Notifies the view, swaps the camera UI for a progress dialog, and only then starts the
        // network request.
        view.onFaceCaptured()
        view.hide()
        view.showProgressDialog()
        sendLivenessCheckingRequest(encodedImage)
    }

    // Requests.
    private fun sendLivenessCheckingRequest(encodedImage: String) {
        Log.i(Workflow.facialBio, "Validate camera image")
        // Both the success and the error lambda re-post to the main handler before touching
        // presenter or view.
        currentCloud.liveness.checkFaceLiveness(encodedImage, { livenessCode, bestCapturedFrame ->
            mainLoopHandler.post {
                faceLivenessCheckingSuccess(livenessCode, bestCapturedFrame)
            }
        }, { error ->
            mainLoopHandler.post {
                faceLivenessCheckingFailure(error)
            }
        })
    }

    private fun faceLivenessCheckingSuccess(livenessCode: Int, bestCapturedFrame: String) {
        // Liveness is 90 through 100.
        if (livenessCode in 90..100) {
            Log.i(Workflow.facialBio, "Camera image validate succeed")

            // A passing score with an empty or whitespace-only frame is still reported as
            // UnknownError.
            if (bestCapturedFrame.isBlank()) {
                view.onFaceBiometricError(LivenessError.UnknownError)
            } else {
                val capturedFaceImageData = Base64.decode(bestCapturedFrame, Base64.DEFAULT)
                // The upload starts only after the view's encryption callback returns non-null
                // data; null gives UnknownError.
                view.encryptImageData(capturedFaceImageData) { encryptedImageData ->
                    if (encryptedImageData == null) {
                        view.onFaceBiometricError(LivenessError.UnknownError)
                    } else {
                        uploadCapturedFaceImageRequest(encryptedImageData)
                    }
                }
            }
        } else {
            Log.i(Workflow.facialBio, "Camera image not valid")
            view.onFaceBiometricError(LivenessError.NotLive)
        }
    }

    private fun faceLivenessCheckingFailure(error: CloudError) {
        Log.i(Workflow.facialBio, "Camera image validate error: " + error)
        // GeneralError and RequestError count as a liveness-service fault; every other CloudError,
        // including an unknown host, becomes UnknownError.
        val errorType = when (error) {
            is CloudError.GeneralError -> LivenessError.LivenessServiceError
            is CloudError.ResponseStructureError -> LivenessError.UnknownError
            is CloudError.UnknownHostError -> LivenessError.UnknownError
            is CloudError.RequestError -> LivenessError.LivenessServiceError
            else -> LivenessError.UnknownError
        }
        view.onFaceBiometricError(errorType)
    }

    private fun uploadCapturedFaceImageRequest(encodedImage: ByteArray) {
        // Each upload attempt gets a fresh random invocation id.
        val invocationId = UUID.randomUUID().toString()
        Log.i(Workflow.facialBio, "Upload camera image")
        currentCloud.biometricStorage.uploadImage(encodedImage, invocationId, { uploadId, bioOperationId ->
            mainLoopHandler.post {
                uploadCapturedFaceSuccess(uploadId, bioOperationId)
            }
        }, { error ->
            mainLoopHandler.post {
                uploadCapturedFaceFailure(error)
            }
        })
    }

    private fun uploadCapturedFaceSuccess(uploadId: String, bioOperationId: String) {
        // Both ids must be non-blank. Otherwise the result goes through the failure path as a
        // GeneralError and so reaches the view as StorageServiceError.
        if (uploadId.isNotBlank() && bioOperationId.isNotBlank()) {
            view.onFaceBiometricSuccess(uploadId, bioOperationId)
        } else {
            uploadCapturedFaceFailure(CloudError.GeneralError("Something went wrong. Can't parse uploaded captured face image results"))
        }
    }

    private fun uploadCapturedFaceFailure(error: CloudError) {
        // Same shape as the liveness mapping, but service-side errors map to StorageServiceError.
        val errorType = when (error) {
            is CloudError.GeneralError -> LivenessError.StorageServiceError
            is CloudError.ResponseStructureError -> LivenessError.UnknownError
            is CloudError.RequestError -> LivenessError.StorageServiceError
            else -> LivenessError.UnknownError
        }
        view.onFaceBiometricError(errorType)
    }

    // Wait 'Bio Operation' finish.
    fun getBioOperationStatus(bioOperationId: String, onContinue: () -> Unit, onFinish: (OperationState) -> Unit, onError: (error: String) -> Unit) {
        // Status strings match exactly and case-sensitively. "Success" finishes as Succeeded and
        // "Error" or "Failure" as Failed; any other value, including an unknown one, asks the
        // caller to poll again.
        currentCloud.biometricStorage.getBioOperationStatus(bioOperationId, { status, statusDescription, updatedTime ->
            mainLoopHandler.post {
                Log.i(Workflow.facialBio, "Received \"$status\" BioOperation status response")
                when (status) {
                    // Operation succeed, stop waiting process.
                    "Success" -> onFinish(OperationState.Succeeded)

                    "Error", "Failure" -> onFinish(OperationState.Failed)

                    // Continue requesting status of operation.
                    else -> onContinue()
                }
            }
        }, { error ->
            mainLoopHandler.post {
                Log.w(Workflow.facialBio, "Error on requesting BioOperation status")
                // The cloud error is passed on as text only.
                onError("Status request error: $error")
            }
        })
    }

    /**
     * Polls one status per round until a final state, a timeout or a cancel. Each rescheduled
     * round restarts its clock and gets the remaining budget. Example: timeoutSec 10 and a reply
     * after 0.3 s leave time, so a new round starts after 500 ms with about 10 - 0.8 = 9.2 s.
     */
    fun waitBioOperationFinish(operationId: String, timeoutSec: Double, onFinish: (OperationState) -> Unit) {
        val initTimeMillis = System.currentTimeMillis()

        // Resets the wait state before reporting the result.
        val handleFinish = { state: OperationState ->
            waitOperationState = null
            onFinish(state)
        }

        // Whether the result has already been reported.
        var handleFinishCall = false

        // Cancellation is checked only at the start of a round, so a request already in flight
        // still completes. If that request returns a final state, handleFinish clears the cancel
        // flag.
        if (waitOperationState == OperationState.Cancelled) {
            Log.i(Workflow.facialBio, "Bio operation cancelled")
            handleFinish(OperationState.Cancelled)
            handleFinishCall = true
        } else {
            // Any other value is cleared, so only a cancel made since the last check stops the
            // next round.
            waitOperationState = null
        }

        // If not cancelled we need to do one more BioOperation (poll it's status).
        // If timeout we should stop doing this any call onFinish with failed state.
        if (!handleFinishCall) {
            getBioOperationStatus(operationId, {
                // Continue requesting status of operation.
                val currentTimeMillis = System.currentTimeMillis()
                val workedSeconds = (currentTimeMillis - initTimeMillis) / 1000.0
                // The budget is checked only when a reply arrives, so the wait can overrun
                // timeoutSec by one request's duration.
                if ((timeoutSec - workedSeconds) < 0.0) {
                    // Stop wait process if timeout. Call finish with error.
                    Log.i(Workflow.facialBio, "Timeout waiting bio operation to finish")
                    handleFinish(OperationState.Failed)
                } else {
                    // Wait operation finish recursively.
                    // Continue requesting BioOperation state.
                    mainLoopHandler.postDelayed({
                        // Continue waiting.
                        val elapsedSeconds = (System.currentTimeMillis() - initTimeMillis) / 1000.0
                        waitBioOperationFinish(operationId, (timeoutSec - elapsedSeconds), onFinish)
                    }, 500)
                }
            }, {
                // Stop wait BioOperation finish process. BioOperation finished succeed or not.
                Log.i(Workflow.facialBio, "Bio operation finished succeed? $it")
                handleFinish(it)
            }, {
                // Continue requesting status of operation.
                val currentTimeMillis = System.currentTimeMillis()
                val workedSeconds = (currentTimeMillis - initTimeMillis) / 1000.0

                // A failed status request is retried like an unfinished one until the budget runs
                // out, and then it finishes as Failed rather than reporting the error.
                if ((timeoutSec - workedSeconds) < 0.0) {
                    // Stop wait process if timeout. Call finish with error.
                    Log.i(Workflow.facialBio, "Timeout waiting bio operation to finish")
                    handleFinish(OperationState.Failed)
                } else {
                    // Wait operation finish recursively.
                    mainLoopHandler.postDelayed({
                        // Continue waiting.
                        val elapsedSeconds = (System.currentTimeMillis() - initTimeMillis) / 1000.0
                        waitBioOperationFinish(operationId, (timeoutSec - elapsedSeconds), onFinish)
                    }, 500)
                }
            })
        }
    }

    /**
     * Takes effect at the next round of waitBioOperationFinish, or on the next call if no wait is
     * running.
     */
    fun cancelWaitOperation() {
        waitOperationState = OperationState.Cancelled
    }

}
