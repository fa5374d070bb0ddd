package com.belvaza.video;

/**
 * Video camera types.
 */
public enum CameraType {
	/** Invalid camera */
	UNSUPPORTED,

	/** DirectX camera */
	DIRECTX,

	/** Canon EOS */
	EOS,

	/** IDS camera */
	IDS,

	/** Videology camera */
	VIDEOLOGY,

	/** External camera provider */
	EXTERNAL,

	/** ICAM TD100 camera provider */
	ICAM_TD100;

	/**
	 * Gets the CameraType object from the enum integer value.
	 *
	 * @param value The enum integer value.
	 * @return CameraType The CameraType object with the specified enum integer value.
	 */
	public static CameraType fromValue(int value) {

		// Codes run from 0 to 6 in declaration order. An unknown code returns null, so callers
		// must check for it.
		switch (value) {
			case 0 : return UNSUPPORTED;
			case 1 : return DIRECTX;
			case 2 : return EOS;
			case 3 : return IDS;
			case 4: return VIDEOLOGY;
			case 5 : return EXTERNAL;
			case 6 : return ICAM_TD100;
			default : return null;
		}
	}

	/**
	 * Gets the enum integer value from the CameraType object.
	 *
	 * @return int Enum value associated with this CameraType object.
	 */
	public int getValue() {

		// This must mirror fromValue. A new constant without a case here maps to 0, which reads
		// back as UNSUPPORTED.
		switch (this) {
			case UNSUPPORTED : return 0;
			case DIRECTX : return 1;
			case EOS : return 2;
			case IDS : return 3;
			case VIDEOLOGY : return 4;
			case EXTERNAL: return 5;
			case ICAM_TD100 : return 6;
			default : return 0;
		}
	}
}
