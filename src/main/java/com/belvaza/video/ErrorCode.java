package com.belvaza.video;

/**
 * Each constant carries a fixed integer code from getValue(), and that code is separate from
 * ordinal(). For example, AW_VIDEO_E_INVALID_MINIMUM_SIZE has ordinal 18 but code 118. Persist or
 * exchange getValue(), never ordinal() or name-based positions, so that reordering the constants
 * leaves the codes unchanged.
 */
public enum ErrorCode
{
	/**
	 * Declaration order only sets ordinal() and the order of values(). Moving a constant changes
	 * neither its code nor its description, because both come from the switches below.
	 */
	AW_VIDEO_E_NO_ERRORS,                                             /*!< No errors or warnings. */
	AW_VIDEO_E_OUT_OF_MEMORY,                                         /*!< The library failed to allocate memory. */
	AW_VIDEO_E_NULL_VIDEO_OBJ,                                        /*!< The video object was NULL. */
	AW_VIDEO_E_INVALID_CAMERA,                                        /*!< Invalid camera object. */
	AW_VIDEO_E_PREVIEW_NOT_STARTED,                                   /*!< A function that required preview was called before preview was started. */
	AW_VIDEO_E_CAPTURE_NOT_STARTED,                                   /*!< A function that required capture was called before capture was started.*/
	AW_VIDEO_E_GETTING_CAMERA_CONTROL,                                /*!< Problem setting up camera connection */
	AW_VIDEO_E_GETTING_PICTURE_TAKEN_BY_CAMERA,                       /*!< Error getting the picture clicked using the camera. */
	AW_VIDEO_E_PREVIEW_IS_USING_CALLBACK,      						  /*!< Polling for preview image not allowed when using callback*/
	AW_VIDEO_E_CAPTURE_IS_USING_CALLBACK,                             /*!< Polling for captured image not allowed when using callback*/
	AW_VIDEO_E_DEVICE_DISCONNECTED,                                   /*!< The device disconnected */
	AW_VIDEO_E_INVALID_PROPERTY,                                      /*!< An invalid camera property was given. */
	AW_VIDEO_E_INVALID_PROPERTY_INDEX,                                /*!< An invalid index was given for a camera property. */
	AW_VIDEO_E_FRAME_NOT_READY,                                       /*!< A function that requested a frame was called before the frame was ready. */
	AW_VIDEO_E_INVALID_RESULTS_POINTER,                               /*!< The specified results pointer was not found in this Camera. */
	AW_VIDEO_E_INVALID_PROFILE,                                       /*!< The profile specified was not a valid PreFace 6 profile. */
	AW_VIDEO_E_INVALID_AUTOCAPTURE_FRAME_COUNT,                       /*!< The good_frame_count specified for autocapture was not high enough. */
	AW_VIDEO_E_INVALID_MINIMUM_TIME,                                  /*!< The amount of time specified was invalid. */
	AW_VIDEO_E_INVALID_MINIMUM_SIZE,                                  /*!< The specified minimum size is out of the range [0, 1]. */
	AW_VIDEO_E_INVALID_MAXIMUM_SIZE,                                  /*!< The specified maximum size is out of the range [0, 1]. */
	AW_VIDEO_E_INVALID_RELATIVE_SIZE,                                 /*!< The specified minimum size is greater than the specified maximum size. */
	AW_VIDEO_E_INVALID_SENSITIVITY,				                      /*!< The specified sensitivity is out of the range [0, 1]. */
	AW_VIDEO_E_INVALID_GRANULARITY,				                      /*!< The specified granularity is out of the range [0, 1]. */
	AW_VIDEO_E_INVALID_ALGORITHM,				                      /*!< An invalid Algorithm type was specified. */
	AW_VIDEO_E_INVALID_SCORING_MODE,				                  /*!< An invalid Scoring Mode was specified. */
	AW_VIDEO_E_INVALID_INTERFRAME_TIME,                               /*!< Interframe time must be a number greater than 0. */
	AW_VIDEO_E_NO_INTERFRAME_TIME_SET,                                /*!< Interframe time must be set to complete this operation. */
	AW_VIDEO_E_CAPTURING,                               			  /*!< Cannot change device state while capture is in progress. */
	AW_VIDEO_E_INVALID_EXTERNAL_CAMERA_CONFIG_POINTER,                /*!< The external camera config pointer provided was not found. */
	AW_VIDEO_E_EXTERNAL_CAMERA_CONFIG_NO_RESOLUTIONS,                 /*!< Failed to create an external camera because the external camera configuration object provided did not have any resolutions added. */
	AW_VIDEO_E_PREFACE_CLASSIFIER_DATA_FILE_NOT_SET,				  /*!< The PreFace classifier data file was not set correctly. */
	AW_VIDEO_E_NO_PROFILE_SPECIFIED,								  /*!< No profile has been specified. */
	AW_VIDEO_E_CAMERA_NOT_OPEN,                                       /*!< The function could not complete because the connection to the Camera has not been opened. */
	AW_VIDEO_E_EXTENDED_DLL_NOT_FOUND,                                /*!< Could not find the required DLL for extended camera functionality. */
	AW_VIDEO_E_EXTENDED_MODULE_NOT_DETECTED,                          /*!< The camera module required for that functionality could not be detected.  Please make sure all physical connections are properly plugged in to the camera. */
	AW_VIDEO_E_CAMERA_BUSY,														/*!< The camera is busy and cannot complete the operation. */
	AW_VIDEO_E_CAMERA_MODE_UNSUPPORTED,											/*!< The camera is in an unsupported mode. */
	AW_VIDEO_E_PARSING_IMAGE,													/*!< The image passed into the Video Library could not be parsed for analysis. */
	AW_VIDEO_E_TIMESTAMP_ONLY_APPLICABLE_TO_SYNCHRONOUS_EXTERNAL_CAMERAS,		/*!< The function call made is only applicable to Synchronous External Cameras. */
	AW_VIDEO_E_INVALID_TIMESTAMP,												/*!< The value for the timestamp provided was invalid.  Timestamps must be greater than the previous timestamp and greater than or equal to 0.00 seconds. */
	AW_VIDEO_E_CAPTURE_FAILED,													/*!< The camera has failed to capture a valid image during the capture process. */
	AW_VIDEO_E_ALGORITHM_DOES_NOT_ACCEPT_SCORES,									/*!< The Algorithm specified does not accept scores from outside sources. */
	AW_VIDEO_E_ALGORITHM_NOT_ENABLED,											/*!< The Algorithm specified is not enabled. */
	AW_VIDEO_E_ALGORITHM_NOT_SUPPORTED,											/*!< The Algorithm specified is not supported on this device. */
	AW_VIDEO_E_ALGORITHM_DOES_NOT_USE_MODEL,										/*!< The Algorithm specified does not use a model file. */	
	AW_VIDEO_E_ALGORITHM_FAILED_TO_LOAD_MODEL,										/*!< The Algorithm specified failed to load the model file. */		
	AW_VIDEO_E_DEVICE_DRIVER_OUT_OF_DATE,										/*!< The underlying camera device driver is out of date. */
	AW_VIDEO_E_REFRESH_FAILED_CAMERA_OPEN,										/*!< Cannot refresh the camera list while there are any cameras open. */
	AW_VIDEO_E_INVALID_IMAGE_FORMAT,												/*!< The image format specified is invalid. */
	AW_VIDEO_E_RESOLUTION_MISMATCH,												/*!< The image submitted to the External Camera for analysis does not match the current preview resolution. */
	AW_VIDEO_E_INVALID_WIDTH_OR_HEIGHT,											/*!< The image size have either width or height less than that of min acceptable value of 48. */
	AW_VIDEO_E_INVALID_FACE_DETECTION_MODE,										/*!< The face detection mode specified is invalid. */
	AW_VIDEO_E_FACE_DETECTION_MODE_NOT_SUPPORTED_ON_OS,							/*!< The face detection mode specified is not supported on this operating system. */
	AW_VIDEO_E_INVALID_LENIENT_FRAME_COUNT,										/*!< Lenient frame count should be in valid range 1 ~ min valid frame count. */
	AW_VIDEO_E_INVALID_STREAM,													/*!< Invalid stream object. */
	AW_VIDEO_E_PREVIEW_LARGER_THAN_CAPTURE,										/*!< The preview resolution specified is larger than the capture resolution. */
	AW_VIDEO_E_INVALID_ROTATION_ANGLE,											/*!< The rotation angle must be 0, 90, 180, or 270. */	
	AW_VIDEO_E_PROPERTY_NOT_APPLICABLE_TO_DEVICE,								/*!< Property being manipulated does not apply to the selected device */
	AW_VIDEO_E_UNSUPPORTED_IN_MOBILE_MODE,										/*!< The function call made or its parameters are not supported in Mobile mode. */
	AW_VIDEO_E_PREFACE_VERSION_MISMATCH,										/*!< The version of Preface loaded does not match the version of the Video Library being used. */
	AW_VIDEO_E_FUNCTION_NOT_SUPPORTED_FOR_OS,									/*!< The function called is not supported for the operating system being run. */

	/**
	 * The last six constants use codes 10001 to 10006, well apart from the 0 to 999 block above.
	 * Keep any new constant of this group in that block so it cannot collide with the lower codes.
	 */
	AW_VIDEO_E_FAILED_TO_PARSE_JSON,                                  /*!< Failed to parse the JSON request. */
	AW_VIDEO_E_INVALID_FUNCTION_NAME,                                 /*!< The function name was not valid. */
	AW_VIDEO_E_INVALID_PARAMETER_LIST,                                /*!< The parameter list must be a JSON array. */
	AW_VIDEO_E_INVALID_PARAMETER_TYPE,                                /*!< A parameter had an incorrect type. */
	AW_VIDEO_E_INCORRECT_PARAMETER_COUNT,                             /*!< The wrong number of parameters were passed to the function. */
	AW_VIDEO_E_INVALID_CHANNEL_NAME;                                  /*!< The channel name is incorrect, hasn't been opened, or is closed. */

	/**
	 * Maps each constant to its code. The codes are not contiguous: 117, 127, 128, 148, 149, 158
	 * to 299, 302 to 311, 313 to 409, 412 to 997 and 1000 to 10000 are never returned. Every case
	 * here must have a matching case in fromValue, or that code will not round-trip.
	 */
	public int getValue() {
		switch (this) {
		case AW_VIDEO_E_NO_ERRORS:
			return 0;
		case AW_VIDEO_E_OUT_OF_MEMORY:
			return 100;
		case AW_VIDEO_E_NULL_VIDEO_OBJ:
			return 101;
		case AW_VIDEO_E_INVALID_CAMERA:
			return 102;
		case AW_VIDEO_E_PREVIEW_NOT_STARTED:
			return 103;
		case AW_VIDEO_E_CAPTURE_NOT_STARTED:
			return 104;
		case AW_VIDEO_E_GETTING_CAMERA_CONTROL:
			return 105;
		case AW_VIDEO_E_GETTING_PICTURE_TAKEN_BY_CAMERA:
			return 106;
		case AW_VIDEO_E_PREVIEW_IS_USING_CALLBACK:
			return 107;
		case AW_VIDEO_E_CAPTURE_IS_USING_CALLBACK:
			return 108;
		case AW_VIDEO_E_DEVICE_DISCONNECTED:
			return 109;
		case AW_VIDEO_E_INVALID_PROPERTY:
			return 110;
		case AW_VIDEO_E_INVALID_PROPERTY_INDEX:
			return 111;
		case AW_VIDEO_E_FRAME_NOT_READY:
			return 112;
		case AW_VIDEO_E_INVALID_RESULTS_POINTER:
			return 113;
		case AW_VIDEO_E_INVALID_PROFILE:
			return 114;
		case AW_VIDEO_E_INVALID_AUTOCAPTURE_FRAME_COUNT:
			return 115;
		case AW_VIDEO_E_INVALID_MINIMUM_TIME:
			return 116;
		// The code jumps from 116 to 118 here, so no constant maps to 117.
		case AW_VIDEO_E_INVALID_MINIMUM_SIZE:
			return 118;
		case AW_VIDEO_E_INVALID_MAXIMUM_SIZE:
			return 119;
		case AW_VIDEO_E_INVALID_RELATIVE_SIZE:
			return 120;
		case AW_VIDEO_E_INVALID_SENSITIVITY:
			return 121;
		case AW_VIDEO_E_INVALID_GRANULARITY:
			return 122;
		case AW_VIDEO_E_INVALID_ALGORITHM:
			return 123;
		case AW_VIDEO_E_INVALID_SCORING_MODE:
			return 124;
		case AW_VIDEO_E_INVALID_INTERFRAME_TIME:
			return 125;
		case AW_VIDEO_E_NO_INTERFRAME_TIME_SET:
			return 126;
		// The code jumps from 126 to 129 here, so 127 and 128 are unused.
		case AW_VIDEO_E_CAPTURING:
			return 129;
		case AW_VIDEO_E_INVALID_EXTERNAL_CAMERA_CONFIG_POINTER:
			return 130;
		case AW_VIDEO_E_EXTERNAL_CAMERA_CONFIG_NO_RESOLUTIONS:
			return 131;
		case AW_VIDEO_E_PREFACE_CLASSIFIER_DATA_FILE_NOT_SET:
			return 132;
		case AW_VIDEO_E_NO_PROFILE_SPECIFIED:
			return 133;
		case AW_VIDEO_E_CAMERA_NOT_OPEN:
			return 134;
		case AW_VIDEO_E_EXTENDED_DLL_NOT_FOUND:
			return 135;
		case AW_VIDEO_E_EXTENDED_MODULE_NOT_DETECTED:
			return 136;
		case AW_VIDEO_E_CAMERA_BUSY:
			return 137;
		case AW_VIDEO_E_CAMERA_MODE_UNSUPPORTED:
			return 138;
		case AW_VIDEO_E_PARSING_IMAGE:
			return 139;
		case AW_VIDEO_E_TIMESTAMP_ONLY_APPLICABLE_TO_SYNCHRONOUS_EXTERNAL_CAMERAS:
			return 140;
		case AW_VIDEO_E_INVALID_TIMESTAMP:
			return 141;
		case AW_VIDEO_E_CAPTURE_FAILED:
			return 142;
		case AW_VIDEO_E_ALGORITHM_DOES_NOT_ACCEPT_SCORES:
			return 143;
		case AW_VIDEO_E_ALGORITHM_NOT_ENABLED:
			return 144;
		case AW_VIDEO_E_ALGORITHM_NOT_SUPPORTED:
			return 145;
		case AW_VIDEO_E_ALGORITHM_DOES_NOT_USE_MODEL:
			return 146;
		case AW_VIDEO_E_ALGORITHM_FAILED_TO_LOAD_MODEL:
			return 147;
		// The code jumps from 147 to 150 here, so 148 and 149 are unused.
		case AW_VIDEO_E_DEVICE_DRIVER_OUT_OF_DATE:
			return 150;
		case AW_VIDEO_E_REFRESH_FAILED_CAMERA_OPEN:
			return 151;
		case AW_VIDEO_E_INVALID_IMAGE_FORMAT:
			return 152;
		case AW_VIDEO_E_RESOLUTION_MISMATCH:
			return 153;
		case AW_VIDEO_E_INVALID_WIDTH_OR_HEIGHT:
			return 154;
		case AW_VIDEO_E_INVALID_FACE_DETECTION_MODE:
			return 155;
		case AW_VIDEO_E_FACE_DETECTION_MODE_NOT_SUPPORTED_ON_OS:
			return 156;
		case AW_VIDEO_E_INVALID_LENIENT_FRAME_COUNT:
			return 157;
		// The code jumps from 157 to 300 here. The later constants use the 300s, the 400s and
		// 998/999 rather than continuing the 100s sequence.
		case AW_VIDEO_E_INVALID_STREAM:
			return 300;
		case AW_VIDEO_E_PREVIEW_LARGER_THAN_CAPTURE:
			return 301;
		case AW_VIDEO_E_INVALID_ROTATION_ANGLE:
			return 312;
		case AW_VIDEO_E_PROPERTY_NOT_APPLICABLE_TO_DEVICE:
			return 410;
		case AW_VIDEO_E_UNSUPPORTED_IN_MOBILE_MODE:
			return 411;
		case AW_VIDEO_E_PREFACE_VERSION_MISMATCH:
			return 998;
		case AW_VIDEO_E_FUNCTION_NOT_SUPPORTED_FOR_OS:
			return 999;

		case AW_VIDEO_E_FAILED_TO_PARSE_JSON:
			return 10001;
		case AW_VIDEO_E_INVALID_FUNCTION_NAME:
			return 10002;
		case AW_VIDEO_E_INVALID_PARAMETER_LIST:
			return 10003;
		case AW_VIDEO_E_INVALID_PARAMETER_TYPE:
			return 10004;
		case AW_VIDEO_E_INCORRECT_PARAMETER_COUNT:
			return 10005;
		case AW_VIDEO_E_INVALID_CHANNEL_NAME:
			return 10006;
		// This branch is reached only by a constant with no case above. Such a constant reports 0,
		// the same code as AW_VIDEO_E_NO_ERRORS, so it would read as success to anything that
		// checks for 0.
		default:
			return 0;
		}
	}

	/**
	 * This is the inverse of getValue(): fromValue(c.getValue()) == c holds for every constant
	 * listed here. Any integer that getValue() never produces returns null rather than throwing.
	 * This includes the gap values such as 117 and negative numbers, so callers must null-check
	 * the result before calling getValue() or getDescription() on it.
	 */
	public static ErrorCode fromValue(int value) {
		switch (value) {
		case 0:
			return AW_VIDEO_E_NO_ERRORS;
		case 100:
			return AW_VIDEO_E_OUT_OF_MEMORY;
		case 101:
			return AW_VIDEO_E_NULL_VIDEO_OBJ;
		case 102:
			return AW_VIDEO_E_INVALID_CAMERA;
		case 103:
			return AW_VIDEO_E_PREVIEW_NOT_STARTED;
		case 104:
			return AW_VIDEO_E_CAPTURE_NOT_STARTED;
		case 105:
			return AW_VIDEO_E_GETTING_CAMERA_CONTROL;
		case 106:
			return AW_VIDEO_E_GETTING_PICTURE_TAKEN_BY_CAMERA;
		case 107:
			return AW_VIDEO_E_PREVIEW_IS_USING_CALLBACK;
		case 108:
			return AW_VIDEO_E_CAPTURE_IS_USING_CALLBACK;
		case 109:
			return AW_VIDEO_E_DEVICE_DISCONNECTED;
		case 110:
			return AW_VIDEO_E_INVALID_PROPERTY;
		case 111:
			return AW_VIDEO_E_INVALID_PROPERTY_INDEX;
		case 112:
			return AW_VIDEO_E_FRAME_NOT_READY;
		case 113:
			return AW_VIDEO_E_INVALID_RESULTS_POINTER;
		case 114:
			return AW_VIDEO_E_INVALID_PROFILE;
		case 115:
			return AW_VIDEO_E_INVALID_AUTOCAPTURE_FRAME_COUNT;
		case 116:
			return AW_VIDEO_E_INVALID_MINIMUM_TIME;
		// Case 117 is absent here as well, so fromValue(117) falls through to null.
		case 118:
			return AW_VIDEO_E_INVALID_MINIMUM_SIZE;
		case 119:
			return AW_VIDEO_E_INVALID_MAXIMUM_SIZE;
		case 120:
			return AW_VIDEO_E_INVALID_RELATIVE_SIZE;
		case 121:
			return AW_VIDEO_E_INVALID_SENSITIVITY;
		case 122:
			return AW_VIDEO_E_INVALID_GRANULARITY;
		case 123:
			return AW_VIDEO_E_INVALID_ALGORITHM;
		case 124:
			return AW_VIDEO_E_INVALID_SCORING_MODE;
		case 125:
			return AW_VIDEO_E_INVALID_INTERFRAME_TIME;
		case 126:
			return AW_VIDEO_E_NO_INTERFRAME_TIME_SET;
		case 129:
			return AW_VIDEO_E_CAPTURING;
		case 130:
			return AW_VIDEO_E_INVALID_EXTERNAL_CAMERA_CONFIG_POINTER;
		case 131:
			return AW_VIDEO_E_EXTERNAL_CAMERA_CONFIG_NO_RESOLUTIONS;
		case 132:
			return AW_VIDEO_E_PREFACE_CLASSIFIER_DATA_FILE_NOT_SET;
		case 133:
			return AW_VIDEO_E_NO_PROFILE_SPECIFIED;
		case 134:
			return AW_VIDEO_E_CAMERA_NOT_OPEN;
		case 135:
			return AW_VIDEO_E_EXTENDED_DLL_NOT_FOUND;
		case 136:
			return AW_VIDEO_E_EXTENDED_MODULE_NOT_DETECTED;
		case 137:
			return AW_VIDEO_E_CAMERA_BUSY;
		case 138:
			return AW_VIDEO_E_CAMERA_MODE_UNSUPPORTED;
		case 139:
			return AW_VIDEO_E_PARSING_IMAGE;
		case 140:
			return AW_VIDEO_E_TIMESTAMP_ONLY_APPLICABLE_TO_SYNCHRONOUS_EXTERNAL_CAMERAS;
		case 141:
			return AW_VIDEO_E_INVALID_TIMESTAMP;
		case 142:
			return AW_VIDEO_E_CAPTURE_FAILED;
		case 143:
			return AW_VIDEO_E_ALGORITHM_DOES_NOT_ACCEPT_SCORES;
		case 144:
			return AW_VIDEO_E_ALGORITHM_NOT_ENABLED;
		case 145:
			return AW_VIDEO_E_ALGORITHM_NOT_SUPPORTED;
		case 146:
			return AW_VIDEO_E_ALGORITHM_DOES_NOT_USE_MODEL;
		case 147:
			return AW_VIDEO_E_ALGORITHM_FAILED_TO_LOAD_MODEL;
		case 150:
			return AW_VIDEO_E_DEVICE_DRIVER_OUT_OF_DATE;
		case 151:
			return AW_VIDEO_E_REFRESH_FAILED_CAMERA_OPEN;
		case 152:
			return AW_VIDEO_E_INVALID_IMAGE_FORMAT;
		case 153:
			return AW_VIDEO_E_RESOLUTION_MISMATCH;
		case 154:
			return AW_VIDEO_E_INVALID_WIDTH_OR_HEIGHT;
		case 155:
			return AW_VIDEO_E_INVALID_FACE_DETECTION_MODE;
		case 156:
			return AW_VIDEO_E_FACE_DETECTION_MODE_NOT_SUPPORTED_ON_OS;
		case 157:
			return AW_VIDEO_E_INVALID_LENIENT_FRAME_COUNT;
		case 300:
			return AW_VIDEO_E_INVALID_STREAM;
		case 301:
			return AW_VIDEO_E_PREVIEW_LARGER_THAN_CAPTURE;
		case 312:
			return AW_VIDEO_E_INVALID_ROTATION_ANGLE;
		case 410:
			return AW_VIDEO_E_PROPERTY_NOT_APPLICABLE_TO_DEVICE;
		case 411:
			return AW_VIDEO_E_UNSUPPORTED_IN_MOBILE_MODE;
		case 998:
			return AW_VIDEO_E_PREFACE_VERSION_MISMATCH;
		case 999:
			return AW_VIDEO_E_FUNCTION_NOT_SUPPORTED_FOR_OS;

		// These cases mirror the 10001 to 10006 codes in getValue(). Changing a code on one side
		// only breaks the round trip for that constant.
		case 10001:
			return AW_VIDEO_E_FAILED_TO_PARSE_JSON;
		case 10002:
			return AW_VIDEO_E_INVALID_FUNCTION_NAME;
		case 10003:
			return AW_VIDEO_E_INVALID_PARAMETER_LIST;
		case 10004:
			return AW_VIDEO_E_INVALID_PARAMETER_TYPE;
		case 10005:
			return AW_VIDEO_E_INCORRECT_PARAMETER_COUNT;
		case 10006:
			return AW_VIDEO_E_INVALID_CHANNEL_NAME;
		// For unknown codes this returns null, not AW_VIDEO_E_NO_ERRORS. The asymmetry with
		// getValue(), which falls back to 0, means an unknown code cannot be mistaken for success
		// here.
		default:
			return null;
		}
	}

	/**
	 * Returns the same text as the comment beside each constant. A wording change in one place has
	 * to be copied to the other by hand, since nothing here links the two.
	 */
	public String getDescription() {
		switch (this) {
		case AW_VIDEO_E_NO_ERRORS:
			return "No errors or warnings.";
		case AW_VIDEO_E_OUT_OF_MEMORY:
			return "The library failed to allocate memory.";
		case AW_VIDEO_E_NULL_VIDEO_OBJ:
			return "The video object was NULL.";
		case AW_VIDEO_E_INVALID_CAMERA:
			return "Invalid camera object.";
		case AW_VIDEO_E_PREVIEW_NOT_STARTED:
			return "A function that required preview was called before preview was started.";
		case AW_VIDEO_E_CAPTURE_NOT_STARTED:
			return "A function that required capture was called before capture was started.";
		case AW_VIDEO_E_GETTING_CAMERA_CONTROL:
			return "Problem setting up camera connection";
		case AW_VIDEO_E_GETTING_PICTURE_TAKEN_BY_CAMERA:
			return "Error getting the picture clicked using the camera.";
		case AW_VIDEO_E_PREVIEW_IS_USING_CALLBACK:
			return "Polling for preview image not allowed when using callback";
		case AW_VIDEO_E_CAPTURE_IS_USING_CALLBACK:
			return "Polling for captured image not allowed when using callback";
		case AW_VIDEO_E_DEVICE_DISCONNECTED:
			return "The device disconnected";
		case AW_VIDEO_E_INVALID_PROPERTY:
			return "An invalid camera property was given.";
		case AW_VIDEO_E_INVALID_PROPERTY_INDEX:
			return "An invalid index was given for a camera property.";
		case AW_VIDEO_E_FRAME_NOT_READY:
			return "A function that requested a frame was called before the frame was ready.";
		case AW_VIDEO_E_INVALID_RESULTS_POINTER:
			return "The specified results pointer was not found in this Camera.";
		case AW_VIDEO_E_INVALID_PROFILE:
			// The profile wording refers to PreFace 6, while AW_VIDEO_E_PREFACE_VERSION_MISMATCH
			// reports a version disagreement at run time. The two messages are independent
			// strings.
			return "The profile specified was not a valid PreFace 6 profile.";
		case AW_VIDEO_E_INVALID_AUTOCAPTURE_FRAME_COUNT:
			return "The good_frame_count specified for autocapture was not high enough.";
		case AW_VIDEO_E_INVALID_MINIMUM_TIME:
			return "The amount of time specified was invalid.";
		case AW_VIDEO_E_INVALID_MINIMUM_SIZE:
			return "The specified minimum size is out of the range [0, 1].";
		case AW_VIDEO_E_INVALID_MAXIMUM_SIZE:
			return "The specified maximum size is out of the range [0, 1].";
		case AW_VIDEO_E_INVALID_RELATIVE_SIZE:
			return "The specified minimum size is greater than the specified maximum size.";
		case AW_VIDEO_E_INVALID_SENSITIVITY:
			return "The specified sensitivity is out of the range [0, 1].";
		case AW_VIDEO_E_INVALID_GRANULARITY:
			return "The specified granularity is out of the range [0, 1].";
		case AW_VIDEO_E_INVALID_ALGORITHM:
			return "An invalid Algorithm type was specified.";
		case AW_VIDEO_E_INVALID_SCORING_MODE:
			return "An invalid Scoring Mode was specified.";
		case AW_VIDEO_E_INVALID_INTERFRAME_TIME:
			return "Interframe time must be a number greater than 0.";
		case AW_VIDEO_E_NO_INTERFRAME_TIME_SET:
			return "Interframe time must be set to complete this operation.";
		case AW_VIDEO_E_CAPTURING:
			return "Cannot change device state while capture is in progress.";
		case AW_VIDEO_E_INVALID_EXTERNAL_CAMERA_CONFIG_POINTER:
			return "The external camera config pointer provided was not found.";
		case AW_VIDEO_E_EXTERNAL_CAMERA_CONFIG_NO_RESOLUTIONS:
			return "Failed to create an external camera because the external camera configuration object provided did not have any resolutions added.";
		case AW_VIDEO_E_PREFACE_CLASSIFIER_DATA_FILE_NOT_SET:
			return "The PreFace classifier data file was not set correctly.";
		case AW_VIDEO_E_NO_PROFILE_SPECIFIED:
			return "No profile has been specified.";
		case AW_VIDEO_E_CAMERA_NOT_OPEN:
			return "The function could not complete because the connection to the Camera has not been opened.";
		case AW_VIDEO_E_EXTENDED_DLL_NOT_FOUND:
			return "Could not find the required DLL for extended camera functionality.";
		case AW_VIDEO_E_EXTENDED_MODULE_NOT_DETECTED:
			return "The camera module required for that functionality could not be detected.  Please make sure all physical connections are properly plugged in to the camera.";
		case AW_VIDEO_E_CAMERA_BUSY:
			return "The camera is busy and cannot complete the operation.";
		case AW_VIDEO_E_CAMERA_MODE_UNSUPPORTED:
			return "The camera is in an unsupported mode.";
		case AW_VIDEO_E_PARSING_IMAGE:
			return "The image passed into the Video Library could not be parsed for analysis.";
		case AW_VIDEO_E_TIMESTAMP_ONLY_APPLICABLE_TO_SYNCHRONOUS_EXTERNAL_CAMERAS:
			return "The function call made is only applicable to Synchronous External Cameras.";
		case AW_VIDEO_E_INVALID_TIMESTAMP:
			return "The value for the timestamp provided was invalid.  Timestamps must be greater than the previous timestamp and greater than or equal to 0.00 seconds.";
		case AW_VIDEO_E_CAPTURE_FAILED:
			return "The camera has failed to capture a valid image during the capture process.";
		case AW_VIDEO_E_ALGORITHM_DOES_NOT_ACCEPT_SCORES:
			return "The Algorithm specified does not accept scores from outside sources.";
		case AW_VIDEO_E_ALGORITHM_NOT_ENABLED:
			return "The Algorithm specified is not enabled.";
		case AW_VIDEO_E_ALGORITHM_NOT_SUPPORTED:
			return "The Algorithm specified is not supported on this device.";
		case AW_VIDEO_E_ALGORITHM_DOES_NOT_USE_MODEL:
			return "The Algorithm specified does not use a model file.";
		case AW_VIDEO_E_ALGORITHM_FAILED_TO_LOAD_MODEL:
			return "The Algorithm specified failed to load the model file.";
		case AW_VIDEO_E_DEVICE_DRIVER_OUT_OF_DATE:
			return "The underlying camera device driver is out of date.";
		case AW_VIDEO_E_REFRESH_FAILED_CAMERA_OPEN:
			return "Cannot refresh the camera list while there are any cameras open.";
		case AW_VIDEO_E_INVALID_IMAGE_FORMAT:
			return "The image format specified is invalid.";
		case AW_VIDEO_E_RESOLUTION_MISMATCH:
			return "The image submitted to the External Camera for analysis does not match the current preview resolution.";
		case AW_VIDEO_E_INVALID_WIDTH_OR_HEIGHT:
			// The value 48 appears only inside this message text. No check in this enum enforces
			// it.
			return "The image size have either width or height less than that of min acceptable value of 48.";
		case AW_VIDEO_E_INVALID_FACE_DETECTION_MODE:
			return "The face detection mode specified is invalid.";
		case AW_VIDEO_E_FACE_DETECTION_MODE_NOT_SUPPORTED_ON_OS:
			return "The face detection mode specified is not supported on this operating system.";
		case AW_VIDEO_E_INVALID_LENIENT_FRAME_COUNT:
			return "Lenient frame count should be in valid range 1 ~ min valid frame count.";
		case AW_VIDEO_E_INVALID_STREAM:
			return "Invalid stream object.";
		case AW_VIDEO_E_PREVIEW_LARGER_THAN_CAPTURE:
			return "The preview resolution specified is larger than the capture resolution.";
		// These two cases are listed in the opposite order from the declarations and from
		// getValue(). Switch cases are matched by constant, not position, so the order here has no
		// effect.
		case AW_VIDEO_E_PROPERTY_NOT_APPLICABLE_TO_DEVICE:
			return "Property being manipulated does not apply to the selected device";
		case AW_VIDEO_E_INVALID_ROTATION_ANGLE:
			return "The rotation angle must be 0, 90, 180, or 270.";
		case AW_VIDEO_E_UNSUPPORTED_IN_MOBILE_MODE:
			return "The function call made or its parameters are not supported in Mobile mode.";
		case AW_VIDEO_E_PREFACE_VERSION_MISMATCH:
			return "The version of Preface loaded does not match the version of the Video Library being used.";
		case AW_VIDEO_E_FUNCTION_NOT_SUPPORTED_FOR_OS:
			return "The function called is not supported for the operating system being run.";

		case AW_VIDEO_E_FAILED_TO_PARSE_JSON:
			return "Failed to parse the JSON request.";
		case AW_VIDEO_E_INVALID_FUNCTION_NAME:
			return "The function name was not valid.";
		case AW_VIDEO_E_INVALID_PARAMETER_LIST:
			return "The parameter list must be a JSON array.";
		case AW_VIDEO_E_INVALID_PARAMETER_TYPE:
			return "A parameter had an incorrect type.";
		case AW_VIDEO_E_INCORRECT_PARAMETER_COUNT:
			return "The wrong number of parameters were passed to the function.";
		case AW_VIDEO_E_INVALID_CHANNEL_NAME:
			return "The channel name is incorrect, hasn't been opened, or is closed.";
		// This branch is reached only by a constant without a case above. It yields an empty
		// string rather than null, so callers can concatenate the result without a null check but
		// may get no text.
		default:
			return "";
		}
	}
}
