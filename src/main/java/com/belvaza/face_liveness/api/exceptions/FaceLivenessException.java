package com.belvaza.face_liveness.api.exceptions;

/**
 * Error raised by the face liveness API; it carries one of the error codes below.
 */
public class FaceLivenessException extends Exception {

    /**
     * Error codes of the face liveness API.
     */
    public enum ErrorCode {
        ApiNotBound,
        CameraInUse,
        ClassifierDataFileNotFound,
        CouldNotCreateServerPackage,
        FeedbackCallbackNotSet,
        InsufficientCameraPermission,
        InvalidApi,
        InvalidEncryptionType,
        InvalidKey,
        InvalidProperty,
        RecordedVideoNotAvailable,
        WorkflowInProgress,
        WorkflowInvalid,
        WorkflowStateCallbackNotSet
    }

    private final ErrorCode errorCode;

    public FaceLivenessException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
