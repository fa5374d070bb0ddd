/*
 * Runs a face-capture screen as a Fragment that cannot be constructed unless the camera permission
 * is already held, and passes most of its lifecycle callbacks on to a LivenessPresenter it builds
 * with the same cloud and handler. A companion helper checks that permission and, when it is
 * missing, shows a confirmation dialog before asking the host activity, through
 * ILivenessContract.IDelegate, to request it. Callers may configure the cancel and
 * alternative-method buttons at any time. If the view is not inflated yet, those setups are queued
 * and replayed in initViews during onCreateView. The presenter drives feedback, progress and
 * result dialogs back through this fragment, and outcomes reach the activity only when it
 * implements the matching delegate interface.
 */
package com.zenvovo.facial_biometric.ui

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.button.MaterialButton
import com.zenvovo.cloud.Cloud
import com.zenvovo.facial_biometric.R
import com.zenvovo.facial_biometric.databinding.FragmentLivenessBinding
import com.zenvovo.facial_biometric.models.LivenessError
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow

/**
 * The parent activity is used only for the permission check in init. mainLoopHandler defaults to a
 * handler on the main looper and is handed to the presenter.
 */
class LivenessFragment(
    parent: Activity,
    internal val cloud: Cloud,
    mainLoopHandler: Handler =
        Handler(
            Looper.getMainLooper()
        )
) : Fragment() {

    /**
     * Stays null until onCreateView runs initViews, so the dialog helpers, hide and
     * setStatusBarVisible do nothing before then.
     */
    internal var activity: FragmentActivity? = null
    /**
     * Non-null only between onCreateView and onDestroyView. The setup methods test it to decide
     * whether to apply a change now or queue it.
     */
    private var binding: FragmentLivenessBinding? = null
    /**
     * Must be assigned before encryptImageData is called, because that method dereferences it with
     * !!.
     */
    var delegate: ILivenessContract.ICryptoOperations? = null
    private var progressDialog: Dialog? = null
    /**
     * Created at construction, so presenter calls can start as soon as the view exists.
     */
    private var presenter: LivenessPresenter = LivenessPresenter(this, cloud, mainLoopHandler)
    // Button setups requested before the view binding exists, applied in initViews
    private var pendingSetupOperations = mutableListOf<() -> Unit>()
    /**
     * When false, showProgressDialog shows nothing, and hideProgressDialog then finds no dialog to
     * dismiss.
     */
    var showProgressIndicator = true

    companion object {
        /**
         * Calls onGranted at once if the permission is held. Otherwise it asks the user first and
         * then requests the permission through IDelegate. If parent does not implement IDelegate,
         * the request is skipped and neither callback fires.
         */
        fun askFacialBioPermissions(
            parent: Activity,
            onGranted: (() -> Unit),
            onError: ((error: LivenessError) -> Unit)? = null
        ) {
            Log.i(Workflow.facialBio, "Check camera permission")
            val delegate = parent as? ILivenessContract.IDelegate
            val cryptoDelegate = parent as? ILivenessContract.ICryptoOperations
            val resultDelegate = parent as? ILivenessContract.IResultDelegate
            if (checkFacialBioPermissionsGranted(parent)) {
                Log.i(Workflow.facialBio, "Camera permission granted")
                onGranted()
            } else {
                // The dialog is not cancelable, so only its two buttons can close it and trigger
                // the callback.
                createCameraPermissionDialog(parent) { activation ->
                    if (activation) {
                        (parent as? ILivenessContract.IDelegate)?.requestCameraPermission { granted ->
                            parent.runOnUiThread {
                                Log.i(Workflow.facialBio, "Camera permission granted? $granted")
                                if (granted) {
                                    onGranted()
                                } else {
                                    onError?.let { it(LivenessError.CameraPermissionError) }
                                }
                            }
                        }

                    } else {
                        Log.i(Workflow.facialBio, "Camera permission error")
                        onError?.let { it(LivenessError.CameraPermissionError) }
                    }
                }.show()
            }
        }

        fun checkFacialBioPermissionsGranted(parent: Activity): Boolean {
            return parent.checkSelfPermission(
                "android.permission.CAMERA"
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Requires camera_permission_dialog to contain positiveButton and negativeButton, since
         * both are looked up with !!. The dialog is returned unshown.
         */
        private fun createCameraPermissionDialog(parent: Activity, callback: (Boolean) -> Unit): Dialog {
            val dialog = Dialog(parent)
            dialog.setCancelable(false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.camera_permission_dialog)
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_round_bgr);
            val positiveButton = dialog.findViewById<MaterialButton>(R.id.positiveButton)!!
            positiveButton.setOnClickListener {
                dialog.dismiss()
                callback(true)
            }
            val negativeButton = dialog.findViewById<MaterialButton>(R.id.negativeButton)!!
            negativeButton.setOnClickListener {
                dialog.cancel()
                callback(false)
            }
            return dialog
        }

    }

    /**
     * Throws when the permission is missing, so callers should obtain it through
     * askFacialBioPermissions before creating the fragment.
     */
    init {
        if (!checkFacialBioPermissionsGranted(parent)) {
            throw AndroidRuntimeException("No camera permissions granted")
        }
    }


    /**
     * The alternative-method button is hidden before queued setups are replayed, so a queued
     * setupOthersButton call with a title can make it visible again. Clearing the queue stops
     * those setups from running again when a later view is created.
     */
    private fun initViews() {
        activity = requireActivity()
        val delegate = activity as? ILivenessContract.IDelegate
        val cryptoDelegate = activity as? ILivenessContract.ICryptoOperations
        binding?.apply {
            choseAuthMethodButton.visibility = View.GONE
            pendingSetupOperations.forEach {
                it()
            }
            pendingSetupOperations.clear()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Log.i(Workflow.facialBio, "Face capturing screen created")
        // attachToParent is false because the fragment manager adds the returned root to the
        // container.
        binding = FragmentLivenessBinding.inflate(inflater, container, false)
        initViews()
        // Called after initViews so that binding and activity are already set when the presenter
        // starts.
        presenter.create()
        return binding!!.root
    }

    override fun onStart() {
        super.onStart()
        // Hides the status bar while the screen is started. onStop shows it again.
        setStatusBarVisible(false)
        presenter.start()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onStop() {
        super.onStop()
        setStatusBarVisible(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is told before binding is cleared. After this, button setups are queued
        // until a new view is created.
        presenter.onDestroy()
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        presenter.onDetach()
    }

    private fun setStatusBarVisible(isVisible: Boolean) {
        activity?.window?.let {
            val windowInsetsController = WindowCompat.getInsetsController(it, it.decorView)!!
            // With this behavior, a swipe shows the hidden bars temporarily.
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (isVisible) {
                windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
            } else {
                windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
            }
        }
    }

    fun cleanup() {
        presenter.cancelWaitOperation()
    }

    internal val frameLayout: FrameLayout
        get() {
            // Throws if read while no view exists, that is, before onCreateView or after
            // onDestroyView.
            return binding!!.knomiContainer
        }

    internal fun showFeedback(msg: String) {
        binding?.let {
            // The message is shown only while the presenter reports a workflow in progress and the
            // text is non-empty. In every other case the message view is hidden.
            if (presenter.isWorkflowInProgress and msg.isNotEmpty()) {
                it.message.text = msg
                it.message.visibility = View.VISIBLE
            } else {
                it.message.visibility = View.GONE
            }
        }
    }

    fun hide() {
        hideProgressDialog()
        // commitAllowingStateLoss lets the removal go through even after the activity has saved
        // its state. Nothing happens if activity is null.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)
            ?.commitAllowingStateLoss()
    }

    fun setupCancelButton(title: String, action: (() -> Unit)) {
        val operation: () -> Unit = {
            binding!!.cancelButton.let {
                it.text = title
                it.setOnClickListener {
                    action()
                }
            }
        }
        if (binding == null) {
            pendingSetupOperations.add(operation)
        } else {
            operation()
        }
    }

    fun setupOthersButton(title: String, action: (() -> Unit)) {
        val operation: () -> Unit = {
            binding?.let {
                // An empty title hides the alternative-method button instead of showing an
                // unlabeled one.
                if (title.isEmpty()) {
                    it.choseAuthMethodButton.visibility = View.GONE
                } else {
                    it.choseAuthMethodButton.visibility = View.VISIBLE
                    it.choseAuthMethodButton.text = title
                    it.choseAuthMethodButton.setOnClickListener {
                        action()
                    }
                }
            }
        }
        if (binding == null) {
            pendingSetupOperations.add(operation)
        } else {
            operation()
        }
    }

    fun showProgressDialog() {
        // Needs activity, so calling this before onCreateView shows nothing.
        if (showProgressIndicator && activity != null) {
            Log.i(Workflow.facialBio, "Show progress dialog")
            val dialog = Dialog(activity!!)
            dialog.setCancelable(false)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.progress_dialog)
            dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_round_bgr);
            progressDialog = dialog
            progressDialog?.show()
        }
    }

    fun hideProgressDialog() {
        // Returns early when no dialog is held, so repeated calls dismiss and log only once.
        if (progressDialog == null)
            return
        Log.i(Workflow.facialBio, "Hide progress dialog")
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Returns null when there is no activity. The dialog is returned unshown, so the caller must
     * show it. timeout is in milliseconds, and the default 15000 is 15 seconds.
     */
    internal fun createResultDialog(
        title: String,
        msg: String,
        image: Drawable?,
        timeout: Long = 15000,
        action: ((dialog: Dialog) -> Unit)
    ): Dialog? {
        if (activity == null)
            return null
        val dialog = Dialog(activity!!)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.result_dialog)
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_round_bgr)
        val resultImage = dialog.findViewById<AppCompatImageView>(R.id.image)!!
        resultImage.setImageDrawable(image)
        val resultTitle = dialog.findViewById<AppCompatTextView>(R.id.title)!!
        resultTitle.text = title
        val resultMessage = dialog.findViewById<AppCompatTextView>(R.id.message)!!
        resultMessage.text = msg

        // Runs the action only once, either on button click or on timeout
        var continueAction: (() -> Unit)? = {
            action(dialog)
        }
        val actionButton = dialog.findViewById<MaterialButton>(R.id.actionButton)!!
        actionButton.setOnClickListener {
            continueAction?.let { it() }
            continueAction = null
        }
        // The timer starts when the dialog is created, not when it is shown, and it runs even if
        // the dialog is never displayed.
        presenter.mainLoopHandler.postDelayed({
            continueAction?.let { it() }
            continueAction = null
        }, timeout)
        return dialog
    }

    internal fun encryptImageData(
        imageData: ByteArray,
        completion: ((encryptedDate: ByteArray?) -> Unit)
    ) {
        // Passes the completion straight through to the delegate; the encrypted bytes may be null.
        delegate!!.encryptImageData(imageData, completion)
    }

    fun getBioOperationStatus(
        bioOperationId: String,
        onContinue: () -> Unit,
        onFinish: (OperationState) -> Unit,
        onError: (String) -> Unit
    ) {
        // Delegates to the presenter, which decides which of the three callbacks to invoke.
        presenter.getBioOperationStatus(bioOperationId, onContinue, onFinish, onError)
    }

    fun waitBioOperationFinish(
        operationId: String,
        timeoutSec: Double,
        onFinish: (OperationState) -> Unit
    ) {
        // timeoutSec is a value in seconds and is passed unchanged to the presenter.
        presenter.waitBioOperationFinish(operationId, timeoutSec, onFinish)
    }

    internal fun onFaceCaptured() {
        (activity as? ILivenessContract.IDelegate)?.onFaceCaptured()
    }

    internal fun onFaceBiometricSuccess(imageId: String, operationId: String) {
        Log.i(Workflow.facialBio, "Face biometric finished with success")
        (activity as? ILivenessContract.IResultDelegate)?.onFaceBiometricSuccess(
            imageId,
            operationId
        )
    }

    internal fun onFaceBiometricError(error: LivenessError) {
        Log.i(Workflow.facialBio, "Face biometric finished with error: $error")
        (activity as? ILivenessContract.IResultDelegate)?.onFaceBiometricError(error)
    }
}
