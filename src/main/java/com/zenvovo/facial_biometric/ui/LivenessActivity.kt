/*
 * Runs the face liveness flow that a biometric notification starts. onStart takes the notification
 * data out of RAM storage by the intent's NOTIFICATION_ID. processNotificationData then builds a
 * NotificationsController and, when that controller reports enrolling, shows an intro dialog
 * before asking for camera permission and adding a LivenessFragment. The fragment calls back
 * through ILivenessContract.IDelegate for permission, image encryption and the final success or
 * error. Each outcome is reported through the controller and shown in a result dialog whose button
 * finishes the activity.
 */
package com.zenvovo.facial_biometric.ui

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Base64
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import com.zenvovo.cloud.Cloud
import com.zenvovo.common.interfaces.IImprCryptoOperations
import com.zenvovo.common.notificationData.BiometricNotificationData
import com.zenvovo.common.notificationData.NotificationDataParseException
import com.zenvovo.common.ramStorage.IRamStorage
import com.zenvovo.common.ramStorage.RamStorage
import com.zenvovo.facial_biometric.R
import com.zenvovo.facial_biometric.databinding.ActivityLivenessBinding
import com.zenvovo.facial_biometric.models.LivenessError
import com.zenvovo.facial_biometric.models.NotificationsController
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import kotlin.math.abs
import kotlin.random.Random

/**
 * Every constructor parameter has a default, so Kotlin also emits the no-argument constructor the
 * platform needs, while another IRamStorage can still be passed in directly.
 */
class LivenessActivity(private val notificationStorage: IRamStorage = RamStorage.getInstance()) : AppCompatActivity(),
    ILivenessContract.IDelegate {

    interface ICryptoDelegate : IImprCryptoOperations

    private var facialBioFragment: LivenessFragment? = null
    /**
     * Holds the request code and callback of the single pending permission request; a new request
     * overwrites an older one that has not yet been answered.
     */
    private var cameraPermissionCallback: Pair<Int, ((Boolean) -> Unit)?>? = null
    private lateinit var binding: ActivityLivenessBinding

    /**
     * Only one dialog is tracked at a time; every path that shows a dialog first dismisses the
     * current one, and every path that closes one sets this back to null.
     */
    private var activeDialog: Dialog? = null
    private var notificationsCtl: NotificationsController? = null

    private fun setActivityBackground(bgr: Bitmap?) {
        binding.root.background = BitmapDrawable(resources, bgr)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The capture fragment is not restored: it is built only for a notification, in onStart.
        super.onCreate(null)

        binding = ActivityLivenessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Uses whatever bitmap was last given to setDialogsBackground; a later call does not
        // change an activity that has already been created.
        setActivityBackground(dialogsBackground)
    }

    override fun onStart() {
        super.onStart()

        if (intent == null) {
            Log.w(Workflow.facialBio, "LivenessActivity started without intent")
            finish()
            return
        }

        // launch face_bio workflow
        livenessActivity = this

        val pushNotificationData = parsePushNotificationData(intent)
        if (pushNotificationData != null) {
            // The notification was already popped from storage; clearing the intent as well keeps
            // the same data from being handled again.
            intent = null
            processNotificationData(pushNotificationData)
        }
    }

    /**
     * The static reference is dropped first so getActiveActivity no longer returns an activity
     * that is being destroyed.
     */
    override fun onDestroy() {
        livenessActivity = null
        facialBioFragment?.cleanup()
        activeDialog?.dismiss()
        activeDialog = null

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        cameraPermissionCallback?.let { (permissionRequestId, callback) ->
            if (requestCode != permissionRequestId) {
                return
            }

            // Counts as granted only for exactly one result that is PERMISSION_GRANTED; an empty
            // result array counts as denied.
            val granted = grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED

            // don't keep callback referenced too long
            callback?.invoke(granted)
            cameraPermissionCallback = null
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Leaving while any fragment is attached reports CameraCancelled; with no fragment
        // attached, nothing is reported.
        if (supportFragmentManager.fragments.size > 0) {
            notificationsCtl?.respondError(LivenessError.CameraCancelled)
        }

        super.onBackPressed()
    }

    /**
     * An unknown host URL is logged and ignored, leaving any flow that is already running
     * untouched. Otherwise the old dialog and fragment are torn down before the new controller
     * replaces the old one.
     */
    fun processNotificationData(notificationData: BiometricNotificationData) {
        val cloudType = Cloud.getCloudForServiceUrl(notificationData.livenessHostUrl)
        if (cloudType == null) {
            Log.e(Workflow.facialBio, "Unable to parse cloud type from hostURL: ${notificationData.livenessHostUrl}")
            return
        }

        activeDialog?.dismiss()
        activeDialog = null
        facialBioFragment?.hide()
        facialBioFragment = null

        val controller = NotificationsController(notificationData, cloudType)
        notificationsCtl = controller
        if (controller.isEnrolling()) {
            showIntroDialog(this@LivenessActivity) {
                startFacialBioFragment()
            }
        } else {
            startFacialBioFragment()
        }
    }

    private fun showIntroDialog(activity: Activity, onContinue: () -> Unit) {
        activeDialog?.dismiss()
        Log.i(Workflow.facialBio, "Show Introduction dialog")

        activeDialog = Dialog(activity).apply {
            // The dialog cannot be cancelled, so the only way forward is the continueEnrolling
            // button; the layout must contain that button or the !! throws.
            setCancelable(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.intro_dialog)
            window?.setBackgroundDrawableResource(R.drawable.dialog_round_bgr)

            findViewById<Button>(R.id.continueEnrolling)!!.setOnClickListener {
                dismiss()
                activeDialog = null
                onContinue.invoke()
            }
        }

        activeDialog?.show()
    }

    private fun showPositiveDialog() {
        activeDialog?.dismiss()
        facialBioFragment?.hideProgressDialog()

        Log.i(Workflow.facialBio, "Show positive result dialog")

        // A null controller makes this comparison false, so the verifying texts are used.
        val (title, text) = if (notificationsCtl?.isEnrolling() == true) {
            Pair(
                getString(R.string.result_dialog_title_positive_enrolling),
                getString(R.string.result_dialog_text_positive_enrolling)
            )
        } else {
            Pair(
                getString(R.string.result_dialog_title_positive_verifying),
                getString(R.string.result_dialog_text_positive_verifying)
            )
        }

        // When no fragment exists this is null and no dialog appears. The dialog's button closes
        // it and finishes the activity.
        activeDialog = facialBioFragment?.createResultDialog(title, text,
            AppCompatResources.getDrawable(this, R.drawable.green_checkmark_icon)) { d ->
            d.dismiss()
            activeDialog = null

            finish()
        }

        activeDialog?.show()
    }

    private fun showNegativeDialog() {
        activeDialog?.dismiss()
        facialBioFragment?.hideProgressDialog()

        Log.i(Workflow.facialBio, "Show negative result dialog")

        // Only the ENROLL_BIO_FACE and AUTH_BIO_FACE categories have texts; any other category, or
        // a missing controller, shows "...".
        val text = when (notificationsCtl?.notificationData?.category) {
            "ENROLL_BIO_FACE" -> getString(R.string.result_dialog_text_negative_enrolling)
            "AUTH_BIO_FACE" -> getString(R.string.result_dialog_text_negative_verifying)
            else -> "..."
        }
        val title = getString(R.string.result_dialog_title_negative)

        activeDialog = facialBioFragment?.createResultDialog(
            title, text,
            AppCompatResources.getDrawable(this, R.drawable.ic_caution)
        ) {
            it.dismiss()
            activeDialog = null

            finish()
        }

        activeDialog?.show()
    }

    private fun startFacialBioFragment() {
        LivenessFragment.askFacialBioPermissions(
            this, {
                // processNotificationData already checked this URL, so the throw is reached only
                // if the data no longer maps to a cloud. notificationsCtl must have been set
                // before this point.
                val cloudType = Cloud.getCloudForServiceUrl(notificationsCtl!!.notificationData.livenessHostUrl)
                    ?: throw NotificationDataParseException()
                facialBioFragment = LivenessFragment(this, cloudType)
                facialBioFragment!!.delegate = this

                supportFragmentManager
                    .beginTransaction().add(R.id.content_container, facialBioFragment!!)
                    .commitAllowingStateLoss()

                facialBioFragment!!.setupCancelButton("Cancel") {
                    notificationsCtl?.respondError(LivenessError.CameraCancelled)
                    finish()
                }
            },
            {
                // A denied permission is reported as UnknownError and closes the activity.
                notificationsCtl?.respondError(LivenessError.UnknownError)
                finish()
            })
    }

    private fun parsePushNotificationData(intent: Intent): BiometricNotificationData? {
        // A missing extra gives null. A present extra is popped, which removes the entry from
        // storage; if storage holds nothing for that id, null is returned.
        if (!intent.hasExtra("NOTIFICATION_ID")) {
            return null
        }

        val id = intent.getIntExtra("NOTIFICATION_ID", -1)
        return notificationStorage.pop(id) as BiometricNotificationData?
    }

    override fun requestCameraPermission(callback: ((Boolean) -> Unit)?) {
        // A new random code per request ties the answer in onRequestPermissionsResult to this
        // callback.
        val id = abs(Random.nextInt())
        cameraPermissionCallback = Pair(id, callback)

        requestPermissions(arrayOf(Manifest.permission.CAMERA), id)
    }

    override fun encryptImageData(imageData: ByteArray, completion: (ByteArray?) -> Unit) {
        // The key is Base64 text from the notification. Completion runs synchronously, and both
        // the controller and the static cryptoDelegate must already be set.
        val encKey = Base64.decode(notificationsCtl!!.notificationData.imageEncryptionKey, Base64.DEFAULT)
        completion(cryptoDelegate!!.encryptWithImprEncryptedKey(imageData, encKey))
    }

    override fun onFaceBiometricSuccess(imageId: String, operationId: String) {
        // Success is reported before waiting on the operation. The wait passes 30.0 as its limit,
        // with units defined by LivenessFragment.
        notificationsCtl?.respondSuccess(imageId, operationId)

        facialBioFragment?.waitBioOperationFinish(operationId, 30.0) { operationState ->
            if (!operationState.hasResult()) {
                facialBioFragment?.hideProgressDialog()
                return@waitBioOperationFinish
            }

            if (operationState == OperationState.Succeeded) {
                showPositiveDialog()
            } else {
                showNegativeDialog()
            }
        }
    }

    override fun onFaceBiometricError(error: LivenessError) {
        // The error is reported first, then shown.
        notificationsCtl?.respondError(error)
        showNegativeDialog()
    }

    /**
     * Nothing has to happen when a face is captured; the result arrives later through
     * onFaceBiometricSuccess or onFaceBiometricError.
     */
    override fun onFaceCaptured() {
    }

    companion object {
        /**
         * Set in onStart and cleared in onDestroy, so getActiveActivity returns only a started
         * activity that has not been destroyed.
         */
        private var livenessActivity: LivenessActivity? = null

        private var dialogsBackground: Bitmap? = null

        @JvmStatic
        fun getActiveActivity(): LivenessActivity? = livenessActivity

        @JvmStatic
        fun setDialogsBackground(background: Bitmap?) {
            dialogsBackground = background
        }

        /**
         * Shared by every instance; the host must set it before encryptImageData runs, or its !!
         * throws.
         */
        @JvmStatic
        var cryptoDelegate: ICryptoDelegate? = null
    }
}
