/*
 * Runs an authentication session that another app starts with a VIEW intent carrying a compressed,
 * Base64 SAML request, and answers by launching the response URL with a SAMLResponse query
 * parameter. onCreate checks the intent and the serial number from the static delegate, decodes
 * the request and hands it to AuthPresenter, which then drives the screen through the spinner,
 * progress, retry, consent-error and modality-choice helpers below. For face authentication the
 * activity is also the liveness delegate: onFaceCaptured fetches a one-shot key, encryptImageData
 * uses and clears it, and the success or error callbacks feed back into the presenter.
 * epcsDelegate must be set before launch, or onCreate throws.
 */
package com.zenvovo.epcs_mobile.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.zenvovo.applexJsEngine.ApplexError
import com.zenvovo.applexJsEngine.Modality
import com.zenvovo.cloud.Cloud
import com.zenvovo.common.interfaces.IImprSnOperations
import com.zenvovo.epcs_mobile.R
import com.zenvovo.epcs_mobile.databinding.ActivityEpcsBinding
import com.zenvovo.epcs_mobile.databinding.DialogOtherOptionsBinding
import com.zenvovo.epcs_mobile.databinding.DialogProgressBinding
import com.zenvovo.epcs_mobile.databinding.ErrorDialogBinding
import com.zenvovo.epcs_mobile.models.EpcsError
import com.zenvovo.epcs_mobile.utils.compressAndBase64
import com.zenvovo.epcs_mobile.utils.unBase64AndDecompress
import com.zenvovo.facial_biometric.databinding.ResultDialogBinding
import com.zenvovo.facial_biometric.models.LivenessError
import com.zenvovo.facial_biometric.ui.ILivenessContract
import com.zenvovo.facial_biometric.ui.LivenessActivity
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import kotlin.random.Random

internal open class EpcsActivity : AppCompatActivity(), ILivenessContract.IDelegate {

    /**
     * Static and shared by every instance of the activity. onCreate reads it once, and
     * encryptImageData reads it again later, so it must stay set for the whole session.
     */
    companion object {
        @JvmStatic
        var epcsDelegate: IDelegate? = null
    }

    /**
     * Maps each modality to its icon, strings and text-field input type. FACE has no text field
     * and passes 0 for title, hint and inputType, so callers must not resolve those three as
     * resources for FACE.
     */
    enum class UI_INFO(@DrawableRes val icon: Int, val title: Int, val hint: Int, val dialogText: Int, val processingLabel: Int, @VisibleForTesting val inputType: Int) {
        PASSWORD(icon = R.drawable.ic_auth_password, title = R.string.auth_title_enter_password, hint = R.string.auth_field_hint_password, dialogText = R.string.auth_dialog_password, processingLabel = R.string.auth_process_pwd_label, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
        PIN(icon = R.drawable.ic_auth_token, title = R.string.auth_title_enter_token_code, hint = R.string.auth_field_hint_token_code, dialogText = R.string.auth_dialog_token_code, processingLabel = R.string.auth_process_pin_label, inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD),
        FACE(icon = R.drawable.ic_facial_biometric, 0, 0, dialogText = R.string.auth_dialog_take_selfie, processingLabel = R.string.auth_process_face_label, 0);

        companion object {
            /**
             * The when has no else branch, so adding a Modality.Type value stops this from
             * compiling until it is mapped here.
             */
            fun from(type: Modality.Type): UI_INFO {
                return when (type) {
                    Modality.Type.FACE -> FACE
                    Modality.Type.PIN -> PIN
                    Modality.Type.PASSWORD -> PASSWORD
                }
            }
        }
    }

    /**
     * Lazy, so the navigator is built on first access. onDestroy touches it even when onCreate
     * returned early, which creates it there.
     */
    internal val fragments: EpcsFragmentsNavigator by lazy { createFragmentNavigator() }
    internal lateinit var authPresenter: AuthPresenter
    internal lateinit var currentCloud: Cloud
    @VisibleForTesting internal lateinit var binding: ActivityEpcsBinding
    /**
     * Assigned in onCreate only after the delegate check passes. onFaceCaptured relies on it being
     * non-empty.
     */
    private lateinit var imprSN: String
    /**
     * Decoded key kept between onFaceCaptured and encryptImageData. It is cleared after one
     * encryption or on a face error, so each key encrypts at most one image.
     */
    private var faceAuthKey: ByteArray? = null
    internal val mainLoopHandler = Handler(Looper.getMainLooper())

    /**
     * Kept so that hideInProgressDialog and onDestroy can dismiss whatever progress dialog is
     * currently showing.
     */
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // No fragment is restored: each holds its session's presenter or callback, and the
        // session below starts anew.
        super.onCreate(null)

        Log.i(Workflow.epcs, "EPCS screen created")

        binding = ActivityEpcsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Only an ACTION_VIEW intent with a data URI starts a session. finishAndRemoveTask also
        // drops the task from recents, so no empty screen is left behind.
        if (intent.action != Intent.ACTION_VIEW || intent.data == null) {
            Toast.makeText(this, "Something wrong with entry data from EMR app", Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
            return
        }

        // Unlike the other entry checks, a missing delegate throws and crashes instead of
        // finishing quietly.
        val delegate = epcsDelegate ?: throw IllegalStateException("EpcsDelegate is not set")
        // A null serial number is turned into an empty string, so null and empty both end the
        // session below.
        imprSN = delegate.getImprSerialNumber() ?: ""
        if (imprSN.isEmpty()) {
            Toast.makeText(this, "Zenvovo token needs to be provisioned first", Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
            return
        }

        // Must be assigned before handleSigningRequest, which logs the request through
        // currentCloud.
        currentCloud = Cloud.active

        val authRequest = Uri.parse(intent.data.toString())
        val samlRequest = handleSigningRequest(authRequest)

        // Null covers both a missing or empty SAMLRequest parameter and a payload that decodes to
        // null.
        if (samlRequest.isNullOrEmpty()) {
            Toast.makeText(this, "Something wrong with SAML request", Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
            return
        }

        // The presenter is created only after every entry check passes, and setup starts the
        // authentication flow.
        authPresenter = AuthPresenter(this, samlRequest)
        authPresenter.setup()

        binding.dialogFirstItem.setOnClickListener {
            Toast.makeText(this, "Received GoToOTP event", Toast.LENGTH_LONG).show()
        }
        binding.dialogSecondItem.setOnClickListener {
            Toast.makeText(this, "Received GoToPass event", Toast.LENGTH_LONG).show()
        }

        // Tapping the dimmed background hides the overlay layout without making a choice.
        binding.dialogBackgroundLayout.setOnClickListener {
            binding.dialogBackgroundLayout.visibility = View.GONE
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        Log.i(Workflow.epcs, "EPCS screen destroyed")

        // Dismissing here keeps an open progress dialog from outliving the activity's window.
        hideInProgressDialog()
        // onCreate may have finished early without creating the presenter
        if (::authPresenter.isInitialized) {
            authPresenter.cleanup()
        }
        fragments.cleanup()
    }

    internal fun createFragmentNavigator(): EpcsFragmentsNavigator {
        return EpcsFragmentsNavigator(activity = this)
    }

    /**
     * A single slot: requestCameraPermission installs it and the installed lambda clears itself
     * after the first result.
     */
    var cameraPermissionsCallback: ((Int, Boolean) -> Unit)? = null
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Counts as granted only when exactly one result arrives and it is granted. An empty
        // results array, as from an interrupted request, yields false.
        cameraPermissionsCallback?.let { it(requestCode, grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) }
    }

    /**
     * Returns the decoded request only for a non-empty SAMLRequest parameter, logging the raw
     * encoded value before decoding; anything else gives null.
     */
    private fun handleSigningRequest(authRequest: Uri): String? {
        authRequest.getQueryParameter("SAMLRequest")?.let {
            if (it.isNotEmpty()) {
                currentCloud.confirmIdAuth.logSigningRequest(it)
                return it.unBase64AndDecompress()
            }
        }
        return null
    }

    /**
     * The compressed, Base64 assertion is attached as SAMLResponse even when an error is passed.
     * The error only selects failure logging, with the code and message taken from EpcsError,
     * instead of success logging.
     */
    internal fun goBackToEmrAppWithAuthResponse(samlAssertion: String, responseUrl: String, audience: String, transactionId: String, error: ApplexError? = null) {
        val samlResponse = samlAssertion.compressAndBase64()
        val url = Uri.parse(responseUrl).buildUpon().appendQueryParameter("SAMLResponse", samlResponse).build()
        if (error != null) {
            val epcsError = EpcsError.createFromApplexError(error)
            currentCloud.confirmIdAuth.logFailureResponse(audience, responseUrl, epcsError.code.toString(), epcsError.message, transactionId)
        } else {
            currentCloud.confirmIdAuth.logSuccessResponse(url, audience, responseUrl)
        }
        // NEW_TASK opens the response target in its own task, and finishAndRemoveTask then removes
        // this activity's task.
        val intent = Intent(Intent.ACTION_VIEW, url)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finishAndRemoveTask()
    }

    /**
     * Returned unshown for the caller to show. It is not cancelable, so only the try-again button
     * closes it, and completion runs before the dismiss.
     */
    internal fun createAuthRetryDialog(completion: () -> Unit): Dialog {
        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE) // Remove title bar

        val dialogBinding = ResultDialogBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_dialog_bgr)

        dialogBinding.run {
            title.isVisible = false
            message.run {
                text = context.getString(R.string.auth_error_incorrect_credentials)
                setTextColor(resources.getColor(R.color.epsc_text_color_black, null))
                setTypeface(null, Typeface.BOLD)
            }
            actionButton.run {
                text = context.getString(R.string.auth_error_try_again)
                setOnClickListener {
                    completion()
                    dialog.dismiss()
                }
            }
        }

        return dialog
    }

    /**
     * Adds or removes at most one SpinnerFragment. When nothing would change (showing while
     * already shown, or hiding while absent), completion runs at once and no transaction is
     * committed. Otherwise completion is deferred through runOnCommit until the change is applied.
     */
    internal fun setSpinnerVisible(isVisible: Boolean, completion: (() -> Unit)? = null) {
        val spinnerFragment = supportFragmentManager.fragments
            .filterIsInstance<SpinnerFragment>()
            .firstOrNull()

        supportFragmentManager.beginTransaction().let { fragmentTransaction ->
            when {
                isVisible && spinnerFragment == null -> {
                    fragmentTransaction.add(binding.contentContainer.id, SpinnerFragment())
                }
                isVisible.not() && spinnerFragment != null -> {
                    fragmentTransaction.remove(spinnerFragment)
                }
                else -> {
                    completion?.invoke()
                    return // no changes to be committed
                }
            }

            if (completion != null) {
                fragmentTransaction.runOnCommit(completion)
            }
            // commitAllowingStateLoss lets the change go through even after the activity state has
            // been saved, for example while the activity is in the background.
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Attaches callback to the spinner's cancel button. When no spinner is present, callback runs
     * immediately instead.
     */
    internal fun setSpinnerCancelAction(callback: (() -> Unit)) {
        val spinnerFragment = supportFragmentManager.fragments
            .filterIsInstance<SpinnerFragment>()
            .firstOrNull()

        spinnerFragment?.let {
            it.showCancelButton(callback)
        } ?: callback()
    }

    /**
     * The label comes from the modality's processingLabel: FACE shows auth_process_face_label. A
     * null modality falls back to the generic consent in-progress text.
     */
    internal fun showInProgressDialog(modality: Modality.Type?) {
        progressDialog = Dialog(this).apply {
            setCancelable(false)
            val dialogBinding = DialogProgressBinding.inflate(layoutInflater)
            this.setContentView(dialogBinding.root)
            window?.setBackgroundDrawableResource(R.drawable.rounded_dialog_bgr)
            dialogBinding.progressTitle.text = resources.getString(
                    modality?.let { UI_INFO.from(modality).processingLabel }
                        ?: R.string.consent_dialog_inProgress_text
            )

            window?.let {
                val layoutParams = it.attributes.apply {
                    gravity = Gravity.CENTER
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    width = 1003
                    // OR-ing keeps the flags already set on the window and adds dimming behind the
                    // dialog.
                    flags = flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                }

                // Reassigning attributes is what applies the edited layout parameters to the
                // window.
                it.attributes = layoutParams
            }
            show()
        }
    }

    /**
     * Reads others[0] and others[1] only. A list with fewer than two entries throws
     * IndexOutOfBoundsException, and extra entries are ignored.
     */
    internal fun showOtherModalityDialog(others: List<Modality.Type>, onSelected : (Modality.Type) -> Unit) {
        others.size == 2

        val firstUiInfo = UI_INFO.from(others[0])
        val secondUiInfo = UI_INFO.from(others[1])

        Dialog(this).apply {
            setCancelable(true)
            val dialogBinding = DialogOtherOptionsBinding.inflate(layoutInflater)
            this.setContentView(dialogBinding.root)
            window?.setBackgroundDrawableResource(R.drawable.rounded_dialog_bgr)

            // Stays null when the dialog is closed by back or an outside tap, since it is
            // cancelable, so onSelected is not called in that case.
            var selectedModality: Modality.Type? = null

            // onSelected fires from the decor view's detach, after dismiss has removed the dialog
            // window. The next screen is therefore opened once the sheet is gone, not from inside
            // the click.
            this.setOnShowListener {
                window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(p0: View) {
                        // nothing to do
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        selectedModality?.let(onSelected)
                    }
                })
            }

            with(dialogBinding) {
                txtFirstMethodName.text = resources.getString(firstUiInfo.dialogText)
                imgFirstMethod.setImageResource(firstUiInfo.icon)
                dialogFirstItem.setOnClickListener {
                    selectedModality = others[0]
                    this@apply.dismiss()
                }

                txtSecondMethodName.text = resources.getString(secondUiInfo.dialogText)
                imgSecondMethod.setImageResource(secondUiInfo.icon)
                dialogSecondItem.setOnClickListener {
                    selectedModality = others[1]
                    this@apply.dismiss()
                }
            }

            window?.let {
                val layoutParams = it.attributes.apply {
                    // Anchored to the bottom of the screen, unlike the centered progress dialog.
                    gravity = Gravity.BOTTOM
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    width = 1003
                    flags = flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                }

                it.attributes = layoutParams
            }

            show()
        }

    }

    /**
     * Does nothing when no dialog is tracked, and clearing the reference makes repeated calls
     * no-ops.
     */
    internal fun hideInProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Try again logs, runs completion and then dismisses. Cancel logs and hands the whole session
     * to authPresenter.cancel.
     */
    internal fun createConsentErrorDialog(completion: () -> Unit): Dialog {
        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE) // Remove title bar

        val dialogBinding = ErrorDialogBinding.inflate(dialog.layoutInflater)
        dialog.setContentView(dialogBinding.root)
        dialog.window?.setBackgroundDrawableResource(R.drawable.rounded_dialog_bgr)

        dialogBinding.run {
            actionButtonTryAgain.run {
                text = context.getString(R.string.consent_dialog_error_button_try_again)
                setOnClickListener {
                    Log.i(Workflow.consent, "User tapped on Try again button")
                    completion()
                    dialog.dismiss()
                }
            }

            actionButtonCancel.run {
                text = context.getString(R.string.consent_dialog_error_button_cancel)
                setOnClickListener {
                    Log.i(Workflow.consent, "User tapped on Cancel button")

                    authPresenter.cancel()
                }
            }

        }

        return dialog
    }

    /**
     * When the permission is already held, onGranted runs synchronously. Otherwise an explanatory
     * dialog comes first, and the system prompt appears only if the user agrees there. Declining
     * either the dialog or the system prompt reports CameraPermissionError.
     */
    internal fun askFacialBioPermissions(onGranted : () -> Unit, onError : ((LivenessError) -> Unit)? = null) {
        Log.i(Workflow.epcs, "Check camera permission")
        if (checkFacialBioPermissionsGranted()) {
            Log.i(Workflow.epcs, "Camera permission granted")
            onGranted()
        } else {
            createCameraPermissionDialog { granted ->
                if (granted) {
                    requestCameraPermission { granted ->
                        runOnUiThread {
                            Log.i(Workflow.epcs, "Camera permission granted? $granted")
                            if (granted) {
                                onGranted()
                            } else {
                                onError?.invoke(LivenessError.CameraPermissionError)
                            }
                        }
                    }
                } else {
                    Log.i(Workflow.epcs, "Camera permission error")
                    onError?.invoke(LivenessError.CameraPermissionError)
                }
            }.show()
        }
    }


    private fun checkFacialBioPermissionsGranted(): Boolean {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Not cancelable, so only the two buttons close it. Each one closes the dialog before
     * reporting the choice.
     */
    private fun createCameraPermissionDialog(callback: (Boolean) -> Unit): Dialog {
        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialog.setContentView(com.zenvovo.facial_biometric.R.layout.camera_permission_dialog)
        dialog.window?.setBackgroundDrawableResource(com.zenvovo.facial_biometric.R.drawable.dialog_round_bgr)

        // The !! requires the layout to contain both button ids; without them this throws when the
        // dialog is built.
        dialog.findViewById<MaterialButton>(com.zenvovo.facial_biometric.R.id.positiveButton)!!.setOnClickListener {
            dialog.dismiss()
            callback(true)
        }
        dialog.findViewById<MaterialButton>(com.zenvovo.facial_biometric.R.id.negativeButton)!!.setOnClickListener {
            dialog.cancel()
            callback(false)
        }

        return dialog
    }

    /**
     * The progress dialog is shown before the key request. The presenter's Base64 key string is
     * decoded and stored for the next encryptImageData call.
     */
    override fun onFaceCaptured() {
        showInProgressDialog(Modality.Type.FACE)
        authPresenter.initFaceModality(imprSN) {
            faceAuthKey = Base64.decode(it, Base64.DEFAULT)
        }
    }

    override fun requestCameraPermission(callback: ((Boolean) -> Unit)?) {
        // The code is drawn from 0 to 999, and a result is reported as granted only if its code
        // matches this one.
        val requestCode = Random.nextInt(0, 1000)
        cameraPermissionsCallback = { code: Int, granted: Boolean ->
            callback?.invoke(code == requestCode && granted)
            cameraPermissionsCallback = null
        }
        requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
    }

    /**
     * Without a stored key, completion gets null. The key is consumed after one use, so a second
     * call without a new capture also gets null.
     */
    override fun encryptImageData(imageData: ByteArray, completion: (ByteArray?) -> Unit) {

        if (faceAuthKey == null) {
            Log.e(Workflow.epcs, "Face auth key is not set")
            completion(null)
            return
        }

        // The !! throws if epcsDelegate was cleared after onCreate.
        val encryptedImageData = epcsDelegate!!.encryptWithImprEncryptedKey(imageData, faceAuthKey!!)

        faceAuthKey = null
        completion(encryptedImageData)
    }

    /**
     * Submits the face modality with the liveness image id. A current-factor error offers a retry
     * that restarts the face fragment, and completion hides the progress dialog shown in
     * onFaceCaptured.
     */
    override fun onFaceBiometricSuccess(imageId: String, operationId: String) {
        authPresenter.auth(
            Modality.face(imageId),
            onCurrentFactorError = {
                val dialog = createAuthRetryDialog { fragments.restartFaceFragment() }
                dialog.show()
            },
            completion = { hideInProgressDialog() }
        )
    }

    override fun onFaceBiometricError(error: LivenessError) {
        // Clearing here stops a key fetched for a failed capture from being used by a later one.
        faceAuthKey = null
        authPresenter.handleError(
            ApplexError.FaceLivenessProcessingError(error.codeValue.code),
            onCurrentFactorError = {
                val dialog = createAuthRetryDialog { fragments.restartFaceFragment() }
                dialog.show()
            },
            completion = { hideInProgressDialog() }
        )
    }

    /**
     * One object supplies both the image-encryption callback and the serial-number operations used
     * in onCreate.
     */
    interface IDelegate: LivenessActivity.ICryptoDelegate, IImprSnOperations
}
