package com.belvaza.video;

/**
 * Camera properties whose values can be listed and selected by index.
 */
public enum CameraProperty {
    ROTATION_ANGLE(0),
    CAPTURE_WIDTH(1),
    CAPTURE_HEIGHT(2),
    PREVIEW_WIDTH(3),
    PREVIEW_HEIGHT(4);

    private final int value;

    CameraProperty(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
