package com.belvaza.video;

/**
 * Per-frame feedback of the autocapture analysis. The declaration order is the order the
 * feedback mapping relies on (it switches on ordinal()); the value is the library's code.
 */
public enum AutocaptureFeedback {
    UNKNOWN,
    COMPLIANT_IMAGE,
    CAPTURE_IMAGE,
    RESERVED_3,
    NO_FACE_DETECTED,
    MULTIPLE_FACES_DETECTED,
    INVALID_POSE,
    FACE_TOO_FAR,
    FACE_TOO_CLOSE,
    FACE_ON_LEFT,
    FACE_ON_RIGHT,
    FACE_TOO_HIGH,
    FACE_TOO_LOW,
    INSUFFICIENT_LIGHTING,
    LIGHT_TOO_BRIGHT,
    TOO_MUCH_BLUR,
    RESERVED_16,
    RESERVED_17,
    SMILE_PRESENT,
    RESERVED_19,
    FOREHEAD_COVERING,
    RESERVED_21,
    BACKGROUND_TOO_BRIGHT,
    BACKGROUND_TOO_DARK,
    RESERVED_24,
    RESERVED_25,
    RESERVED_26,
    RESERVED_27,
    RESERVED_28,
    LEFT_EYE_CLOSED,
    RIGHT_EYE_CLOSED,
    LEFT_EYE_OBSTRUCTED,
    RIGHT_EYE_OBSTRUCTED,
    RESERVED_33,
    HEAVY_FRAMES,
    GLARE,
    DARK_GLASSES,
    RESERVED_37,
    RESERVED_38,
    FACIAL_SHADOWING,
    RESERVED_40,
    UNNATURAL_LIGHTING_COLOR;

    public int getValue() {
        return ordinal();
    }

    /** @return the feedback with this code, or null for an unknown code. */
    public static AutocaptureFeedback fromValue(int value) {
        AutocaptureFeedback[] all = values();
        return value >= 0 && value < all.length ? all[value] : null;
    }
}
