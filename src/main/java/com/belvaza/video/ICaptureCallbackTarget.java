package com.belvaza.video;

/**
 * Receives the results of a capture.
 */
public interface ICaptureCallbackTarget {
    void captureCallback(IVideo.ICamera camera, IVideo.IResults results, ErrorCode errorCode);
}
