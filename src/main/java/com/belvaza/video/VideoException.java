package com.belvaza.video;

/**
 * Error raised by the video (autocapture) library; it carries the library's error code.
 */
public class VideoException extends Exception {
    private final ErrorCode errorCode;

    public VideoException(ErrorCode errorCode) {
        super(errorCode == null ? "unknown video error" : errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
