package app.face.quality;

import imaging.face.core.Column;

/**
 * Which value of a profile field is meant.
 */
public enum ValueMode implements Column {
    MIN(0),
    PREFERRED(1),
    MAX(2);

    private final int code;

    ValueMode(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }
}
