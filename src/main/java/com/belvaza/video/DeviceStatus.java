package com.belvaza.video;

/**
 * Status of a camera; the value is the library's code.
 */
public enum DeviceStatus {
    CLOSED(0),
    OPENED(1),
    PREVIEWING(2),
    CAPTURING(3);

    private final int value;

    DeviceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** @return the status with this code, or null for an unknown code. */
    public static DeviceStatus fromValue(int value) {
        for (DeviceStatus status : values()) {
            if (status.value == value) return status;
        }
        return null;
    }
}
