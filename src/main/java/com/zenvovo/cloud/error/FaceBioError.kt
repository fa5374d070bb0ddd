package com.zenvovo.cloud.error

/**
 * Why a face-biometric push was not answered with an image: the code goes to the CTS as the
 * answer's reason.
 */
open class FaceBioError(val code: String) {
    class UnknownError : FaceBioError("UnknownError")
    class NotLive : FaceBioError("NotLive")
    class LivenessServiceError : FaceBioError("LivenessServiceError")
    class StorageServiceError : FaceBioError("StorageServiceError")
    class CameraCancelled : FaceBioError("CameraCancelled")
    class CameraPermissionError : FaceBioError("CameraPermissionError")
    class PushCancelled : FaceBioError("PushCancelled")
}
