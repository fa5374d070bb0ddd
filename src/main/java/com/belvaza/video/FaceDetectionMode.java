package com.belvaza.video;

/**
 * Which face the detector follows when several are found.
 */
public enum FaceDetectionMode {
    DOMINANT_FACE_BY_SIZE(0),
    LOCKED_FACE_BY_SIZE(1);

    private final int value;

    FaceDetectionMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** @return the mode with this code, or null for an unknown code. */
    public static FaceDetectionMode fromValue(int value) {
        for (FaceDetectionMode mode : values()) {
            if (mode.value == value) return mode;
        }
        return null;
    }
}
