package face.quality;

/**
 * Image encodings the face image library produces; getCode() is the code it takes.
 */
public enum EncodingFormat {
    BMP(2),
    JPEG(4);

    private final int code;

    EncodingFormat(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
