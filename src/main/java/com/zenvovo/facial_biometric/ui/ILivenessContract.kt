/*
 * Declares the callbacks a liveness screen reports to: a result delegate for success or error, an
 * image-encryption hook that answers through a completion, and a full delegate combining both with
 * capture and camera-permission requests.
 */
package com.zenvovo.facial_biometric.ui

import com.zenvovo.facial_biometric.models.LivenessError

interface ILivenessContract {
	interface IResultDelegate {
		fun onFaceBiometricSuccess(imageId: String, operationId: String)
		fun onFaceBiometricError(error: LivenessError)
	}
	interface ICryptoOperations {
		fun encryptImageData(imageData: ByteArray, completion: (encryptedImage: ByteArray?) -> Unit)
	}
	interface IDelegate : IResultDelegate, ICryptoOperations {
		fun onFaceCaptured()
		/**
		 * Callers may omit the callback, since it defaults to null.
		 */
		fun requestCameraPermission(callback: ((Boolean) -> Unit)? = null)
	}
}
