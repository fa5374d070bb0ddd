/*
 * Configures and drives a face-liveness capture through the shared singletons LivenessConfig,
 * CaptureConfig, ConfigHolder and FaceCaptureModel. setGlobalProperty(FACE_MODEL) stores
 * ConfigHolder.basePath, which setWorkflow and startInitialization both read, so it must be set
 * first. setWorkflow parses the workflow, checks camera permission and model support, and applies
 * optional overrides from a license JSON. startInitialization runs InitializationTask on a new
 * thread, which launches a model loader and waits for FaceCaptureModel to report back to the
 * presenter. initLock is closed by setWorkflow, and the payload builders block on it until it is
 * opened again; the encryption methods also refuse to run while a capture is in progress.
 */
package app.face.metadata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.Binder;
import android.os.ConditionVariable;
import android.util.Log;

import app.face.workflow.CaptureConfig;
import app.face.workflow.ConfigHolder;
import app.face.workflow.LivenessConfig;
import app.face.workflow.LivenessInitTask;
import app.face.workflow.PrefaceFileInit;
import app.face.workflow.PrefaceLegacyInit;
import app.face.workflow.WorkflowParser;

import com.belvaza.face_liveness.api.FaceLiveness;
import com.belvaza.face_liveness.api.exceptions.FaceLivenessException;
import com.belvaza.face_liveness.api.interfaces.CanvasUpdateCallback;
import com.belvaza.face_liveness.api.interfaces.DevicePositionCallback;
import com.belvaza.face_liveness.api.interfaces.ErrorReporterCallback;
import com.belvaza.face_liveness.api.interfaces.FeedbackCallback;
import com.belvaza.face_liveness.api.interfaces.WorkflowStateCallback;
import com.belvaza.face_liveness.component.Utility;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.security.SecurityInterface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.ClassifierDataFileNotFound;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.CouldNotCreateServerPackage;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.InsufficientCameraPermission;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.InvalidApi;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.InvalidEncryptionType;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.InvalidKey;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.InvalidProperty;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.WorkflowInProgress;
import static com.belvaza.face_liveness.api.exceptions.FaceLivenessException.ErrorCode.WorkflowInvalid;

/**
 * Liveness Session
 */
public class LivenessSession {
   public ErrorReporterCallback errorReporterCallback;
   public WorkflowStateCallback workflowStateCallback;
   public FeedbackCallback feedbackCallback;
   public DevicePositionCallback devicePositionCallback;
   public Context appContext;
   /**
    * Starts closed. setWorkflow closes it again, and buildSequenceJson and encryptWithSessionKey
    * wait on it with no timeout, so call them off the main thread.
    */
   public ConditionVariable initLock;
   public Utility utility;
   public RectF captureRect;
   public byte[] frameData;
   /**
    * Held weakly so the session does not keep an Activity alive; getActivity returns null once it
    * has been collected.
    */
   public WeakReference<Activity> activityRef;
   public CanvasUpdateCallback canvasUpdateCallback;
   public CapturePresenter sessionState;
   /**
    * JSON object text that buildVideoJson wraps under the key "video".
    */
   public String videoData;
   public String instructionBlockId;
   public String eventBlockId;
   public String workflowId;
   public String apiKey;

      /**
    * Camera Direction
    */
   public enum CameraDirection {
      /**
       * Forward camera direction.
       */
      FORWARD,
      /**
       * Rearward camera direction.
       */
      REARWARD,
   }

   /**
    * Liveness Session Constructor
    */
   public LivenessSession() {
      this.utility = null;
      // A new ConditionVariable is closed, so the payload builders of a fresh session wait until
      // it is opened.
      this.initLock = new ConditionVariable();
   }

   /**
    * Liveness Session Constructor
    * @param applicationContext Application Context
    */
   public LivenessSession(Context applicationContext) {
      this.utility = null;
      this.initLock = new ConditionVariable();
      // This constructor leaves appContext null, and setWorkflow and startInitialization both
      // dereference it, so sessions that run a workflow need this constructor.
      this.appContext = applicationContext;
   }

   /**
    * Builds JSON string wrapping the video data.
    *
    * @return the video json, or an empty string if there is no valid video data
    */
   public final String buildVideoJson() {
      // The result is "" when videoData is null or is not a JSON object; otherwise, for example,
      // {"fps":30} becomes {"video":{"fps":30}}.
      String rval = "";
      JSONObject frameObject = new JSONObject();

      try {
         if (videoData == null) return rval;
         JSONObject videoObject = new JSONObject(videoData);
         frameObject.put("video", videoObject);
      } catch (JSONException e) {
         return rval;
      }

      rval = frameObject.toString();
      return rval;
   }

   /**
    * Converts the list of metadata objects to a JSON array.
    *
    * @param metadata list of metadata objects.
    * @return JSON string representation of metadata objects.
    */
   public String toJsonArray(ArrayList<String> metadata) throws FaceLivenessException {
      // An empty list yields null rather than "[]". A null list throws NullPointerException here,
      // before the try, so it is not turned into a FaceLivenessException.
      if (metadata.size() == 0) {
         return null;
      }

      try {
         JSONArray array = new JSONArray();
         // for each metadata object convert to JSON
         for (int i = 0; i < metadata.size(); i++) {
            JSONObject object = new JSONObject();
            try {
               // Each entry must be the text of a JSON object; an array or malformed text fails
               // here.
               object = new JSONObject(metadata.get(i));
            } catch (JSONException e) {
               // The outer catch below catches this RuntimeException, so any bad entry ends up as
               // CouldNotCreateServerPackage.
               throw new RuntimeException(e);
            }

            array.put(object);
         }
         return array.toString();
      } catch (Exception e) {
         throw new FaceLivenessException(CouldNotCreateServerPackage);
      }
   }

   /**
     * Gets activity.

     * @return the activity
    */
   public final Activity getActivity() {
      // Returns null both when no reference was ever set and when the Activity has been garbage
      // collected.
      return activityRef == null ? null : this.activityRef.get();
   }

   /**
    * Sets the Liveness Detection workflow.
    * <p>
    * Known workflow names are read from the workflow resource file; anything else is parsed with server settings.
    *
    * @param context        context used to read and parse the workflow
    * @param workflow       workflow name or workflow definition
    * @param licensePayload optional JSON with workflow overrides
    *
    * @throws FaceLivenessException Liveness exception
    */
   @SuppressWarnings("ConstantConditions")
   public void setWorkflow(Context context, String workflow, String licensePayload) throws FaceLivenessException {
      final String PROFILE_PATH = "workflows/workflows.json";

      WorkflowParser workflowParser = new WorkflowParser(PROFILE_PATH);
      // The lock is closed before any check, so a workflow rejected below still leaves the payload
      // builders waiting.
      initLock.close();
      // These three names are rejected, compared without regard to case, before any parsing takes
      // place.
      if (workflow.toLowerCase().equals("India6".toLowerCase()) || workflow.toLowerCase().equals("India4".toLowerCase()) || workflow.toLowerCase().equals("India2".toLowerCase())) {
         throw new FaceLivenessException(FaceLivenessException.ErrorCode.WorkflowInvalid);
      }
      // The names are matched without regard to case, so "charlie4" matches "Charlie4". For these
      // names the whole workflows.json asset is read and the parser picks the named workflow out
      // of it. Any other string is itself parsed as a workflow definition under the label
      // "Server".
      if (workflow.toLowerCase().equals("Alfa".toLowerCase())
            || workflow.toLowerCase().equals("Bravo".toLowerCase())
            || workflow.toLowerCase().equals("Charlie6".toLowerCase())
            || workflow.toLowerCase().equals("Charlie4".toLowerCase())
            || workflow.toLowerCase().equals("Charlie2".toLowerCase())
            || workflow.toLowerCase().equals("Charlie".toLowerCase())
            || workflow.toLowerCase().equals("Delta6".toLowerCase())
            || workflow.toLowerCase().equals("Delta4".toLowerCase())
            || workflow.toLowerCase().equals("Delta2".toLowerCase())
            || workflow.toLowerCase().equals("Delta".toLowerCase())
            || workflow.toLowerCase().equals("Foxtrot6".toLowerCase())
            || workflow.toLowerCase().equals("Foxtrot4".toLowerCase())
            || workflow.toLowerCase().equals("Foxtrot2".toLowerCase())
            || workflow.toLowerCase().equals("Echo".toLowerCase())
            || workflow.toLowerCase().equals("active_down".toLowerCase())
            || workflow.toLowerCase().equals("active_up".toLowerCase())
            || workflow.toLowerCase().equals("active_left".toLowerCase())
            || workflow.toLowerCase().equals("active_right".toLowerCase())
      ) {
         String instructionBlock = WorkflowParser.readAsset(context, PROFILE_PATH, false);
         workflowParser.parseWorkflow(context, instructionBlock, workflow);
      } else {
         workflowParser.parseWorkflow(context, workflow, "Server");
      }
      // Runs after parsing, so a missing CAMERA permission throws only after the parse has already
      // taken effect.
      if (appContext.checkPermission(Manifest.permission.CAMERA, Binder.getCallingPid(), Binder.getCallingUid())
            != PackageManager.PERMISSION_GRANTED) {
         throw new FaceLivenessException(InsufficientCameraPermission);
      }
      // CaptureConfig's supportedModels must list the model chosen through
      // setGlobalProperty(FACE_MODEL); otherwise the workflow is rejected.
      if (!CaptureConfig.getInstance().supportedModels.contains(ConfigHolder.basePath)) {
         Log.e("liveness_api_tag", "The workflow is invalid with this Preface model!!!!!!!!!");
         throw new FaceLivenessException(WorkflowInvalid);
      }

      FaceCaptureModel captureModel = FaceCaptureModel.getInstance();
      // The capture model takes its profile file from CaptureConfig before initializeProfile loads
      // it.
      captureModel.profileFile = CaptureConfig.getInstance().clientProfile;
      captureModel.initializeProfile();

      // A null payload or the exact text "Failed:" skips all overrides. Otherwise the payload must
      // hold a "workflow" object, or the outer catch logs and nothing is applied.
      if (licensePayload != null && !licensePayload.equals("Failed:")) {
         try {
            JSONObject licenseData = new JSONObject(licensePayload).getJSONObject("workflow");
            try {
               // Each key has its own try, so a missing or non-numeric key is logged and the other
               // keys are still applied. Negative times are ignored without an error.
               double result = licenseData.getDouble("evaluation_time_before_collection");
               if (result >= 0.0d) {
                  CaptureConfig.getInstance().evaluationTimeBeforeCollection = result;
               }
            }catch (JSONException e) {
               Log.e("liveness_api_tag", "Failed to get evaluation_time_before_collection: " + (e.getMessage()));
            }

            try {
               double result = licenseData.getDouble("compliance_time_before_collection");
               if (result >= 0.0d) {
                  CaptureConfig.getInstance().complianceTimeBeforeCollection = result;
               }
            } catch (JSONException e) {
               Log.e("liveness_api_tag", "Failed to get compliance_time_before_collection: " + (e.getMessage()));
            }

            try {
               double result = licenseData.getDouble("security_level");
               // Only 0 to 100 inclusive is stored: 75 is applied, while 150 or -1 leaves the
               // current level unchanged.
               if (result >= 0.0d && result <= 100.0d) {
                  CaptureConfig.getInstance().securityLevel = result;
               }
            } catch (JSONException e) {
               Log.e("liveness_api_tag", "Failed to get security_level: " + (e.getMessage()));
            }

            try {
               double result = licenseData.getDouble("detection_sensitivity");
               if (result >= 0.0d && result <= 100.0d) {
                  CaptureConfig.getInstance().detectionSensitivity = result;
               }
            } catch (JSONException e) {
               Log.e("liveness_api_tag", "Failed to get detection_sensitivity: " + (e.getMessage()));
            }

         } catch (JSONException e) {
            Log.e("liveness_api_tag", "Failed to get JSON Overrides: " + (e.getMessage()));
         }
      }

   }

   /**
    * Sets double property.
    * <p>
    *
    * @param tag   the tag
    * @param value the value
    *
    * @throws FaceLivenessException the liveness exception
    */
   public void setDoubleProperty(FaceLiveness.PropertyTag tag, double value) throws FaceLivenessException {
      // Every double property needs the LivenessConfig singleton. A rejected value throws before
      // anything is stored, so the old value stays.
      if (LivenessConfig.getInstance() == null) throw new FaceLivenessException(InvalidApi);

      switch (tag) {
         case EYE_SEPARATION:

            //throw exception if eye separation value is not within range
            if (!(value >= 60.0) || !(value <= 130.0)) {
               if(value != -1.0) {
                  throw new FaceLivenessException(InvalidProperty);
               }
            }

            LivenessConfig.getInstance().eyeSeparation = value;

            break;
         case MAX_RECORDED_VIDEO_LENGTH:

            if (value < 0) {
               throw new FaceLivenessException(InvalidProperty);
            }

            // Stored truncated toward zero, so 12.9 becomes 12. Values beyond the int range are
            // clamped to Integer.MAX_VALUE.
            LivenessConfig.getInstance().maxRecordedVideoLength = (int) value;

            break;
         case IMAGE_PREVIEW_ZOOM:

            //throw exception if preview zoom value is negative or strictly between 0 and 1
            if (value < 1 && value > 0) {
               throw new FaceLivenessException(InvalidProperty);
            } else if (value < 0) {
               throw new FaceLivenessException(InvalidProperty);
            }

            LivenessConfig.getInstance().previewZoom = value;

            break;

         case TIMEOUT:
            if (value < 0.0) {
               throw new FaceLivenessException(InvalidProperty);
            }

            // InitializationTask.run later copies this value into the capture model's
            // startDelaySec.
            LivenessConfig.getInstance().captureTimeoutSeconds = value;
            break;
         case OVER_EXPOSURE_TIME:
            // The value is stored either way; only a positive time turns the over-exposure phase on.
            LivenessConfig.getInstance().overExposureTime = value;
            if (value > 0) {
               LivenessConfig.getInstance().overExposureEnabled = true;
            }else {
               LivenessConfig.getInstance().overExposureEnabled = false;
            }
            break;
         case UNDER_EXPOSURE_TIME:
            // Only a positive time turns the under-exposure phase on.
            LivenessConfig.getInstance().underExposureTime = value;
            if (value > 0) {
               LivenessConfig.getInstance().underExposureEnabled = true;
            }else {
               LivenessConfig.getInstance().underExposureEnabled = false;
            }
            break;
         // These tags are accepted and change nothing; unlike the other setters, no
         // InvalidProperty is thrown for them.
         case startDelaySec:
            break;
         case evaluationTimeBeforeCollection:
            break;
         case compliance_time_before_collection:
            break;
         case detection_sensitivity:
            break;
         case securityLevel:
            break;
      }
   }

   /**
    * Sets string property.
    * <p>
    *
    * @param tag the tag
    *
    * @throws FaceLivenessException the liveness exception
    */
   public void setStringProperty(FaceLiveness.PropertyTag tag, String value) throws FaceLivenessException {
      // The null check comes before the config check, so a null value reports InvalidProperty even
      // when LivenessConfig is missing.
      if (value == null) throw new FaceLivenessException(InvalidProperty);
      if (LivenessConfig.getInstance() == null) throw new FaceLivenessException(InvalidApi);

      switch (tag) {
         case USERNAME:
            // USERNAME is the only accepted tag, and its value is stored as licenseKey.
            LivenessConfig.getInstance().licenseKey = value;

            break;
         default:
            throw new FaceLivenessException(InvalidProperty);
      }
   }

   /**
    * Sets boolean property.
    *
    * @param tag   the tag
    * @param value the value
    *
    * @throws FaceLivenessException the liveness exception
    */
   public void setBooleanProperty(FaceLiveness.PropertyTag tag, boolean value) throws FaceLivenessException {
      if (LivenessConfig.getInstance() == null) throw new FaceLivenessException(InvalidApi);

      // Each accepted tag writes exactly one LivenessConfig flag, following the mapping below as
      // written; any other tag throws InvalidProperty.
      switch (tag) {
         case CAPTURE_ON_DEVICE:
            LivenessConfig.getInstance().sensorCheckEnabled = value;

            break;
         case CONSTRUCT_IMAGE:
            LivenessConfig.getInstance().motionCheckEnabled = value;

            break;
         case CHECK_PHONE_POSITION:
            LivenessConfig.getInstance().livenessEnabled = value;

            break;
         case ENABLE_AUTOCAPTURE:
            LivenessConfig.getInstance().textureCheckEnabled = value;

            break;
         case COVER_FINAL_PROCESSING:
            LivenessConfig.getInstance().smileCheckEnabled = value;

            break;
         default:
            throw new FaceLivenessException(InvalidProperty);
      }
   }

   /**
    * Sets global property.
    *
    * @param tag   the tag
    * @param value the value
    *
    * @throws FaceLivenessException the liveness exception
    */
   public static void setGlobalProperty(FaceLiveness.StaticPropertyTag tag, String value) throws FaceLivenessException {
      ConfigHolder configHolder;
      // ConfigHolder.instance is created lazily under the class lock, so concurrent callers share
      // one instance.
      synchronized (ConfigHolder.class) {
         if (ConfigHolder.instance == null) {
            ConfigHolder.instance = new ConfigHolder();
         }
         configHolder = ConfigHolder.instance;
      }

      if (configHolder == null && value != null && !value.equals("")) {
         throw new FaceLivenessException(InvalidApi);
      }

      switch (tag) {
         case FACE_MODEL:
            // basePath is static and is not validated here. startInitialization checks it against
            // the assets, and setWorkflow checks it against supportedModels. A null stored here
            // makes startInitialization throw NullPointerException.
            ConfigHolder.basePath = value;

            break;
         default:
            throw new FaceLivenessException(InvalidProperty);
      }
   }

   /**
    * Start initialization.
    *
    * @param presenter callback notified when initialization completes
    *
    * @throws FaceLivenessException the liveness exception
    */
   public final void startInitialization(FaceLiveness.LivenessInitializaionPresenter presenter) throws FaceLivenessException {

      // "mobile" and "legacy" (compared here with case) skip the asset check. Any other model must
      // exist as an entry under the config_data asset folder.
      if (!ConfigHolder.basePath.equals("mobile")
            && !ConfigHolder.basePath.equals("legacy")) {
            AssetManager assetManager = appContext.getResources().getAssets();
         String[] directoriesList;
         try {
            directoriesList = assetManager.list("config_data");

            // This throw is not an IOException, so it passes the catch below unchanged. Either
            // failure is thrown synchronously, and no thread is started.
            if (!Arrays.asList(directoriesList).contains(ConfigHolder.basePath)) {
               Log.e("ERROR", ConfigHolder.basePath + " not exists");
               throw new FaceLivenessException(ClassifierDataFileNotFound);
            } else {
               Log.e("SUCCESS", ConfigHolder.basePath + " exists");
            }

            // The method returns at once. The presenter later receives the result on a background
            // thread.
            Thread workflowThread = new Thread(new InitializationTask(presenter));
            workflowThread.start();
         } catch (IOException e) {
            e.printStackTrace();
            throw new FaceLivenessException(ClassifierDataFileNotFound);
         }
      } else {
         Thread workflowThread = new Thread(new InitializationTask(presenter));
         workflowThread.start();
      }
   }

   /**
    * Generates a string for encrypted payload.
    *
    * @param encryptionType Encryption type in which you want to encrypt with. Only RSA_AES_256_CBC is supported
    * @param publicKey      Public key generated on server side
    *
    * @return the string
    *
    * @throws FaceLivenessException the liveness exception
    */
   public String encryptWithSessionKey(FaceLiveness.EncryptionType encryptionType, String publicKey) throws FaceLivenessException {
      String encryptedJSON = null;

      SecurityInterface securityInterface = new SecurityInterface(null);
      JSONObject payloadJSON = null;

      // The checks run in order: capture running, then encryption type, then key. The first one
      // that fails decides the error code.
      if (FaceCaptureModel.getInstance().running.get()) {
         throw new FaceLivenessException(WorkflowInProgress);
      }

      if (!encryptionType.equals(FaceLiveness.EncryptionType.RSA_AES_256_CBC)) {
         throw new FaceLivenessException(InvalidEncryptionType);
      }

      if (publicKey == null || publicKey.isEmpty()) {
         throw new FaceLivenessException(InvalidKey);
      }

      // Waits until initLock is opened, then encrypts buildVideoJson's output. That output can be
      // "" when there is no video data, and it is still passed to encryptPayload.
      initLock.block();
      String rawPayload = buildVideoJson();

      if (encryptionType.equals(FaceLiveness.EncryptionType.RSA_AES_256_CBC)) {
         payloadJSON = securityInterface.encryptPayload(rawPayload, publicKey);
      } else if (encryptionType.equals(FaceLiveness.EncryptionType.AES_256_CBC)) {

      }

      if (payloadJSON != null) {
         encryptedJSON = payloadJSON.toString();
      }

      // A null from encryptPayload becomes CouldNotCreateServerPackage instead of a null return.
      if (encryptedJSON == null) {
         throw new FaceLivenessException(CouldNotCreateServerPackage);
      }

      return encryptedJSON;
   }

   /**
    * Builds sequence json string.
    *
    * @return sequence json string.
    *
    * @throws FaceLivenessException the liveness exception
    */
   public String buildSequenceJson() throws FaceLivenessException {

      // Waits on initLock like encryptWithSessionKey, then creates the shared FrameBuffer lazily
      // under its class lock.
      initLock.block();
      FrameBuffer frameBuffer;
      synchronized (FrameBuffer.class) {
         if (FrameBuffer.instance == null) {
            FrameBuffer.instance = new FrameBuffer();
         }
         frameBuffer = FrameBuffer.instance;
      }
      JSONArray rval = new JSONArray();
      // One array element per buffered frame; an empty buffer gives "[]".
      for (int i = 0; i < frameBuffer.frames.size(); i++) {
         JSONObject frameObject = new JSONObject();
         try {
            frameObject.put("video", new JSONObject((String) null));
            rval.put(frameObject);
         } catch (JSONException e) {
            // JSON errors escape as an unchecked RuntimeException, not as a FaceLivenessException.
            throw new RuntimeException(e);
         }
      }

      return rval.toString();
   }

   /**
    * Generates a string for encrypted payload. This function should be used as extension to buildVideoJson(), as
    * it performs no data accumulation and simply encrypted the raw video string.
    *
    * @param encryptionType Encryption type in which you want to encrypt with. Only RSA_AES_256_CBC is supported
    * @param publicKey      Public key generated on server side
    * @param rawPayload     raw video string to encrypt
    *
    * @return the string
    *
    * @throws FaceLivenessException Liveness exception
    */
   public String buildEncryptedPayload(FaceLiveness.EncryptionType encryptionType, String publicKey, String rawPayload) throws FaceLivenessException {
      // Makes the same state, type and key checks as encryptWithSessionKey. It does not wait on
      // initLock and encrypts the caller's rawPayload instead of the session's video.
      SecurityInterface securityInterface = new SecurityInterface(null);
      JSONObject payloadJSON = null;

      if (FaceCaptureModel.getInstance().running.get()) {
         throw new FaceLivenessException(WorkflowInProgress);
      }

      if (!encryptionType.equals(FaceLiveness.EncryptionType.RSA_AES_256_CBC)) {
         throw new FaceLivenessException(InvalidEncryptionType);
      }

      if (publicKey == null || publicKey.isEmpty()) {
         throw new FaceLivenessException(InvalidKey);
      }

      if (encryptionType.equals(FaceLiveness.EncryptionType.RSA_AES_256_CBC)) {
         payloadJSON = securityInterface.encryptPayload(rawPayload, publicKey);
      } else if (encryptionType.equals(FaceLiveness.EncryptionType.AES_256_CBC)) {

      }

      // Unlike encryptWithSessionKey, a failed encryption returns null instead of throwing.
      return (payloadJSON == null) ? null : payloadJSON.toString();
   }

   /**
    * Initialization task.
    */
   public class InitializationTask implements FaceCaptureModel.InitCallback, Runnable {
      public FaceLiveness.InitializationError initError;
      public FaceLiveness.LivenessInitializaionPresenter presenter;
      /**
       * Set true when run starts and false by onInitializationResult; run's wait loop ends once it
       * is false.
       */
      public boolean running;

      /**
       * Instantiates a new InitializationTask task.
       *
       * @param presenter callback notified when initialization completes.
       */
      public InitializationTask(FaceLiveness.LivenessInitializaionPresenter presenter) {
         this.presenter = presenter;
      }

      @Override
      public void onInitializationResult(final FaceLiveness.InitializationError error) {
         // running is cleared before notifyAll, so the woken wait loop sees false and exits. The
         // presenter is then called on whichever thread delivered the result.
         running = false;
         initError = error;

         synchronized (this) {
            this.notifyAll();
         }
         presenter.onInitializationComplete(initError);
      }

      @Override
      public void run() {
         // Set before the loader starts, so a result that arrives quickly clears it and the wait
         // loop below does not start.
         running = true;
         FaceCaptureModel captureModel = FaceCaptureModel.getInstance();
         // The TIMEOUT property (captureTimeoutSeconds) becomes the capture model's startDelaySec.
         double pauseValue = LivenessConfig.getInstance().captureTimeoutSeconds;

         captureModel.startDelaySec = pauseValue;

         // ready is set as soon as a loader is launched, not when loading ends. A later run
         // therefore reports NO_ERROR at once, without registering or waiting.
         if (captureModel.ready) {
            presenter.onInitializationComplete(FaceLiveness.InitializationError.NO_ERROR);
         } else {
            // Registered before any loader thread starts, so the loader's result reaches
            // onInitializationResult.
            captureModel.initListener = InitializationTask.this;

            Context context = appContext;

            captureModel.pendingLabel = ConfigHolder.basePath;
            // basePath picks the loader, compared without case: "mobile" uses LivenessInitTask,
            // "legacy" uses PrefaceLegacyInit, and any other name uses PrefaceFileInit.
            if (captureModel.pendingLabel.equalsIgnoreCase("mobile")) {
               if (!captureModel.ready) {
                  captureModel.ready = true;

                  Thread workflowThread = new Thread(new LivenessInitTask(captureModel, context));
                  workflowThread.start();
               }
             } else if (captureModel.pendingLabel.equalsIgnoreCase("legacy")) {
               if (!captureModel.ready) {
                  captureModel.ready = true;

                  Thread workflowThread = new Thread(new PrefaceLegacyInit(captureModel, context));
                  workflowThread.start();
               }
            } else {
               if (!captureModel.ready) {
                  captureModel.ready = true;
                  Thread workflowThread = new Thread(new PrefaceFileInit(captureModel, context));
                  workflowThread.start();
               }
            }

            // Waits in 3-second slices and rechecks running each time, so a notify that comes
            // before the wait only delays the exit by up to 3 seconds. An interrupt stops waiting
            // at once.
            synchronized (this) {
               while (running) {
                  try {
                     this.wait(3000);
                  } catch (InterruptedException e) {
                     Log.e("liveness_api_tag", "Launch interrupted: " + e.getMessage());

                     break;
                  }
               }
            }
            // Cleared after the wait, including after an interrupt, so later results no longer
            // reach this task.
            captureModel.initListener = null;
         }
      }
   }
}
