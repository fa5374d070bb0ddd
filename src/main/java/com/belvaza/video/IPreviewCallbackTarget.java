package com.belvaza.video;

/**
 * Receives the analysis results of each preview frame.
 */
public interface IPreviewCallbackTarget {
    void previewCallback(IVideo.ICamera camera, IVideo.IResults results, ErrorCode errorCode);
}
