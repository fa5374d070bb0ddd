package com.zenvovo.common.notificationData

import android.os.Bundle

import com.zenvovo.common.interfaces.IImprOtpOperations

/**
 * A face-biometric push (ENROLL_BIO_FACE or AUTH_BIO_FACE): the text to show, the liveness
 * service's host and the key (Base64) that the captured image is encrypted with.
 */
class BiometricNotificationData(bundle: Bundle, otp: IImprOtpOperations) : NotificationData(
    bundle.getString(PUSH_ID_FIELD),
    bundle.getString("category"),
    bundle.getString("challenge"),
    otp
) {
    val text: String? = bundle.getString("text")

    val livenessHostUrl: String? = bundle.getString("livenessHostUrl")

    val imageEncryptionKey: String? = bundle.getString("imageEncryptionKey")

    val isEnrollment: Boolean
        get() = category == ENROLL_BIO_FACE

    companion object {
        const val PUSH_ID_FIELD = "pushId"
        private const val ENROLL_BIO_FACE = "ENROLL_BIO_FACE"
        private const val AUTH_BIO_FACE = "AUTH_BIO_FACE"

        @JvmStatic
        fun isSupportCategory(category: String?): Boolean =
            category == ENROLL_BIO_FACE || category == AUTH_BIO_FACE
    }
}
