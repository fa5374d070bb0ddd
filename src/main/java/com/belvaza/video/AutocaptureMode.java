package com.belvaza.video;

/**
 * How the library reacts to compliant frames: OBSERVER only reports feedback.
 */
public enum AutocaptureMode {
    OFF(0),
    OBSERVER(1),
    CAPTURE(2);

    private final int value;

    AutocaptureMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
