/*
 * Answers a biometric push notification through the Cloud's cts service, sending either an
 * accepted response with upload and operation IDs or a rejected one carrying an error. Both paths
 * go through one private method.
 */
package com.zenvovo.facial_biometric.models

import com.zenvovo.cloud.Cloud
import com.zenvovo.cloud.error.FaceBioError
import com.zenvovo.common.notificationData.BiometricNotificationData

/**
 * Wrapper class around Cloud class notifications
 */
class NotificationsController(val notificationData: BiometricNotificationData,
                              private val currentCloud: Cloud) {

	fun isEnrolling(): Boolean {
		// The category must equal the string exactly; any other value counts as not enrolling.
		return notificationData.category == "ENROLL_BIO_FACE"
	}

	fun respondSuccess(imageId: String, operationId: String){
		sendDataPushNotificationResponse(true, imageId, operationId, null)
	}

	fun respondError(error: LivenessError){
		// A rejection sends empty strings in place of the upload and operation IDs.
		sendDataPushNotificationResponse(false, "", "", error.codeValue)
	}

	private fun sendDataPushNotificationResponse(isAccepted: Boolean, uploadId: String,
																							 operationId: String, error: FaceBioError?){
		// The notification's hotp goes out only with accepted responses.
		val hotp = if (isAccepted) notificationData.hotp else null
		currentCloud.cts.sendFaceBioPushResponse(notificationData.getID(), isAccepted, hotp,
			uploadId, operationId, error)
	}
}
