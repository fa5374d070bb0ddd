package com.zenvovo.facial_biometric.models

import com.zenvovo.cloud.error.FaceBioError

/**
 * Lists the liveness failure kinds, each paired with a FaceBioError of the same name that is built
 * once when the enum loads and read through codeValue.
 */
enum class LivenessError(val codeValue: FaceBioError) {
	UnknownError(FaceBioError.UnknownError()),
	NotLive(FaceBioError.NotLive()),
	LivenessServiceError(FaceBioError.LivenessServiceError()),
	StorageServiceError(FaceBioError.StorageServiceError()),
	CameraCancelled(FaceBioError.CameraCancelled()),
	CameraPermissionError(FaceBioError.CameraPermissionError())
}
