package com.belvaza.video;

/**
 * Video image formats.
 */
public enum ImageFormat {
	/** Invalid format */
	UNDEFINED,

	/** Bitmap image */
	BMP,

	/** JPEG image */
	JPG,

	/** Raw 2D RGB */
	RAW_RGB,

	/** Raw 2D BGR */
	RAW_BGR,
	
	/** Raw 2D RGB inverted */
	RAW_RGB_INVERTED,

	/** Raw 2D BGR inverted. */
	RAW_BGR_INVERTED,

	/** Raw 2D ARGB */
	RAW_ARGB,

	/** Raw 2D BGRA */
	RAW_BGRA,

    /** Raw 2D NV21 (or YUV420SP) */
    RAW_NV21;
	/**
	 * Gets the ImageFormat object from the enum integer value.
	 *
	 * @param value The enum integer value.
	 * @return ImageFormat The ImageFormat object with the specified enum integer value.
	 */
	public static ImageFormat fromValue(int value) {

		// Codes are sparse and not ordinals, e.g. RAW_RGB is ordinal 3 but code 11, so ordinal()
		// cannot replace this switch. An unknown code returns null.
		switch (value) {
			case 0 : return UNDEFINED;
			case 2 : return BMP;
			case 4 : return JPG;
			case 11: return RAW_RGB;
			case 20: return RAW_BGR;
			case 21: return RAW_RGB_INVERTED;
			case 22: return RAW_BGR_INVERTED;
			case 23: return RAW_ARGB;
			case 24: return RAW_BGRA;
			case 25: return RAW_NV21;
			default : return null;
		}
	}

	/**
	 * Gets the enum integer value from the ImageFormat object.
	 *
	 * @return int Enum value associated with this ImageFormat object.
	 */
	public int getValue() {

		// This must mirror fromValue. A new constant without a case here maps to 0, which reads
		// back as UNDEFINED.
		switch (this) {
			case UNDEFINED : return 0;
			case BMP : return 2;
			case JPG : return 4;
			case RAW_RGB: return 11;
			case RAW_BGR: return 20;
			case RAW_RGB_INVERTED: return 21;
			case RAW_BGR_INVERTED: return 22;
			case RAW_ARGB: return 23;
			case RAW_BGRA: return 24;
			case RAW_NV21: return 25;
			default : return 0;
		}
	}
}
