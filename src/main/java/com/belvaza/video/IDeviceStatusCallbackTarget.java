package com.belvaza.video;

/**
 * Receives the status changes of a camera.
 */
public interface IDeviceStatusCallbackTarget {
    void deviceStatusCallback(IVideo.ICamera camera, DeviceStatus status);
}
