package face.quality;

/**
 * Codes for why an image-quality value or constraint set could not be used. Each constant's
 * position fixes its ordinal(), so new codes belong at the end. Inserting one earlier shifts every
 * later ordinal. For example, a constant placed before EYE_SEPARATION_INVALID would move that code
 * from ordinal 0 to 1.
 */
public enum ImageQualityCode
{
	/**
	 * Most codes from here through CORRECTABLE_EYE_AXIS_ANGLE_INVALID pair a quantity with a
	 * state. _INVALID means its value is not known, _UNCONSTRAINED means no limit is set, and
	 * _PARTIALLY_CONSTRAINED means only some of its limits are set.
	 */
	EYE_SEPARATION_INVALID,                                        // Eye separation is not known.
	EYE_AXIS_ANGLE_INVALID,                                        // Eye axis angle is not known.
	EYE_AXIS_ANGLE_PARTIALLY_CONSTRAINED,                          // Eye axis angle is not fully constrained.
	HEAD_HEIGHT_TO_IMAGE_HEIGHT_RATIO_INVALID,                     // Head height ratio is not known.
	HEAD_HEIGHT_TO_IMAGE_HEIGHT_RATIO_UNCONSTRAINED,               // Head height ratio is not constrained.
	IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO_INVALID,                       // Image width ratio is not known.
	IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO_PARTIALLY_CONSTRAINED,         // Image width ratio is not fully constrained.
	EYE_AXIS_LOCATION_RATIO_INVALID,                               // Eye axis location ratio is not known.
	EYE_AXIS_LOCATION_RATIO_PARTIALLY_CONSTRAINED,                 // Eye axis location ratio is not fully constrained.
	CENTERLINE_LOCATION_RATIO_INVALID,                             // Centerline location ratio is not known.
	CENTERLINE_LOCATION_RATIO_PARTIALLY_CONSTRAINED,               // Centerline location ratio is not fully constrained.
	BACKGROUND_PAD_TYPE_INVALID,                                   // Background pad type is not known.
	JPEG_QUALITY_LEVEL_INVALID,                                    // JPEG quality level is not known.
	JPEG_QUALITY_LEVEL_NOT_FULLY_CONSTRAINED,                      // JPEG quality level is not fully constrained.
	J2K_ROI_FOREGROUND_COMPRESSION_RATIO_INVALID,                  // JPEG2000 ROI foreground compression ratio is not known.
	J2K_ROI_FOREGROUND_COMPRESSION_RATIO_UNCONSTRAINED,            // JPEG2000 ROI foreground compression ratio is not constrained.
	J2K_ROI_FOREGROUND_COMPRESSION_RATIO_PARTIALLY_CONSTRAINED,    // JPEG2000 ROI foreground compression ratio is not fully constrained.
	J2K_ROI_BACKGROUND_COMPRESSION_RATIO_INVALID,                  // JPEG2000 ROI background compression ratio is not known.
	J2K_ROI_BACKGROUND_COMPRESSION_RATIO_UNCONSTRAINED,            // JPEG2000 ROI background compression ratio is not constrained.
	J2K_ROI_BACKGROUND_COMPRESSION_RATIO_PARTIALLY_CONSTRAINED,    // JPEG2000 ROI background compression ratio is not fully constrained.
	IMAGE_FORMAT_INVALID,                                          // Image format is not known.
	IMAGE_FORMAT_PARTIALLY_CONSTRAINED,                            // Image format is not fully constrained.
	/**
	 * FILE_SIZE_CONSTRAINED names a state that is set rather than missing. With the two codes
	 * beside it, it covers the invalid, unconstrained and constrained cases of file size.
	 */
	FILE_SIZE_INVALID,                                             // File size is not known.
	FILE_SIZE_UNCONSTRAINED,                                       // File size is not constrained.
	FILE_SIZE_CONSTRAINED,                                         // File size is constrained.
	J2K_COMPRESSION_RATIO_INVALID,                                 // JPEG2000 compression ratio is not known.
	J2K_COMPRESSION_RATIO_PARTIALLY_CONSTRAINED,                   // JPEG2000 compression ratio is not fully constrained.
	/**
	 * These two codes report file size and JPEG2000 compression ratio together: one for when both
	 * are constrained, one for when neither is.
	 */
	FILE_SIZE_AND_J2K_COMPRESSION_RATIO_BOTH_CONSTRAINED,          // File size and JPEG2000 compression ratio are both constrained.
	FILE_SIZE_AND_J2K_COMPRESSION_RATIO_BOTH_UNCONSTRAINED,        // File size and JPEG2000 compression ratio are both unconstrained.
	HEIGHT_TO_WIDTH_RATIO_INVALID,                                 // Height and width ratio is not known.
	IMAGE_WIDTH_INVALID,                                           // Image width is not known.
	IMAGE_HEIGHT_INVALID,                                          // Image height is not known.
	/**
	 * These two codes describe the set of geometry limits as a whole, not a single value. Too few
	 * limits and too many limits are reported separately.
	 */
	GEOMETRY_UNDER_CONSTRAINED,                                    // Insufficient geometry constraints for consistency.
	GEOMETRY_OVER_CONSTRAINED,                                     // Too many geometry constraints for consistency.
	NUMBER_OF_CHANNELS_INVALID,                                    // Number of image channels is not known.
	CONDITIONAL_PADDING_INVALID,                                   // Conditional padding is not known.
	DEGREE_OF_CLUTTER_INVALID,                                     // Degree of background clutter is not known.
	BACKGROUND_TYPE_INVALID,                                       // Background type is not known.
	PERCENT_BACKGROUND_GRAY_INVALID,                               // Background gray percentage is not known.
	PERCENT_BACKGROUND_UNIFORMITY_INVALID,                         // Background uniformity percentage is not known.
	FACIAL_DYNAMIC_RANGE_INVALID,                                  // Facial dynamic range is not known.
	PERCENT_FACIAL_BRIGHTNESS_INVALID,                             // Facial brightness percentage is not known.
	PERCENT_FACIAL_SATURATION_INVALID,                             // Facial saturation percentage is not known.
	BRIGHTNESS_SCORE_INVALID,                                      // Brightness score is not known.
	FOCUS_LIKELIHOOD_INVALID,                                      // Focus likelihood is not known.
	SMILE_LIKELIHOOD_INVALID,                                      // Smile likelihood is not known.
	ESTIMATED_AGE_INVALID,                                         // Estimated age is not known.
	AGE_CHILD_CONFIDENCE_INVALID,                                  // Estimated confidence of age child is not known.
	AGE_YOUTH_CONFIDENCE_INVALID,                                  // Estimated confidence of age youth is not known.
	AGE_ADULT_CONFIDENCE_INVALID,                                  // Estimated confidence of age adult is not known.
	AGE_SENIOR_CONFIDENCE_INVALID,                                 // Estimated confidence of age senior is not known.
	MALE_CONFIDENCE_INVALID,                                       // Male confidence is not known.
	FEMALE_CONFIDENCE_INVALID,                                     // Female confidence is not known.
	CAUCASIAN_CONFIDENCE_INVALID,                                  // Caucasian confidence is not known.
	AFRICAN_AMERICAN_CONFIDENCE_INVALID,                           // African American confidence is not known.
	ASIAN_CONFIDENCE_INVALID,                                      // Asian confidence is not known.
	POSE_ANGLE_YAW_INVALID,                                        // Pose angle Yaw is not known.
	POSE_ANGLE_PITCH_INVALID,                                      // Pose angle Pitch is not known.
	DEGREE_OF_ILLUMINATION_ASYMMETRY_INVALID,                      // Illumination asymmetry is not known.
	SHADOW_LIKELIHOOD_INVALID,                                     // Shadow likelihood is not known.
	LEFT_EYE_CLOSED_INVALID,                                       // Left eye closure is not known.
	RIGHT_EYE_CLOSED_INVALID,                                      // Right eye closure is not known.
	LEFT_EYE_VALID_INVALID,                                        // Left eye validity is not known.
	RIGHT_EYE_VALID_INVALID,                                       // Right eye validity is not known.
	LEFT_EYE_COVERED_BY_FRAMES_LIKELIHOOD_INVALID,                 // Left eye covering by frames likelihood is not known.
	RIGHT_EYE_COVERED_BY_FRAMES_LIKELIHOOD_INVALID,                // Right eye covering by frames likelihood is not known.
	LEFT_EYE_COVERED_BY_HAIR_LIKELIHOOD_INVALID,                   // Left eye covering by hair likelihood is not known.
	RIGHT_EYE_COVERED_BY_HAIR_LIKELIHOOD_INVALID,                  // Right eye covering by hair likelihood is not known.
	GLASSES_LIKELIHOOD_INVALID,                                    // Glasses likelihood is not known.
	DARK_GLASSES_LIKELIHOOD_INVALID,                               // Dark glasses likelihood is not known.
	GLARE_LIKELIHOOD_INVALID,                                      // Glare likelihood is not known.
	HEAVY_FRAMES_INVALID,                                          // Heavy frames is not known.
	EYE_CONTRAST_INVALID,                                          // Eye contrast is not known.
	CORRECTABLE_FACIAL_DYNAMIC_RANGE_INVALID,                      // Correctable facial dynamic range is not known.
	CORRECTABLE_FACIAL_BRIGHTNESS_INVALID,                         // Correctable facial brightness is not known.
	CORRECTABLE_EYE_CONTRAST_INVALID,                              // Correctable eye contrast is not known.
	CORRECTABLE_BRIGHTNESS_SCORE_INVALID,                          // Correctable brightness score is not known.
	CORRECTABLE_EYE_AXIS_ANGLE_INVALID,                            // Correctable eye axis angle is not known.
	/**
	 * This is a distinct constant from GEOMETRY_UNDER_CONSTRAINED, with its own ordinal. A check
	 * for one of them does not match the other.
	 */
	TOO_FEW_GEOMETRIC_CONSTRAINTS,                                 // Too few geometric constraints.
	/**
	 * Codes from here through CORRECTABLE_BRIGHTNESS_SCORE_OUT_OF_RANGE are for values that are
	 * known but fall outside their allowed range. This differs from the _INVALID codes above,
	 * which are for values that are not known.
	 */
	IMAGE_WIDTH_OUT_OF_RANGE,                                      // Image width is out of range.
	IMAGE_HEIGHT_OUT_OF_RANGE,                                     // Image height is out of range.
	NUMBER_OF_CHANNELS_OUT_OF_RANGE,                               // Number of channels is out of range.
	EYE_SEPARATION_OUT_OF_RANGE,                                   // Eye separation is out of range.
	EYE_AXIS_LOCATION_RATIO_OUT_OF_RANGE,                          // Eye axis location ratio is out of range.
	CENTERLINE_LOCATION_RATIO_OUT_OF_RANGE,                        // Centerline location ratio is out of range.
	HEAD_HEIGHT_TO_IMAGE_HEIGHT_RATIO_OUT_OF_RANGE,                // Head height to image height ratio is out of range.
	IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO_OUT_OF_RANGE,                  // Image width to head width ratio is out of range.
	HEIGHT_TO_WIDTH_RATIO_OUT_OF_RANGE,                            // Height to width ratio is out of range.
	POSE_ANGLE_YAW_OUT_OF_RANGE,                                   // Pose angle yaw is out of range.
	POSE_ANGLE_PITCH_OUT_OF_RANGE,                                 // Pose angle pitch is out of range.
	DEGREE_OF_ILLUMINATION_OUT_OF_RANGE,                           // Degree of illumination is out of range.
	FACIAL_DYNAMIC_RANGE_OUT_OF_RANGE,                             // Facial dynamic range is out of range.
	PERCENT_FACIAL_BRIGHTNESS_OUT_OF_RANGE,                        // Percent facial brightness is out of range.
	BRIGHTNESS_SCORE_OUT_OF_RANGE,                                 // Brightness score is out of range.
	PERCENT_FACIAL_SATURATION_OUT_OF_RANGE,                        // Percent facial saturation is out of range.
	SMILE_LIKELIHOOD_OUT_OF_RANGE,                                 // Smile likelihood is out of range.
	SHADOW_LIKELIHOOD_OUT_OF_RANGE,                                // Shadow likelihood is out of range.
	/**
	 * Some quantities have only an out-of-range code. Sharpness, unnatural color, off-angle gaze,
	 * red-eye, forehead covering and percent color balanced have no matching _INVALID code.
	 */
	SHARPNESS_LIKELIHOOD_OUT_OF_RANGE,                             // Sharpness likelihood is out of range.
	UNNATURAL_COLOR_LIKELIHOOD_OUT_OF_RANGE,                       // Unnatural color likelihood is out of range.
	EYE_AXIS_ANGLE_OUT_OF_RANGE,                                   // Eye axis angle is out of range.
	EYE_CONTRAST_OUT_OF_RANGE,                                     // Eye contrast is out of range.
	GLASSES_LIKELIHOOD_OUT_OF_RANGE,                               // Glasses likelihood is out of range.
	DARK_GLASSES_LIKELIHOOD_OUT_OF_RANGE,                          // Dark glasses likelihood is out of range.
	HEAVY_FRAMES_LIKELIHOOD_OUT_OF_RANGE,                          // Heavy frames likelihood is out of range.
	GLARE_LIKELIHOOD_OUT_OF_RANGE,                                 // Glare likelihood is out of range.
	FRAME_COVERED_RIGHT_EYE_LIKELIHOOD_OUT_OF_RANGE,               // Frame-covered Right eye likelihood is out of range.
	HAIR_COVERED_RIGHT_EYE_LIKELIHOOD_OUT_OF_RANGE,                // Hair-covered right eye likelihood is out of range.
	DEGREE_OF_RIGHT_EYE_CLOSED_OUT_OF_RANGE,                       // Degree of right eye closed is out of range.
	DEGREE_OF_RIGHT_EYE_VALID_OUT_OF_RANGE,                        // Degree of right eye valid is out of range.
	FRAME_COVERED_LEFT_EYE_LIKELIHOOD_OUT_OF_RANGE,                // Frame-covered left eye likelihood is out of range.
	HAIR_COVERED_LEFT_EYE_LIKELIHOOD_OUT_OF_RANGE,                 // Hair-covered left eye likelihood is out of range.
	DEGREE_OF_LEFT_EYE_CLOSED_OUT_OF_RANGE,                        // Degree of left eye closed is out of range.
	DEGREE_OF_LEFT_EYE_VALID_OUT_OF_RANGE,                         // Degree of left eye valid is out of range.
	OFF_ANGLE_GAZE_LIKELIHOOD_OUT_OF_RANGE,                        // Off-angle gaze likelihood is out of range.
	RED_EYE_LIKELIHOOD_OUT_OF_RANGE,                               // Red-eye likelihood is out of range.
	FOREHEAD_COVERING_LIKELIHOOD_OUT_OF_RANGE,                     // Forehead covering likelihood is out of range.
	ESTIMATED_AGE_OUT_OF_RANGE,                                    // Estimated age is out of range.
	AGE_CHILD_CONFIDENCE_OUT_OF_RANGE,                             // Age_Child_Confidence is out of range.
	AGE_YOUTH_CONFIDENCE_OUT_OF_RANGE,                             // Age_Youth_Confidence is out of range.
	AGE_ADULT_CONFIDENCE_OUT_OF_RANGE,                             // Age_Adult_Confidence is out of range.
	AGE_SENIOR_CONFIDENCE_OUT_OF_RANGE,                            // Age_Senior_Confidence is out of range.
	MALE_CONFIDENCE_OUT_OF_RANGE,                                  // Male_Confidence is out of range.
	FEMALE_CONFIDENCE_OUT_OF_RANGE,                                // Female_Confidence is out of range.
	CAUCASIAN_CONFIDENCE_OUT_OF_RANGE,                             // Caucasian_Confidence is out of range.
	AFRICAN_AMERICAN_CONFIDENCE_OUT_OF_RANGE,                      // African_American_Confidence is out of range.
	ASIAN_CONFIDENCE_OUT_OF_RANGE,                                 // Asian_Confidence is out of range.
	PERCENT_BACKGROUND_GRAY_OUT_OF_RANGE,                          // Percent background gray is out of range.
	PERCENT_BACKGROUND_UNIFORMITY_OUT_OF_RANGE,                    // Percent background uniformity is out of range.
	DEGREE_OF_CLUTTER_OUT_OF_RANGE,                                // Degree of clutter is out of range.
	BACKGROUND_TYPE_OUT_OF_RANGE,                                  // Background type is out of range.
	PERCENT_COLOR_BALANCED_OUT_OF_RANGE,                           // Percent color balanced is out of range.
	BACKGROUND_PAD_TYPE_OUT_OF_RANGE,                              // Background pad type is out of range.
	CONDITIONAL_PADDING_OUT_OF_RANGE,                              // Conditional padding is out of range.
	JPEG_QUALITY_LEVEL_OUT_OF_RANGE,                               // JPEG quality level is out of range.
	J2K_ROI_FOREGROUND_COMPRESSION_RATIO_OUT_OF_RANGE,             // J2K_ROI_FOREGROUND_COMPRESSION_RATIO is out of range.
	J2K_ROI_BACKGROUND_COMPRESSION_RATIO_OUT_OF_RANGE,             // J2K_ROI_BACKGROUND_COMPRESSION_RATIO is out of range.
	IMAGE_FORMAT_OUT_OF_RANGE,                                     // Image format is out of range.
	FILE_SIZE_OUT_OF_RANGE,                                        // File size is out of range.
	CORRECTABLE_EYE_AXIS_ANGLE_OUT_OF_RANGE,                       // Correctable eye axis angle is out of range.
	CORRECTABLE_FACIAL_DYNAMIC_RANGE_OUT_OF_RANGE,                 // Correctable facial dynamic range is out of range.
	CORRECTABLE_PERCENT_FACIAL_BRIGHTNESS_OUT_OF_RANGE,            // Correctable percent facial brightness is out of range.
	CORRECTABLE_EYE_CONTRAST_OUT_OF_RANGE,                         // Correctable eye contrast is out of range.
	CORRECTABLE_BRIGHTNESS_SCORE_OUT_OF_RANGE,                     // Correctable brightness score is out of range.
	/**
	 * Mask likelihood is not known. It is declared after the out-of-range codes, so unlike the
	 * other _INVALID codes it is not in the first group.
	 */
	MASK_LIKELIHOOD_INVALID,
	/**
	 * Background pad type is not fully constrained. Like MASK_LIKELIHOOD_INVALID, it follows the
	 * out-of-range group rather than sitting next to BACKGROUND_PAD_TYPE_INVALID.
	 */
	BACKGROUND_PAD_TYPE_PARTIALLY_CONSTRAINED
}
