package app.face.quality;

import imaging.face.core.Row;

/**
 * Profile fields read and written by the capture model.
 */
public enum ProfileField implements Row {
    EYE_SEPARATION(1),
    EYE_AXIS_LOCATION_RATIO(2),
    IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO(3);

    private final int code;

    ProfileField(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
