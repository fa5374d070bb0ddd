package com.belvaza.face_liveness.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvaza.face_liveness.api.exceptions.FaceLivenessException;
import com.belvaza.face_liveness.api.interfaces.CanvasUpdateCallback;
import com.belvaza.face_liveness.api.interfaces.DevicePositionCallback;
import com.belvaza.face_liveness.api.interfaces.ErrorReporterCallback;
import com.belvaza.face_liveness.api.interfaces.FeedbackCallback;
import com.belvaza.face_liveness.api.interfaces.WorkflowStateCallback;
import com.belvaza.face_liveness.component.Utility;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.face_liveness.views.FeedbackImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.face.metadata.CapturePresenter;
import app.face.metadata.LivenessSession;
import app.face.workflow.LivenessConfig;
import app.face.workflow.SensorMonitor;
import app.liveness.callback.FrameProcessor;
import app.liveness.camera.PreviewController;

public class FaceLiveness {

	public final String LIVENESS_API_TAG = "liveness_api_tag";
	private LivenessSession mLivenessComponent;
	private FrameLayout mFrameLayout = null;
	private ExceptionHandler mExceptionHandler;
	private Context mContext;
	public boolean mIsRunning = false;
	public LivenessActivityPresenter mLivenessPresenterActivity;
	private InitializationForwarder mLivenessInitialization = new InitializationForwarder();
	private boolean mCompatabilityStart = true;
	private CapturePresenter mLivenessComponentView;// the view-half of the component.


	/**
	 * Presenter of the activity that receives the initialization result.
	 */
	public interface LivenessActivityPresenter {

		/**
		 * Notification of initialization complete.
		 *
		 * @param initializationResult the root cause on error, NO_ERROR on success.
		 */
		void onInitializationComplete(InitializationError initializationResult);

		/**
		 * Called by user to get the Liveness API object
		 *
		 * @return weak reference to the Liveness API object.
		 */
		WeakReference<FaceLiveness> getLivenessComponentApi();

	}

	/**
	 * Internal use only. Used to forward initialization calls back to the presenter in the activity.
	 */
	public interface LivenessInitializaionPresenter {

		void onInitializationComplete(final InitializationError aInitializationResult);

	}

	/**
	 * Internal use only. Used to forward initialization calls back to the presenter in the activity.
	 */
	public class InitializationForwarder implements LivenessInitializaionPresenter {

		@Override
		public void onInitializationComplete(
				final InitializationError aInitializationResult) {
			// If no activity presenter has been registered, as when selectWorkflow starts
			// initialization before initializeFaceLivenessLibrary is called, the result is
			// dropped.
			if (mLivenessPresenterActivity != null)
				mLivenessPresenterActivity
						.onInitializationComplete(aInitializationResult);
		}

	}

	/**
	 * Enumeration of initialization errors
	 */
	public enum InitializationError {
		/**
		 * NO_ERROR means the initialization call was successful.
		 */
		NO_ERROR,

		/**
		 * ASSET_LOAD_ERROR means that there was an error loading resources.
		 */
		ASSET_LOAD_ERROR,

		/**
		 * LICENSE_EXPIRATION_ERROR means that the current license has expired.
		 */
		LICENSE_EXPIRATION_ERROR,

		/**
		 * COULD_NOT_LOAD_PROFILE means that the profile could not be loaded.
		 */
		COULD_NOT_LOAD_PROFILE,

		/**
		 * INTERNAL_INIT_ERROR means an internal error occurred during initialization.
		 */
		INTERNAL_INIT_ERROR
	}

	/**
	 * Selects the workflow to run.
	 *
	 * @param context Activity context
	 * @param user User name.
	 * @throws FaceLivenessException internal error.
	 */
	public void selectWorkflow(final Context context, String user)
			throws FaceLivenessException {
		mLivenessComponent.setWorkflow(context, user, null);
		// Only the no-argument constructor leaves this flag true; then selecting a workflow also
		// sets the global face model to "mobile" and starts initialization. With the Context
		// constructor the caller must call initializeFaceLivenessLibrary.
		if (mCompatabilityStart) {
			setStaticProperty(
					FaceLiveness.StaticPropertyTag.FACE_MODEL, "mobile");
			mLivenessComponent.startInitialization(mLivenessInitialization);
		}
	}

	/**
	 * Selects the workflow to run.
	 *
	 * @param context Activity context
	 * @param user User name.
	 * @param workFlowName Name of the workflow.
	 * @throws FaceLivenessException internal error.
	 */
	public void selectWorkflow(final Context context, String user,
	                           String workFlowName) throws FaceLivenessException {
		mLivenessComponent.setWorkflow(context, user, workFlowName);
		// Same compatibility path as the two-argument overload; the face model is a static
		// property, so it applies to every instance.
		if (mCompatabilityStart) {
			setStaticProperty(
					FaceLiveness.StaticPropertyTag.FACE_MODEL, "mobile");
			mLivenessComponent.startInitialization(mLivenessInitialization);
		}
	}


	/**
	 * Starts initialization. Notification of completion is sent through the
	 * callback, onInitializationComplete(...).
	 *
	 * @param apActivityPresenter Presenter object of the activity instance
	 * @throws FaceLivenessException internal error.
	 */
	public final void initializeFaceLivenessLibrary(
			LivenessActivityPresenter apActivityPresenter)
			throws FaceLivenessException {
		// mIsRunning is set only here and cleared only in onCreateView, so a second initialization
		// without a new onCreateView in between is rejected with WorkflowInProgress.
		if (mIsRunning) {
			throw new FaceLivenessException(
					FaceLivenessException.ErrorCode.WorkflowInProgress);
		}
		mIsRunning = true;
		// The presenter is stored before initialization starts, so a completion reported through
		// the forwarder during startInitialization already finds it.
		mLivenessPresenterActivity = apActivityPresenter;
		try {
			mLivenessComponent.startInitialization(mLivenessInitialization);
		} catch (Exception theAllException) {
			// A null component makes the call above throw, which is reported as InvalidApi; any
			// other failure becomes InvalidProperty and its original cause is dropped.
			if (mLivenessComponent == null) {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidApi);
			} else {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidProperty);
			}
		}
	}

	/**
	 * Sets the property for the specified tag with double value
	 *
	 * @param aTag the tag
	 * @param aPropertyValue double value of the tag
	 * @throws FaceLivenessException internal error.
	 */
	public void setProperty(PropertyTag aTag, double aPropertyValue)
			throws FaceLivenessException {
		try {
			mLivenessComponent.setDoubleProperty(aTag, aPropertyValue);
		} catch (Exception theAllException) {
			// Same mapping as in initializeFaceLivenessLibrary: a null component gives InvalidApi,
			// any other failure gives InvalidProperty.
			if (mLivenessComponent == null) {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidApi);
			} else {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidProperty);
			}
		}
	}

	/**
	 * Sets the property for the specified tag with String value
	 *
	 * @param aTag the tag
	 * @param aPropertyValue string value of the tag
	 * @throws FaceLivenessException internal error.
	 */
	public void setProperty(PropertyTag aTag, String aPropertyValue)
			throws FaceLivenessException {
		try {
			mLivenessComponent.setStringProperty(aTag, aPropertyValue);
		} catch (Exception theAllException) {
			if (mLivenessComponent == null) {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidApi);
			} else {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidProperty);
			}
		}
	}

	/**
	 * Sets the property for the specified tag with boolean value
	 *
	 * @param aTag the tag
	 * @param aPropertyValue boolean value of the tag
	 * @throws FaceLivenessException internal error.
	 */
	public void setProperty(PropertyTag aTag, boolean aPropertyValue)
			throws FaceLivenessException {
		try {
			mLivenessComponent.setBooleanProperty(aTag, aPropertyValue);
		} catch (Exception theAllException) {
			if (mLivenessComponent == null) {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidApi);
			} else {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.InvalidProperty);
			}
		}
	}

	/**
	 * Tags of the global static properties.
	 */
	public enum StaticPropertyTag {

		/**
		 * The face model to use.
		 */
		FACE_MODEL

	}

	public void AllocateFaceLivenessView(Context context) {
		mContext = context;
		// The view is created only once; later calls just replace mContext. This must run before
		// bindFaceLivenessApi, onCreateView and setErrorReporter, which use the view without a
		// null check.
		if (mLivenessComponentView == null)
			mLivenessComponentView = new CapturePresenter(mContext);
	}

	/**
	 * Binds the API to the frame layout hosting the liveness view.
	 *
	 * @param frameLayout parent frame.
	 * @param activity the hosting activity.
	 * @throws FaceLivenessException internal error.
	 */
	public void bindFaceLivenessApi(FrameLayout frameLayout, Activity activity) throws FaceLivenessException {
		mFrameLayout = frameLayout;
		// The frame layout is only stored here; the binding itself needs the view allocated by
		// AllocateFaceLivenessView.
		mLivenessComponentView.bind(mLivenessComponent, activity);
	}

	/**
	 * The LivenessComponent Api constructor
	 */
	public FaceLiveness() {
		super();
		mLivenessComponent = new LivenessSession();
	}
	
	/**
	 * The LivenessComponent Api constructor
	 */
	public FaceLiveness(Context context) {
		super();
		
		// This constructor turns off the compatibility start, so selectWorkflow no longer begins
		// initialization by itself.
		mCompatabilityStart = false;
		mLivenessComponent = new LivenessSession(context);
	}

	public void onCreateView(Activity activity, FrameLayout parentFrame) {
		try {
			// Clearing the flag here is what lets initializeFaceLivenessLibrary run again.
			mIsRunning = false;
			mLivenessComponentView.setParentFrame(parentFrame);
			mLivenessComponentView.onCreateView(activity);
		} catch (FaceLivenessException aLE) {
			aLE.printStackTrace();
		}
	}

	/**
	 * The liveness component is disconnected from its view class.
	 */
	public void onDetach() {
		// After this, onStart, onPause and onResume do nothing, and onDestroy skips the view
		// teardown.
		if (mLivenessComponentView != null) {
			mLivenessComponentView = null;
		}
	}

	/**
	 * Prepares the workflow and starts the camera preview.
	 */
	public void onStart() {
		if (mLivenessComponentView != null) {
			mLivenessComponentView.onStart();
		}
	}

	/**
	 * Client can use this call to pause Liveness pipeline
	 */
	public void onPause() {
		try {
            if (mLivenessComponentView != null) {
                mLivenessComponentView.onPause();
            }

        } catch (FaceLivenessException aLE) {
			aLE.printStackTrace();
		}
	}

	/**
	 * Client can use this call to resume Liveness pipeline
	 */
	public void onResume() {
		try {
            if (mLivenessComponentView != null) {
                mLivenessComponentView.onResume();
            }
		} catch (FaceLivenessException aLE) {
			aLE.printStackTrace();
		}
	}

	/**
	 * Starts the liveness pipeline.
	 */
	public void startLiveness() {
		// The preview is started before the pipeline is resumed.
		onStart();
		onResume();
	}

	/**
	 * Stops the liveness pipeline.
	 */
	public void stopLiveness() {
		onPause();
	}

	/**
	 * Sets a callback to update the UI based on the workflow status information.
	 *
	 * @param canvasUpdateCallback Callback.
	 */
	public void setCanvasUpdateCallback(CanvasUpdateCallback canvasUpdateCallback) {
		mLivenessComponent.canvasUpdateCallback = canvasUpdateCallback;
	}

	/**
	 * Sets a callback that receives the workflow state.
	 *
	 * @param workflowStateCallback Callback.
	 */
	public void setWorkflowStateCallback(WorkflowStateCallback workflowStateCallback) {
		mLivenessComponent.workflowStateCallback = workflowStateCallback;
	}

	/**
	 * Returns the captured image.
	 * @return byte array.
	 */
	public byte[] getCapturedImage() {
		// The component's own array is returned, not a copy, so changes made by the caller are
		// seen by the component.
		return mLivenessComponent.frameData;
	}

	/**
	 * Returns the region of interest.
	 *
	 * @return the region of interest.
	 */
	public final RectF getRegionOfInterest() {
		return mLivenessComponent.captureRect;
	}

	/**
	 * Sets a callback with information about the device orientation.
	 *
	 * @param devicePositionCallback Callback containing the device position information.
	 */
	public void setDevicePositionCallback(DevicePositionCallback devicePositionCallback) {
		mLivenessComponent.devicePositionCallback = devicePositionCallback;
	}


	/**
	 * Allows the user to capture and report errors and crash data.
	 *
	 * @param errorReporterCallback Interface for the user to implement.
	 */
	public void setErrorReporter(ErrorReporterCallback errorReporterCallback) {
		mLivenessComponent.errorReporterCallback = errorReporterCallback;

		// A new handler is built on every call, from whatever context AllocateFaceLivenessView
		// stored; it is also handed to the view so onDestroy can reset it.
		mExceptionHandler = new ExceptionHandler(mLivenessComponent, mContext);
		mLivenessComponentView.setExceptionHandler(mExceptionHandler);
		// This replaces the default uncaught exception handler for every thread in the process,
		// not only those of this library.
		Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
	}

	/**
	 * A callback to collect information about the user experience.
	 *
	 * @param feedbackCallback Callback containing the feedback information.
	 */
	public void setFeedbackCallback(FeedbackCallback feedbackCallback) {
		mLivenessComponent.feedbackCallback = feedbackCallback;
	}

	/**
	 * Combines the given sections into a server package.
	 *
	 * @param encryptedStringSection sections to combine.
	 * @return the combined package, or null for a null or empty list.
	 * @throws FaceLivenessException internal error
	 */
	public String combineServerPackage(
			ArrayList<String> encryptedStringSection) throws FaceLivenessException {
		// A null or empty list returns null without touching the component, so no exception is
		// raised for it.
		if (encryptedStringSection == null
				|| encryptedStringSection.size() == 0) {
			return null;
		}
		try {
			return mLivenessComponent.toJsonArray(encryptedStringSection);
		} catch (FaceLivenessException aLE) {
			throw new FaceLivenessException(aLE.getErrorCode());
		}
	}

	/**
	 * Return the resulting video as byte array.
	 *
	 * @return byte array.
	 * @throws FaceLivenessException when no video is available or workflow is in progress.
	 */
	public byte[] getRecordedVideo() throws FaceLivenessException {
			// With a maximum recorded video length of zero or less, RecordedVideoNotAvailable is
			// thrown before the in-progress state is even checked.
			if (LivenessConfig.getInstance().maxRecordedVideoLength <= 0) {
				throw new FaceLivenessException(
						FaceLivenessException.ErrorCode.RecordedVideoNotAvailable);
			}

			try {
				if (FaceCaptureModel.getInstance().running.get()) {
					throw new FaceLivenessException(
							FaceLivenessException.ErrorCode.WorkflowInProgress);
				}
				return mLivenessComponent.sessionState.getRecordedVideo();
			} catch (FaceLivenessException aLE) {
				// Rewrapping keeps only the error code of the inner exception; the other
				// rethrowing getters in this class behave the same way.
				throw new FaceLivenessException(aLE.getErrorCode());
			}
	}

	/**
	 * Retrieves the server package list.
	 *
	 * @return json string.
	 */
	public String getServerPackageList() throws FaceLivenessException {
		try {
			return mLivenessComponent.buildSequenceJson();
		} catch (FaceLivenessException aLE) {
			throw new FaceLivenessException(aLE.getErrorCode());
		}
	}

	/**
	 * Returns true if a workflow is currently in progress.
	 *
	 * @return true if workflow is in progress.
	 */
	public boolean isWorkflowInProgress() {
		return FaceCaptureModel.getInstance().running.get();
	}
	
	/**
     * Sets a global static property.
     * 
     * @param eTag - the enumerated tag for the property.
     * @param aPropertyValue - the string value of the property.
     * @throws FaceLivenessException internal error.
     */
    public static void setStaticProperty(StaticPropertyTag eTag, String aPropertyValue)
            throws FaceLivenessException {
        // The value is stored globally through LivenessSession, so it is shared by every
        // FaceLiveness instance.
        LivenessSession.setGlobalProperty(eTag, aPropertyValue);
    }
    
    
    /**
	 * Called when the application is to be terminated.
	 */
	public void onDestroy() {
		// Only views, callbacks and helpers are released; mLivenessComponent itself is kept, so
		// its setters still work afterwards, while calls that check mLivenessComponentView for
		// null do nothing.
		mFrameLayout = null;

		if (mLivenessComponent != null) {
			mLivenessComponent.workflowStateCallback = null;
			mLivenessComponent.sessionState = null;
			mLivenessComponent.canvasUpdateCallback = null;
			mLivenessComponent.devicePositionCallback = null;
			mLivenessComponent.errorReporterCallback = null;
			mLivenessComponent.feedbackCallback = null;
			Log.e("liveness_api_tag", "Thread set terminate");
			Utility utility = mLivenessComponent.utility;
			if (utility != null) {
				// Any failure in finish() is swallowed so the rest of the teardown, including the
				// view cleanup below, still runs.
				try {
					Log.e("TEST", "Thread Utility finish: ");
					utility.g();
				} catch (Exception | UnsatisfiedLinkError ignored) {
				}
			}
			mLivenessComponent.utility = null;
		}

		if (mLivenessComponentView != null) {
			mLivenessComponentView.onDestroy();
			mLivenessComponentView = null;
		}
	}

	/**
	 * Liveness decision of a workflow.
	 */
	public enum LivenessDecision {
		ERROR, // Unable to prove liveness
		LIVE, // We were able to prove liveness
		SPOOF; // Spoof detected
	}

	/**
	 * Encryption schemes for the server package.
	 */
	
	public enum EncryptionType {
		/**
		 * RSA encrypted key with AES-256 CBC encrypted data.
		 */
		RSA_AES_256_CBC,

	  /**
	   * AES-256 CBC encryption.
	   */
		AES_256_CBC;
	}
	
	/**
	 * Applies the encryption procedure specified in the encryption type to
	 * the server package, and returns the result as a json string.
	 * 
	 * @param encryptionType The encryption scheme selected by user.
	 * @param certificate - the RSA certificate.
	 * @return String encrypted package.
	 * @throws FaceLivenessException internal error
	 */
	public String getEncryptedServerPackage(EncryptionType encryptionType,
			String certificate) throws FaceLivenessException {
		try {
			return mLivenessComponent.encryptWithSessionKey(encryptionType,
					certificate);
		} catch (FaceLivenessException aLE) {
			throw new FaceLivenessException(aLE.getErrorCode());
		}
	}
	
	/**
     * Retrieves the server package for the currently selected recognition
     * model.
     * 
     * @return String of the server package.
     * @throws FaceLivenessException internal error.
     */
    public String getServerPackage() throws FaceLivenessException {
        try {
        	// The in-progress check comes before the wait on initLock, so a call made during a
        	// running workflow fails at once with WorkflowInProgress instead of blocking.
        	if (FaceCaptureModel.getInstance().running.get()) {
        		throw new FaceLivenessException(
        				FaceLivenessException.ErrorCode.WorkflowInProgress);
        	}
        	// wait until the package is ready
        	mLivenessComponent.initLock.block();
        	return mLivenessComponent.buildVideoJson();
        } catch (FaceLivenessException aLE) {
            throw new FaceLivenessException(aLE.getErrorCode());
        }
    }

    /**
	 * Combines the server package list and applies the encryption procedure
	 * specified in the encryption type, and returns the result as a json string.
	 * 
	 * @param serverPackageList sections to combine.
	 * @param encryptionType The encryption scheme selected by user.
	 * @param certificate - the RSA certificate.
	 * @return String encrypted package, or null for a null or empty list.
	 * @throws FaceLivenessException internal error
	 */
	public String combineEncryptedServerPackage(
			ArrayList<String> serverPackageList, EncryptionType encryptionType,
			String certificate) throws FaceLivenessException {
		if (serverPackageList == null || serverPackageList.size() == 0) {
			return null;
		}
		// toJsonArray runs before encryption; a failure in either, of any type, is reported only
		// as CouldNotCreateServerPackage.
		try {
			return mLivenessComponent.buildEncryptedPayload(encryptionType,
					certificate, mLivenessComponent.toJsonArray(serverPackageList));
		} catch (Exception theAllException) {
			throw new FaceLivenessException(
					FaceLivenessException.ErrorCode.CouldNotCreateServerPackage);
		}
	}
	
	/**
     * Returns the unique software version identifier.
     * 
     * @return String.
     */
    public static String getVersion() {
        return "Knomi-S-Face-SDK-" + "3.4";
    }

	/**
	 * Tags for the collection of potential auto-feedback messages
	 * produced by the liveness component.
	 */
	public enum AutoFeedback {
		/**
		 * Auto Feedback Off.
		 */
		OFF,

		COMPLIANT_IMAGE, // No Feedback.

		NO_FACE_DETECTED, // No face was found.

		MULTIPLE_FACES_DETECTED, // More than one face was found.

		INVALID_POSE, // The face is not in a good pose.

		FACE_TOO_FAR, // The face is not big enough.

		FACE_TOO_CLOSE, // The face is too big.

		FACE_ON_LEFT, // The face is located to the left of the image.

		FACE_ON_RIGHT, // The face is located to the right of the image.

		FACE_TOO_HIGH, // The face is located too high on the image;

		FACE_TOO_LOW, // The face is located too far low in the image.

		INSUFFICIENT_LIGHTING, // The face may be under exposed.

		LIGHT_TOO_BRIGHT, // The face may appear bleached out.

		TOO_MUCH_BLUR, // The image is too blurred.

		SMILE_PRESENT, // A smile is present.

		FOREHEAD_COVERING, // The forehead is covered.

		BACKGROUND_TOO_BRIGHT, // The background is too bright.

		BACKGROUND_TOO_DARK, // The background is too dark.

		LEFT_EYE_CLOSED, // The eye looks closed.

		RIGHT_EYE_CLOSED, // The eye looks closed.

		LEFT_EYE_OBSTRUCTED, // The eye can't be seen well enough.

		RIGHT_EYE_OBSTRUCTED, // The eye can't be seen well enough.

		HEAVY_FRAMES, // The glasses frames are too heavy.

		GLARE, // The light is reflecting off of something and showing up in the image.

		DARK_GLASSES, // The glasses prevent seeing the subjects eyes clearly.

		FACIAL_SHADOWING, // The face has shadow on it.

		UNNATURAL_LIGHTING_COLOR // The lighting color looks unnatural.
	}

	/**
	 * Tags of the properties that can be set with setProperty(...).
	 */

	public enum PropertyTag {
		/**
		 * The username associated with this workflow.
		 */
		USERNAME

		/**
		 * Whether to construct the image.
		 */
		, CONSTRUCT_IMAGE

		/**
		 * How long capture continues.
		 */
		, TIMEOUT

		/**
		 * Enable or disable on-device image capture.
		 */
		, CAPTURE_ON_DEVICE

		/**
		 * Causes device positioning to be tested.
		 */
		, CHECK_PHONE_POSITION

		/**
		 * Expected number of pixels between the eyes.
		 */
		, EYE_SEPARATION

		/**
		 * Decide whether or not to capture automatically.
		 */
		, ENABLE_AUTOCAPTURE

		/**
		 * The maximum length of recorded video.
		 */
		, MAX_RECORDED_VIDEO_LENGTH

		/**
		 * The zoom of the preview image.
		 */
		, IMAGE_PREVIEW_ZOOM

		/**
		 * Whether to cover the screen during final processing.
		 */
		, COVER_FINAL_PROCESSING

		/**
		 * Over exposure time.
		 */
		, OVER_EXPOSURE_TIME

		/**
		 * Under exposure time.
		 */
		, UNDER_EXPOSURE_TIME

		/**
		 * Workflow timings and levels the workflow definition sets; as properties they are accepted
		 * and ignored.
		 */
		, startDelaySec, evaluationTimeBeforeCollection, compliance_time_before_collection
		, detection_sensitivity, securityLevel
	}
}
