/*
 * Connects a bound liveness session host to a camera preview source, a feedback overlay and an
 * optional sensor monitor, and turns capture model events into calls on the host's workflow state
 * callback. bind must run first: it checks the host and stores the weak back reference that
 * onCreateView, onPause and onResume test and that later callbacks dereference. onCreateView picks
 * the camera API and id, inflates the layout into parentFrame, builds the preview source and
 * overlay, and opens processedLock when it ends. onStart then opens the camera, onResume starts
 * capture and registers sensors, onPause stops them, and onDestroy waits on processedLock before
 * tearing everything down. State is shared through the FaceCaptureModel, CaptureConfig and
 * LivenessConfig singletons and through fields inherited from LivenessCaptureController.
 */
package app.face.metadata;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import com.belvaza.cameracommon.views.AspectTextureView;
import com.belvaza.face_liveness.R;
import com.belvaza.face_liveness.api.ExceptionHandler;
import com.belvaza.face_liveness.api.FaceLiveness;
import com.belvaza.face_liveness.api.exceptions.FaceLivenessException;
import com.belvaza.face_liveness.api.interfaces.LivenessPresenter;
import com.belvaza.face_liveness.api.interfaces.WorkflowStateCallback;
import com.belvaza.face_liveness.component.Utility;
import com.belvaza.face_liveness.model.FaceCaptureModel;

import app.face.workflow.AccelerometerCheck;
import app.face.workflow.CaptureConfig;
import app.face.workflow.LivenessConfig;
import app.face.workflow.SensorMonitor;
import app.face.workflow.WorkerThread;
import app.liveness.camera.PreviewController;
import camera.preview.Camera2Preview;
import camera.preview.CameraPreview;
import camera.preview.CameraUtils;

import java.lang.ref.WeakReference;

public final class CapturePresenter extends LivenessCaptureController implements LivenessPresenter, FaceCaptureModel.CaptureListener, PreviewController.StateListener {

    /**
     * Found in the inflated layout during onCreateView and handed to the preview source there and
     * again in onStart; onDestroy sets it to null.
     */
    public AspectTextureView cameraPreview;

    /**
     * Replaced in onCreateView from CaptureConfig.useBackCamera; onDestroy sets it to null.
     */
    public LivenessSession.CameraDirection facing = LivenessSession.CameraDirection.FORWARD;

    public FrameLayout parentFrame;
    /**
     * Filled by onVideoRecorded with a copy of the first width*height bytes of the first best
     * frame.
     */
    public byte[] recordedVideo;

    /**
     * Optional: while it is null, presentError and the non-sensor branch of handleError drop the
     * error.
     */
    public ExceptionHandler exceptionHandler;

    /**
     * Holds a Camera2 id from the facing lookup, or a legacy Camera id when the device does not
     * report full hardware level; onStart opens the camera with this value.
     */
    public int cameraId;

    /**
     * Toggled by setCaptureButtonStates; onPause does nothing beyond the bind check while it is
     * false.
     */
    public boolean capturing;

    public boolean useCamera2;

    /**
     * Construction only stores the context; the presenter cannot be used until bind has run.
     */
    public CapturePresenter(Context context) {
        super(context);
    }

    public void presentError(int code, String message) {
        if (exceptionHandler != null)
            exceptionHandler.presentException(code, message);
    }

    /**
     * Rejects a host that lacks a feedback or workflow state callback, and rejects a profileType
     * of "unset", before it touches any host state. A failed bind therefore leaves both host and
     * presenter unchanged.
     */
    public void bind(LivenessSession host, Activity activity) throws FaceLivenessException {
        if (host.feedbackCallback == null)
            throw new FaceLivenessException(FaceLivenessException.ErrorCode.FeedbackCallbackNotSet);
        if (host.workflowStateCallback == null)
            throw new FaceLivenessException(FaceLivenessException.ErrorCode.WorkflowStateCallbackNotSet);
        if (CaptureConfig.getInstance().profileType.equals("unset"))
            throw new FaceLivenessException(FaceLivenessException.ErrorCode.WorkflowInvalid);

        // Any earlier activity reference is cleared before it is replaced, so the host never holds
        // two activity references.
        if (host.activityRef != null)
            host.activityRef.clear();

        host.activityRef = new WeakReference<>(activity);
        // The workflow id and API key are both set to the same fixed string.
        host.workflowId = "Knomi-S-Face-SDK-3.4";
        host.apiKey = "Knomi-S-Face-SDK-3.4";

        // The utility is created once per host. Exceptions and UnsatisfiedLinkError from loading
        // its native library are swallowed, so bind still succeeds when initlib fails.
        if (host.utility == null) {
            host.utility = new Utility();
            try {
                host.utility.initlib();
            } catch (Exception | UnsatisfiedLinkError ignored) {
            }
        }

        // Links host and presenter both ways: the host holds this presenter strongly as
        // sessionState, while the presenter holds the host only through a weak reference.
        host.sessionState = this;
        this.hostRef = new WeakReference<>(host);
    }



    /**
     * Code 10 goes to the workflow callback as SENSOR_ERROR, and only while the phone position
     * check is enabled; with the check off it is dropped. If reading the property throws, only a
     * stack trace is printed. Every other code goes to exceptionHandler when one is set.
     */
    public void handleError(int code, String message) {
        if (code == 10) {
            try {
                boolean positionCheck = LivenessConfig.getInstance().isEnabled(FaceLiveness.PropertyTag.CHECK_PHONE_POSITION);
                if (positionCheck) {
                    this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.SENSOR_ERROR, message);
                }
            } catch (FaceLivenessException e) {
                e.printStackTrace();
            }
        } else if (exceptionHandler != null) {
            exceptionHandler.presentException(code, message);
        }
    }

    @Override
    public void onReset() {
        super.onReset();

        // ABORT is reported only after the superclass reset, and the host must still be reachable
        // through hostRef here.
        this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.ABORT, null);
    }

    @Override
    public void onCreateView(Activity activity) throws FaceLivenessException {
        try {
        // Thrown when bind has not run or the host has been garbage collected. The surrounding
        // finally still opens processedLock.
        if (hostRef == null || hostRef.get() == null)
            throw new FaceLivenessException(FaceLivenessException.ErrorCode.ApiNotBound);

        //Establish face data link...
        FaceCaptureModel.getInstance().listener = this;

        this.facing = CaptureConfig.getInstance().useBackCamera ?
                LivenessSession.CameraDirection.REARWARD : LivenessSession.CameraDirection.FORWARD;

        // findCamera2IdByFacing returns -1 when no camera matches; the rear branch checks for that
        // value.
        if (facing == LivenessSession.CameraDirection.REARWARD) {
            cameraId = CameraUtils.findCamera2IdByFacing(activity, 1);
            if (cameraId == -1) {
                cameraId = CameraUtils.findCamera2IdByFacing(activity, 1);
            }
        } else {
            cameraId = CameraUtils.findCamera2IdByFacing(activity, 0);
        }
        // Camera2 is used only when the chosen camera reports full hardware level; any other
        // device falls back to the legacy Camera API below.
        useCamera2 = CameraUtils.supportsFullHardwareLevel(activity, cameraId);

        // On the legacy path, cameraId is recomputed with legacy ids and the camera is probed; a
        // probe result of -1 counts as the camera being in use.
        if (!useCamera2) {
            boolean cameraInUse = true;

            if (facing == LivenessSession.CameraDirection.REARWARD) {
                cameraId = CameraUtils.findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                // With no back-facing legacy camera, cameraId falls back to 0. The front-facing
                // branch always uses id 1.
                if (cameraId == -1) {
                    cameraInUse = CameraPreview.probeCamera(false) == -1;
                    cameraId = 0;
                } else {
                    cameraInUse = CameraPreview.probeCamera(false) == -1;
                }
            } else {
                cameraId = 1;
                cameraInUse = CameraPreview.probeCamera(true) == -1;
            }

            if (cameraInUse) {
                // Stops view creation before any layout is inflated or preview source is built.
                throw new FaceLivenessException(FaceLivenessException.ErrorCode.CameraInUse);
            }
        }

        if (facing == LivenessSession.CameraDirection.REARWARD)
            stopped = true;

        if (previewSource != null)
            previewSource.releaseCamera();

        @LayoutRes int layout;
        if (useCamera2) {
            layout = R.layout.aw_liveness_c2;
        } else {
            layout = R.layout.aw_liveness_c1;
        }

        // With attachToRoot true and a non-null parentFrame, inflate returns parentFrame itself,
        // so the lookups below search the whole frame. With parentFrame null it returns the new
        // layout's root, which is not attached anywhere.
        View ret = LayoutInflater.from(getContext()).inflate(layout, parentFrame, true);
        cameraPreview = ret.findViewById(R.id.camera_preview);
        previewSource = useCamera2 ? new Camera2Preview(getContext()) : new CameraPreview(getContext());
        previewSource.listener = this;
        previewSource.setPreviewView(cameraPreview);
        previewSource.frameCount = LivenessConfig.getInstance().maxRecordedVideoLength;
        // Frames go to the FaceCaptureModel singleton, which is also the one whose listener was
        // set to this presenter above; onDestroy detaches this callback first.
        previewSource.setFrameCallback(FaceCaptureModel.getInstance());

        // The source starts paused; onResume resumes it through resumeCapture only on the legacy
        // path.
        previewSource.paused = true;
        previewSource.pauseCapture();

        float clientScale = CaptureConfig.getInstance().clientZoom;
        // A nonzero previewZoom replaces clientZoom as the preview zoom. For example, clientZoom
        // 1.5 with previewZoom 0 gives zoom 1.5, and clientZoom 1.5 with previewZoom 2.0 gives
        // zoom 2.0.
        double minZoom = LivenessConfig.getInstance().previewZoom;
        if (minZoom == 0.0)
            previewSource.zoom = clientScale;
        else
            previewSource.zoom = (float)minZoom;

        // Writes the shared config. Any non-empty client face event list, or the useCamera2
        // path, disables liveness and flips the preview. An empty or null list with useCamera2
        // false enables it.
        if ((CaptureConfig.getInstance().clientFaceEvents != null && CaptureConfig.getInstance().clientFaceEvents.size() > 0) || useCamera2) {
            previewSource.setFlipped(true);
            CaptureConfig.getInstance().livenessEnabled = false;
        } else {
            previewSource.setFlipped(false);
            CaptureConfig.getInstance().livenessEnabled = true;
        }

        // For the rear camera the flipped field is forced true after the choice above, whatever
        // that choice was. The offset is set only when cameraZoom is at least 1, so 0.5 leaves it
        // unchanged while 1.0 or 2.0 is copied in.
        if (facing == LivenessSession.CameraDirection.REARWARD) {
            float cameraZoom = CaptureConfig.getInstance().cameraZoom;
            previewSource.flipped = true;
            if (cameraZoom >= 1.0f) {
                previewSource.offset = cameraZoom;
            }
        }

        // Strictly above 1, so a clientZoom of exactly 1.0 counts as not zoomed.
        boolean zoomed = clientScale > 1.0f;

        feedbackView = ret.findViewById(R.id.feedback_overlay);
        // This presenter receives the overlay's canvas updates until onDestroy removes it as
        // listener.
        feedbackView.setCanvasUpdateListener(this);

        // The image views are looked up only if they are not already set, and both start hidden.
        if (darkImageView == null)
            darkImageView = ret.findViewById(R.id.image_dark_screen);
        if (brightImageView == null)
            brightImageView = ret.findViewById(R.id.image_light_screen);

        if (darkImageView != null)
            darkImageView.setVisibility(View.GONE);
        if (brightImageView != null)
            brightImageView.setVisibility(View.GONE);

        // The listener instances are kept in fields because onDestroy must pass the same objects
        // to removeOnGlobalLayoutListener. On each layout they set brightSettled or darkSettled
        // while imageUpdating is true.
        layoutListener = new ReadyLayoutListener(this);
        brightImageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        secondLayoutListener = new LayoutWatchListener(this);
        darkImageView.getViewTreeObserver().addOnGlobalLayoutListener(secondLayoutListener);

        // The overlay is rescaled only when clientZoom is above 1, using the same choice as the
        // preview zoom. With clientZoom 1.0 and previewZoom 2.0, the preview zoom is 2.0 but
        // scaleFactor is left unchanged.
        if (zoomed && minZoom == 0.0) {
            feedbackView.scaleFactor = clientScale;
        } else if (zoomed){
            feedbackView.scaleFactor = (float)minZoom;
        }

        // With preface disabled, an empty RectF is passed instead of the model's headRect.
        if (CaptureConfig.getInstance().prefaceEnabled) {
            feedbackView.setPrefaceROI(FaceCaptureModel.getInstance().headRect);
        } else {
            feedbackView.setPrefaceROI(new RectF());
        }
        feedbackView.scaleX = 480;
        feedbackView.scaleY = 640;

        Activity activity1 = this.hostRef.get().getActivity();
        assert activity1 != null;
        // The sensor monitor is created only when the host has a devicePositionCallback, and the
        // model's sessionController is pointed at it. sensorDelay is set after initSensors, and
        // onResume registers listeners with this value.
        if (hostRef.get().devicePositionCallback != null) {
            sensorHelper = new SensorMonitor(activity1);
            sensorHelper.callback = this;
            sensorHelper.initSensors();
            sensorHelper.sensorDelay = SensorManager.SENSOR_DELAY_GAME;
            FaceCaptureModel.getInstance().sessionController = sensorHelper;
            if (sensorHelper != null)
                sensorHelper.recording = CaptureConfig.getInstance().sensorDataCollection;
        }
        try {
            // With the position check off, feedback is enabled at once and DEVICE_IN_POSITION is
            // reported with an empty message. If reading the property throws, positionCheck is
            // treated as true, so none of that happens here.
            positionCheck = LivenessConfig.getInstance().isEnabled(FaceLiveness.PropertyTag.CHECK_PHONE_POSITION);
            if (!positionCheck) {
                FaceCaptureModel.getInstance().feedbackEnabled = true;
                workflowState = WorkflowStateCallback.WorkflowState.DEVICE_IN_POSITION;
                this.hostRef.get().workflowStateCallback.workflowStateCallback(workflowState, "");
            }
        } catch (FaceLivenessException e) {
            e.printStackTrace();
            positionCheck = true;
        }
        } finally {
            // onDestroy blocks on processedLock, so opening it in this final step is what lets
            // teardown go ahead once view creation has finished or failed.
            processedLock.open();
        }
    }

    @Override
    public void onDestroy() {
        // The frame callback is detached first, so no more frames reach the model while the camera
        // is being released.
        if (previewSource != null)
            previewSource.setFrameCallback(null);

        capturing = false;
        cameraPreview = null;

        if (previewSource != null)
            previewSource.releaseCamera();

        parentFrame = null;
        facing = null;
        recordedVideo = null;

        if (exceptionHandler != null) {
            exceptionHandler.reset();
            exceptionHandler = null;
        }

        // Waits for the finally block of onCreateView. The views and listeners below are therefore
        // cleared only after view creation has finished assigning them.
        processedLock.block();

        if (feedbackView != null)
            feedbackView.setCanvasUpdateListener(null);

        // The same listener instances stored in onCreateView must be passed here, or the view tree
        // keeps them registered.
        if (brightImageView != null)
            brightImageView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        if (darkImageView != null)
            darkImageView.getViewTreeObserver().removeOnGlobalLayoutListener(secondLayoutListener);

        darkImageView = null;
        brightImageView = null;
        secondLayoutListener = null;
        layoutListener = null;

        workflowState = null;
        feedbackView = null;
        timings = null;

        if (previewSource != null)
            previewSource.setFrameCallback(null);

        feedbackView = null;
        previewSource = null;

        // The rest of the teardown applies only when onCreateView created a sensor monitor.
        if (sensorHelper == null)
            return;
        sensorHelper.shutdown();
        sensorHelper.linearReading = null;
        sensorHelper.accelReading = null;
        sensorHelper.gravityReading = null;
        sensorHelper.lightReading = null;
        sensorHelper.proximityReading = null;
        sensorHelper.rotationReading = null;
        sensorHelper.magneticReading = null;
        sensorHelper.gyroReading = null;
        // Each accel reading's owner link is cleared as the reading is removed. Walking from the
        // last index down keeps the remaining indexes valid while entries are removed.
        if (sensorHelper.accelHistory != null) {
            for (int i = sensorHelper.accelHistory.size() - 1; i >= 0; i--) {
                sensorHelper.accelHistory.remove(i).owner = null;
            }
            sensorHelper.accelHistory.clear();
            sensorHelper.accelHistory = null;
        }
        if (sensorHelper.linearHistory != null) {
            sensorHelper.linearHistory.clear();
            sensorHelper.linearHistory = null;
        }
        if (sensorHelper.rotationHistory != null) {
            sensorHelper.rotationHistory.clear();
            sensorHelper.rotationHistory = null;
        }
        if (sensorHelper.rotationQueue != null) {
            sensorHelper.rotationQueue.clear();
            sensorHelper.rotationQueue = null;
        }
        if (sensorHelper.magneticHistory != null) {
            for (int i = sensorHelper.magneticHistory.size() - 1; i >= 0 ; i--) {
                sensorHelper.magneticHistory.remove(i).owner = null;
            }
            sensorHelper.magneticHistory.clear();
            sensorHelper.magneticHistory = null;
        }
        if (sensorHelper.gyroHistory != null) {
            sensorHelper.gyroHistory.clear();
            sensorHelper.gyroHistory = null;
        }
        if (sensorHelper.lightHistory != null) {
            sensorHelper.lightHistory.clear();
            sensorHelper.lightHistory = null;
        }
        if (sensorHelper.gravityHistory != null) {
            sensorHelper.gravityHistory.clear();
            sensorHelper.gravityHistory = null;
        }
        sensorHelper.linearValues = null;
        sensorHelper.gyroValues = null;
        sensorHelper.linearAccelInfo = null;
        sensorHelper.accelInfo = null;
        sensorHelper.gravityInfo = null;
        sensorHelper.magneticInfo = null;
        sensorHelper.lightInfo = null;
        sensorHelper.activity = null;
        sensorHelper.workerHandler = null;
        sensorHelper.workerThread = null;
        // Drops the model singleton's link to the monitor, which onCreateView set up.
        if (FaceCaptureModel.getInstance() != null)
            FaceCaptureModel.getInstance().sessionController = null;
        sensorHelper = null;
    }

    @Override
    public void onPause()
            throws FaceLivenessException {
        if (hostRef == null || hostRef.get() == null)
            throw new FaceLivenessException(FaceLivenessException.ErrorCode.ApiNotBound);

        // Capture flags are cleared first, so a second onPause while not capturing returns here.
        if (!capturing)
            return;
        capturing = false;
        fullBrightStarted = false;

        // With timings present, brightness is restored, both image views are hidden, lastCompliant
        // is cleared unless the stage reached COMPLETE, and the stage and timings are reset. All
        // of this happens only while the activity is still reachable; otherwise timings are kept.
        if (timings != null) {
            Activity activity = this.hostRef.get().getActivity();
            FaceCaptureModel.getInstance();
            if (activity != null) {
                restoreScreenBrightness();
                if (darkImageView != null)
                    darkImageView.setVisibility(View.GONE);
                if (brightImageView != null)
                    brightImageView.setVisibility(View.GONE);
                if (stage != CaptureStage.COMPLETE)
                    lastCompliant = false;
                stage = CaptureStage.IDLE;
                timings = null;
            }
        } else if (stage == CaptureStage.IDLE && lastFeedbackCode > -1) {
            if (this.hostRef.get().getActivity() != null) {
                restoreScreenBrightness();
                stage = CaptureStage.IDLE;
                timings = null;
            }
        } else {
            lastFeedbackCode = -1;
            stage = CaptureStage.IDLE;
            timings = null;
        }

        // The camera is closed before the preview is stopped.
        previewSource.closeCamera();

        if (previewSource instanceof CameraPreview) {
            if (sensorHelper != null)
                sensorHelper.shutdown();
            previewSource.stopPreview();
            capturing = false;
        } else {
            if (sensorHelper != null)
                sensorHelper.shutdown();
            // On the Camera2 path, stopPreview runs on a separate thread, but the join keeps
            // onPause from returning until it ends. If the join is interrupted, onPause returns
            // without waiting.
            final Thread sessionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    previewSource.stopPreview();
                    capturing = false;
                }
            });
            sessionThread.start();
            try {
                sessionThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() throws FaceLivenessException {
        if (hostRef == null || hostRef.get() == null)
            throw new FaceLivenessException(FaceLivenessException.ErrorCode.ApiNotBound);

        LivenessSession host = this.hostRef.get();
        // An empty RectF is stored when there is no overlay yet.
        host.captureRect = feedbackView != null ? feedbackView.getRegionOfInterest() : new RectF();

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread, so onResume returns before capture starts. Because onPause
                // leaves capturing false, setCaptureButtonStates(false) toggles it to true and
                // takes the start path.
                previewSource.takePicture();
                setCaptureButtonStates(false);
            }
        })).start();

        // Only the legacy source is resumed here, on a thread of its own; a Camera2 source is not
        // resumed from this method.
        if (!useCamera2) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    previewSource.resumeCapture();
                }
            })).start();
        }


        if (hostRef.get().devicePositionCallback != null && sensorHelper!= null) {
            sensorHelper.callback = this;
            // A new worker thread is made on each resume, and the failure flags and history
            // markers are reset before registration starts.
            sensorHelper.workerThread = new WorkerThread(sensorHelper, "Sensor thread", Process.THREAD_PRIORITY_BACKGROUND);
            boolean success = false;
            int count = 0;
            sensorHelper.sensorFailed = false;
            sensorHelper.errorReported = false;
            sensorHelper.historyStart = 0;
            sensorHelper.historyFull = false;
            sensorHelper.historyTimestamp = -1;
            // Up to three attempts, with 10 ms between them, retrying after any exception. For
            // example, two failures and then a success end with count 2. After three failures the
            // loop ends without reporting anything.
            while (!success && count < 3) {
                try {
                    Sensor sensor;
                    // The accelerometer listener is registered on workerHandler. The accel history
                    // is emptied when it holds more than one reading, and rotationQueue is cleared
                    // whenever an accelerometer exists.
                    if (sensorHelper.accelSensor != null) {
                        sensor = sensorHelper.accelSensor;
                        sensorHelper.sensorManager.registerListener(sensorHelper.accelReading, sensor, sensorHelper.sensorDelay, sensorHelper.workerHandler);
                        sensorHelper.accelReading.owner = sensorHelper;
                        if(sensorHelper.accelHistory.size() > 1) {
                            for (int i = sensorHelper.accelHistory.size() - 1; i >= 0 ; i--) {
                                SensorMonitor.AccelReading rdg = sensorHelper.accelHistory.remove(i);
                            }
                            sensorHelper.accelHistory.clear();
                        }
                        sensorHelper.rotationQueue.clear();
                    }

                    // When gyroSensor exists, the magneticReading listener is registered for it
                    // and magneticHistory is emptied.
                    if (sensorHelper.gyroSensor != null) {
                        sensor = sensorHelper.gyroSensor;
                        sensorHelper.sensorManager.registerListener(sensorHelper.magneticReading, sensor, sensorHelper.sensorDelay, sensorHelper.workerHandler);
                        sensorHelper.magneticReading.owner = sensorHelper;
                        if(sensorHelper.magneticHistory.size() > 1) {
                            for (int i = sensorHelper.magneticHistory.size() - 1; i >= 0 ; i--) {
                                SensorMonitor.MagneticReading rdg = sensorHelper.magneticHistory.remove(i);
                            }
                            sensorHelper.accelHistory.clear();
                        }
                        sensorHelper.magneticHistory.clear();
                    }

                    sensorHelper.callbackHandler = new Handler(Looper.getMainLooper());
                    // Each successful attempt posts one AccelerometerCheck to the main looper, to
                    // run 6000 ms (6 s) later. An attempt that throws before this line posts
                    // nothing.
                    sensorHelper.callbackHandler.postDelayed(new AccelerometerCheck(sensorHelper), 6000);
                    success = true;
                } catch (Exception sre) {
                    count++;
                    String errMsg = sre.getMessage();
                    sre.printStackTrace();
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onReadyChanged(boolean ready) {
    }

    @Override
    public void onFrameUpdated(FaceCaptureModel.CaptureStatus status) {

        super.onFrameUpdated(status);
        // Reports the current workflowState, for example the PREPARING value set in onStart, with
        // the status mode as its message.
        this.hostRef.get().workflowStateCallback.workflowStateCallback(workflowState, status.mode);
        Activity activity = this.hostRef.get().getActivity();
        if (activity == null) {
            return;
        }
        // invalidate must run on the UI thread, so it is posted there. The null check runs inside
        // the runnable because onDestroy may clear feedbackView before the runnable executes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (feedbackView != null) {
                    feedbackView.invalidate();
                }
            }
        });
    }

    @Override
    public void onExposureUp() {
        // Acts only when over-exposure handling is enabled; onExposureDown mirrors it with the
        // opposite sign and the under-exposure flag.
        if (LivenessConfig.getInstance().overExposureEnabled) {
            previewSource.setReady(false);
            previewSource.setCameraIndex(100);
        }
    }

    @Override
    public void onExposureDown() {
        if (LivenessConfig.getInstance().underExposureEnabled) {
            previewSource.setReady(false);
            previewSource.setCameraIndex(-100);
        }
    }

    @Override
    public void onFrame(byte[] frame, int width, int height) {
        super.onFrame(frame, width, height);
        // POST_PROCESSING is reported after the superclass has handled the frame.
        this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.POST_PROCESSING, null);
    }

    @Override
    public void onFeedbackUpdate(FaceCaptureModel.CaptureStatus status) {
        // Each update that has finished set starts a new thread running a CaptureRunnable.
        if (status.finished) {
            (new Thread(new CaptureRunnable(this))).start();
        }
        Activity activity = this.hostRef.get().getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (feedbackView != null) {
                    feedbackView.invalidate();
                }
            }
        });
    }

    public void setPreviewSize(int actualW, int actualH, int w, int h) {
        // Width and height are swapped for the frame fields but not for the overlay target. For
        // example, actualW 640 and actualH 480 give frameWidth 480 and frameHeight 640, while the
        // overlay target stays 640 by 480.
        frameHeight = actualW;
        frameWidth = actualH;

        FaceCaptureModel model = FaceCaptureModel.getInstance();
        double eyeAxisRatio = model.eyeAxisRatio;
        double widthToHeadRatio = model.widthToHeadRatio;
        feedbackView.targetWidth = actualW;
        feedbackView.targetHeight = actualH;
        // drop the overlay bitmap so it is rebuilt for the new size
        Bitmap overlay = feedbackView.maskBitmap;
        // The canvas reference is dropped before the bitmap is recycled, so nothing draws into a
        // recycled bitmap; the mask is then rebuilt at once. notifyCanvasUpdate runs whether or
        // not a mask existed.
        if (overlay != null) {
            feedbackView.maskCanvas = null;
            overlay.recycle();
            feedbackView.maskBitmap = null;
            feedbackView.rebuildMask();
        }
        feedbackView.notifyCanvasUpdate();
    }

    @Override
    public void onCaptureComplete(FaceCaptureModel.FrameBatch bestFrames, double correlation) {
        super.onCaptureComplete(bestFrames, correlation);
        this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.COMPLETE, null);
    }

    @Override
    public void onCaptureEnd(FaceCaptureModel.FrameBatch bestFrames, double correlation) {
        super.onCaptureEnd(bestFrames, correlation);
        // A drain request turns the end of capture into TIMEDOUT; otherwise it is reported as
        // COMPLETE.
        if (FaceCaptureModel.getInstance().drainRequested.get()) {
            this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.TIMEDOUT, null);
        } else
            this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.COMPLETE, null);
    }

    @Override
    public void onVideoRecorded(FaceCaptureModel.FrameBatch bestFrames, double correlation, byte[] extraFrames) {
        super.onVideoRecorded(bestFrames, correlation, extraFrames);
        // bestFrames needs at least one frame, and that frame's data must hold at least
        // width*height bytes; for example, 640 by 480 copies 307200 bytes.
        int len = bestFrames.frames.get(0).width * bestFrames.frames.get(0).height;
        recordedVideo = new byte[len];
        System.arraycopy(bestFrames.frames.get(0).data, 0, recordedVideo, 0, len);
        if (FaceCaptureModel.getInstance().drainRequested.get()) {
            this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.TIMEDOUT, null);
        } else
            this.hostRef.get().workflowStateCallback.workflowStateCallback(WorkflowStateCallback.WorkflowState.COMPLETE, null);
    }

    /**
     * Flips capturing, and overrideFalse forces it to false. The start path configures the source
     * with "profiles/" plus the client profile name, or the model's profileFile when that name is
     * null. If setConfig fails, the recursive call with true sets capturing to false and takes the
     * stop path, which switches camera and drops timings.
     */
    private void setCaptureButtonStates(boolean overrideFalse) {
        feedbackCounter = 0;
        capturing = !capturing;
        if (overrideFalse)
            capturing = false;

        if (previewSource == null) {
            String errMsg = "Camera null in set button states";
            presentError(2, errMsg);
        }

        if (capturing) {
            previewSource.setActive(false);
            previewSource.init(getContext());

            boolean success;
            FaceCaptureModel model = FaceCaptureModel.getInstance();
            String profile = CaptureConfig.getInstance().clientProfileName != null ? "profiles/" + CaptureConfig.getInstance().clientProfileName : "profiles/" + model.profileFile;
            success = previewSource.setConfig(profile, true);

            if (!success) {
                setCaptureButtonStates(true);
                return;
            }
            if (timings != null) {
                // Timings are kept but their stage start times are zeroed for the new capture.
                timings.captureStartTime = 0;
                timings.postBrightStart = 0;
                timings.fullBrightStart = 0;
                timings.preBrightStart = 0;
            }
        } else {
            previewSource.switchCamera();
            if (timings != null) {
                timings = null;
            }
        }
    }

    @Override
    public void startCapturePhase(boolean clearQualityLog, boolean shiftOnly) {
        // Only shiftOnly is passed on, as the preview source's ready flag.
        previewSource.setReady(shiftOnly);
    }

    @Override
    public void onStopCapture() {
        // Same call as the stop path of setCaptureButtonStates; onCancelled below does the same.
        previewSource.switchCamera();
    }

    @Override
    public void onCancelled() {
        previewSource.switchCamera();
    }

    public void updateVideoState(boolean capturing) {
        // Sets the flag directly, without the camera work that setCaptureButtonStates does.
        this.capturing = capturing;
    }

    public void configureCameraFields() {
        // Needs a bound host and the overlay created by onCreateView.
        hostRef.get().captureRect = feedbackView.getRegionOfInterest();
    }

    //Retrieve recorded video
    public byte[] getRecordedVideo() {
        // Returns whatever the preview source captures now, not the recordedVideo field.
        return previewSource.captureFrame();
    }

    @Override
    public void onStart() {
        // PREPARING is not reported here; onFrameUpdated reports it on the next frame. The camera
        // opens with the cameraId chosen in onCreateView, so onCreateView must run first.
        workflowState = WorkflowStateCallback.WorkflowState.PREPARING;
        previewSource.setPreviewView(cameraPreview);
        previewSource.open(hostRef.get().getActivity(), cameraId);
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setParentFrame(FrameLayout parentFrame) {
        // Must be set before onCreateView, which inflates the layout into this frame.
        this.parentFrame = parentFrame;
    }
}
