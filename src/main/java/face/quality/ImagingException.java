/*
 * Wraps a PrefaceError value in a checked exception and turns it into readable text on demand. The
 * constructor only stores the code and passes no message to Exception, so all text comes from the
 * getMessage override, which Throwable's default getLocalizedMessage and toString also go through.
 * getMessage joins the constant's name with a fixed English sentence chosen by the constant's
 * ordinal, so this table and the declaration order of PrefaceError must stay in step. Callers can
 * also branch on the public code field instead of parsing text.
 */
package face.quality;

public class ImagingException extends Exception {
	/**
	 * Set once by the constructor and exposed so handlers can branch on the error kind; it is the
	 * only input getMessage reads.
	 */
	public final PrefaceError code;

	/**
	 * Builds the text afresh on each call and changes no state, so it may be called any number of
	 * times.
	 */
	@Override
	public String getMessage() {
		// The constant's declared name leads the message; for a constant at ordinal 7 the result
		// is its name, then ": ", then "An invalid width was given.".
		String prefix = code.name() + ": ";
		// Stays empty for any ordinal without a case, such as 103, 106 or anything above 112,
		// leaving only the name and ": " in the result.
		String s = "" ;	
		
		// Messages are selected by the error's position in PrefaceError
		switch (code.ordinal()) {
		
        // Inserting or reordering constants in PrefaceError shifts every later ordinal, so each
        // sentence from that point on would then be shown for a different error.
        case 0: s = "No errors or warnings."; break;
        case 1: s = "Internal error."; break;
        case 2: s = "The library failed to allocate memory."; break;
        case 3: s = "The preface object was NULL."; break;
        case 4: s = "The image format is not supported."; break;
        case 5: s = "An invalid face detection mode was given."; break;
        case 6: s = "An invalid color format was given."; break;
        case 7: s = "An invalid width was given."; break;
        case 8: s = "An invalid height was given."; break;
        case 9: s = "An invalid stride was given."; break;
        case 10: s = "An image has not been successfully loaded yet."; break;
        case 11: s = "The face index specified exceeds the number of faces found."; break;
        case 12: s = "The metric specified is not a valid metric."; break;
        case 13: s = "Compliance scale factor should be greater than or equal to 1.0."; break;
        case 14: s = "Failed to parse image."; break;
        case 15: s = "This metric doesn't have correctable value."; break;
        case 16: s = "The given image does not meet the minimum image size requirements."; break;
        case 17: s = "Only 8 bit greyscale and 24 bit RGB/BGR images are supported."; break;
        case 18: s = "Only 0, 90, 180, and 270 clockwise are supported for image rotation angle."; break;
        case 19: s = "The image buffer size does not match the image dimensions."; break;
        case 20: s = "A query was attempted on an invalid facial feature."; break;
        case 21: s = "A query was attempted with an invalid box type."; break;
        // Ordinals 22 through 25 report settings that must lie in the closed range from 0 to 1,
        // and 26 reports a maximum below the minimum.
        case 22: s = "The specified minimum size is outside the valid range of [0, 1]."; break;
        case 23: s = "The specified maximum size is outside the valid range of [0, 1]."; break;
        case 24: s = "The specified sensitivity is outside the valid range of [0, 1]."; break;
        case 25: s = "The specified granularity is outside the valid range of [0, 1]."; break;
        case 26: s = "The specified maximum size is less than the specified minimum size."; break;
        case 27: s = "The given face handle is not valid."; break;
        case 28: s = "The metric value is not within allowed range."; break;
        case 29: s = "The given profile handle is not valid."; break;
        case 30: s = "The given value does not match an existing metric."; break;
        case 31: s = "The given compliance status is not valid."; break;
        case 32: s = "The given index is not valid."; break;
        case 33: s = "The given profile metric is not valid."; break;
        case 34: s = "The metric unit in the profiel is not valid."; break;
        case 35: s = "The metric in the profile is in the wrong category."; break;
        case 36: s = "An error occurred parsing the profile."; break;
        case 37: s = "An error occurred validating the profile."; break;
        case 38: s = "The profile is not supported by this version of PreFace."; break;
        case 39: s = "The profile is not valid."; break;
        case 40: s = "The metric constraint specified is invalid."; break;
        case 41: s = "The metric category in the profile is invalid."; break;
        case 42: s = "The name of the metric in the profile is invalid."; break;
        // Ordinals 43 to 64 concern framing geometry: ratios between image, head and eye
        // positions, and whether correcting them needs padding.
        case 43: s = "Invalid image height to width ratio"; break;
        case 44: s = "Invalid image width to head width ratio"; break;
        case 45: s = "Image resolution is too low for specified eye separation"; break;
        case 46: s = "Specified/computed eye separation is out of valid range"; break;
        case 47: s = "Original image width is too small for full frontal trimming based on input image width to head width ratio"; break;
        case 48: s = "Original image height is too small for full frontal trimming based on input height to width ratio"; break;
        case 49: s = "Invalid location of eye-axis."; break;
        case 50: s = "Invalid head height to image height ratio."; break;
        case 51: s = "Face cannot be centered without padding."; break;
        case 52: s = "Image width to head width ratio cannot be corrected without padding."; break;
        case 53: s = "Head height to image height ratio cannot be corrected without padding."; break;
        case 54: s = "Eye axis location ratio cannot be corrected without padding."; break;
        case 55: s = "Full frontal image cannot be generated without padding."; break;
        case 56: s = "Image width and image width to head width ratio are inconsistent."; break;
        case 57: s = "Image height and head height to image height ratio are inconsistent."; break;
        case 58: s = "Fewer constraints should be specified in compliance config file."; break;
        case 59: s = "More constraints need to be specified in compliance config file."; break;
        case 60: s = "Constraints are inconsistent in compliance config file."; break;
        case 61: s = "Eye axis location ratio must be constrained."; break;
        case 62: s = "Unable to define head boundary for accurate background fill."; break;
        case 63: s = "Unable to define lower neck and/or shoulder boundary for accurate background fill."; break;
        case 64: s = "Create full frontal failed."; break;
        case 65: s = "The given compliance handle is not valid."; break;
        case 66: s = "The given pointer is null."; break;
        // Ordinals 67 to 73 report limits out of order; the expected ordering is minimum, then
        // preferred, then maximum, with the correctable minimum not above the correctable maximum.
        case 67: s = "The value specified is less than the minimum allowed for the specified Metric."; break;
        case 68: s = "The value specified is greater than the maximum allowed for the specified Metric."; break;
        case 69: s = " The minimum value is greater than the maximum value."; break;
        case 70: s = "The minimum value is greater than the preferred value."; break;
        case 71: s = "The preferred value is greater than the max value."; break;
        case 72: s = "The correctable minimum value is greater than the correctable maximum value."; break;
        case 73: s = "The qWeight should be equal to or greather than zero."; break;

        // Ordinals 74 to 84 cover channel counts, JPEG 2000 compression limits, enhancement
        // settings and eye positions; 82 expects the left eye's x coordinate to exceed the right
        // eye's.
        case 74: s = "Invalid number of channels."; break;
        case 75: s = "The J2K compressed image size is out of the valid range."; break;
        case 76: s = "The ROI foreground compression ratio is out of the valid range."; break;
        case 77: s = "The ROI background compression ratio is out of the valid range."; break;
        case 78: s = "The achieved ROI foreground compression ratio is greater than the maximum ratio specified."; break;
        case 79: s = "The J2K dll is absent."; break;
        case 80: s = "Invalid value specified for max levle of enhancement."; break;
        case 81: s = "Enhancement of ROI compressed JPEG2000 images not supported."; break;
        case 82: s = "Eye locations are invalid. x coordinate for left eye should be greater than right eye."; break;
        case 83: s = "The metric score requested could not be returned due to an error in calculation."; break;
        case 84: s = "Could not detect a face with eye locations at the specified points."; break;

        // Ordinals 85 to 88 describe suspected background fill problems, yet they reach callers
        // through this same exception type.
        case 85: s = "Suspected background fill error due to uncertain head boundary."; break;
        case 86: s = "Suspected background fill error due to uncertain shoulder boundary."; break;
        case 87: s = "Suspected background fill error due to undercertain neck boundary."; break;
        case 88: s = "Likely background fill error due to background complexity."; break;

        // Ordinals 89 and 90 report enhancement that was refused or not performed.
        case 89: s = "Image cannot be made compliant by enhancement."; break;
        case 90: s = "Image is out of correctable range, so no enhancement performed."; break;

        // Ordinals 91 and 92 concern image property settings and their values.
        case 91: s = "The Image Property specified is invalid."; break;
        case 92: s = "The specified value is not valid for the specified property."; break;

        // Ordinals 93 to 96 concern encoding and decoding data records, including reading JSON
        // text.
        case 93: s = "The data record format specified is not supported."; break;
        case 94: s = "The JSON string data could not be read."; break;
        case 95: s = "The data record could not be encoded due to a formatting error."; break;
        case 96: s = "The data recrod could not be decoded due to a formatting error."; break;


        // Ordinals 97 and 98 relate to the attribute library's handle and pointer inputs.
        case 97: s = "The attribute library handle provided was invalid."; break;
        case 98: s = "A null pointer was passed to the attribute library."; break;

        // Ordinals 99 to 104 cover setting and initializing the classifier data file; ordinal 103
        // has no case.
        case 99: s = "The specified classifier data file was either corrupt or invalid.  Please use the file provided with the PreFace 6 Library."; break;
        case 100: s = "The classifier data file has already been set for this process."; break;
        case 101: s = "Cannot initialize PreFace without the Classifier Data File set."; break;
        case 102: s = "Cannot initialize the number of classifiers specified."; break;
        case 104: s = "Classifier initialization was unsuccessful."; break;

        // Ordinals 105 to 112 relate to mobile mode and the JSON request interface; 106 has no
        // case, and 112 is the highest ordinal with a sentence.
        case 105: s = "The function call made or its parameters are not supported in Mobile mode."; break;
        case 107: s = "Failed to parse the JSON request."; break;
        case 108: s = "The function name was not valid."; break;
        case 109: s = "The parameter list must be a JSON array."; break;
        case 110: s = "A parameter had an incorrect type."; break;
        case 111: s = "The wrong number of parameters were passed to the function."; break;
        case 112: s = "The channel name is incorrect, hasn't been opened, or is closed."; break;

		}
		
		// Every path reaches this concatenation, including unmatched ordinals where s is still
		// empty.
		return prefix + s;
	}
	
	/**
	 * A null code is stored as given, but getMessage then throws NullPointerException at
	 * code.name().
	 */
	public ImagingException(PrefaceError code) {
		this.code = code;
	}
}
