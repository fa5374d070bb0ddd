package com.belvaza.face_liveness.api.interfaces;

/**
 * Receives the device position (tilt) while the workflow waits for the device to be in position.
 */
public interface DevicePositionCallback {
    void onDevicePositionCallback(float position);
}
