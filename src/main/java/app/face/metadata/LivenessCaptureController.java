/*
 * Runs a face capture as a stage machine: a black screen, then a white screen, then a short wait
 * before handing off to the subclass's startCapturePhase. onFrameUpdated advances stages only on
 * captured frames timestamped after the expected black or white frame was confirmed visible. It
 * also turns capture status into feedback and workflow-state callbacks on the host session.
 * Drawing and window changes are posted to the UI thread, which reports back through atomic flags
 * and timestamps. When capture ends, a background thread builds the session's videoData from
 * sensor, statistics and frame data, and ConditionVariables signal when it is ready.
 */
package app.face.metadata;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.ConditionVariable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvaza.face_liveness.api.FaceLiveness;
import com.belvaza.face_liveness.api.interfaces.FeedbackCallback;
import com.belvaza.face_liveness.api.interfaces.WorkflowStateCallback;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.face_liveness.views.FeedbackImageView;
import com.belvaza.preface.PrefaceJNI;
import com.belvaza.video.AutocaptureFeedback;

import face.preview.PreviewFrame;
import app.face.workflow.CaptureConfig;
import app.face.workflow.LivenessConfig;
import app.face.workflow.SensorMonitor;
import app.liveness.camera.PreviewController;
import camera.preview.CameraPreview;
import camera.preview.CameraUtils;
import face.quality.CompressionParameter;
import face.quality.EncodingFormat;
import face.quality.ImagingException;
import face.quality.PixelFormat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Drives the dark/bright screen liveness sequence and forwards capture feedback and results to the session.
 */
public abstract class LivenessCaptureController extends PreviewFrame
        implements FaceCaptureModel.CaptureListener, SensorMonitor.SensorCallback, FeedbackImageView.CanvasUpdateListener {
    /**
     * Camera preview source. Whether it is a CameraPreview decides if NV21 frames pass through
     * YuvImage first, and its camera index and ready flag feed the metadata in processCapture.
     */
    public PreviewController previewSource;
    public FeedbackImageView feedbackView;
    /**
     * Views holding the full-screen black (dark) and white (bright) bitmaps; showStageView shows
     * one and hides the other, and checkFrameVisible inspects them.
     */
    public ImageView darkImageView;
    public ImageView brightImageView;
    public int frameWidth;
    public int frameHeight;
    /**
     * When false, updatePosition treats every tilt as in position.
     */
    public boolean positionCheck;
    /**
     * Source of the sensor summaries and histories that processCapture packs into the payload.
     */
    public SensorMonitor sensorHelper;
    /**
     * Weak link to the owning session, dereferenced with get() for the activity, callbacks, locks
     * and result fields.
     */
    public WeakReference<LivenessSession> hostRef;
    /**
     * Number of captureAttempts that must pass after a stage's first qualifying frame before the
     * dark or bright stage ends; on leaving IDLE it is set to 12, or to 4 when liveness is
     * enabled.
     */
    public int minFrameGap;
    /**
     * Current step of the dark/bright sequence; only onFrameUpdated moves it, at most one stage
     * per captured frame, in enum order.
     */
    public CaptureStage stage;
    /**
     * Counts status updates since feedback was last sent; onFrameUpdated uses it to throttle
     * dispatch.
     */
    public int feedbackCounter;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public ViewTreeObserver.OnGlobalLayoutListener secondLayoutListener;
    public Canvas overlayCanvas;
    /**
     * captureAttempts value of the first qualifying frame in the current stage, or 0 while none
     * has been recorded.
     */
    public long stageFrameMark;
    public int lastFeedbackCode;
    /**
     * ready flag of the previous status; a change in it triggers feedback, and it becomes the
     * compliant flag of every FeedbackResult.
     */
    public boolean lastCompliant;
    /**
     * Enables the post-bright delay and the COMPLETE-stage timestamp checks in onFrameUpdated.
     */
    public boolean timingEnabled;
    /**
     * Latch so brightness is requested only on the first captured frame of FULL_BRIGHT.
     */
    public boolean fullBrightStarted;
    /**
     * When true, no black or white bitmap is drawn and frames count as visible at once.
     * showStageView switches the preview's front-facing flag instead, and the brightness calls are
     * skipped.
     */
    public boolean stopped;
    /**
     * Created lazily on the first captured frame; onCaptureEnd checks it for null to decide
     * whether to restore brightness.
     */
    public Timings timings;
    /**
     * Bitmaps currently shown in the dark and bright views; resetImageFrame recycles both before
     * creating the next.
     */
    public Bitmap darkBitmap;
    public Bitmap brightBitmap;
    /**
     * Closed and then waited on by the frame thread around setMaxBrightness; no method of this
     * class opens it.
     */
    public ConditionVariable brightLock;
    /**
     * Closed when a capture result arrives and opened at the end of processCapture.
     */
    public ConditionVariable processedLock;
    /**
     * Set to true each time onCancelled is scheduled from onFrameUpdated or onReset.
     */
    public AtomicBoolean cancelled;
    /**
     * Per-colour flags that the bitmap for that stage is in place; checkFrameVisible requires the
     * matching one. resetImageFrame clears both, or sets one directly when stopped.
     */
    public AtomicBoolean brightSettled;
    public AtomicBoolean darkSettled;
    public AtomicBoolean imageUpdating;
    /**
     * -1 while a bitmap redraw is pending, otherwise the time the UI thread finished it;
     * checkFrameVisible needs a value above -1.
     */
    public AtomicLong lastUpdateTime;
    /**
     * Make the presentedAt stamp in checkFrameVisible happen only once per stage;
     * Timings.onStageChanged clears both on reaching COMPLETE.
     */
    public boolean darkTimerStarted;
    public boolean brightTimerStarted;
    /**
     * Presentation and end times derived in onFrameUpdated; the dark and bright presented times
     * and darkEndTime are copied into FaceCaptureModel when COMPLETE is reached.
     */
    public long darkPresentedTime;
    public long brightPresentedTime;
    public long postBrightStartTime;
    public long postBrightEndTime;
    public long darkEndTime;
    public long brightEndTime;
    /**
     * Accumulates stage start and end timestamps as text lines; nothing here reads it.
     */
    public StringBuilder debugLog;
    /**
     * Last workflow state. EVENT blocks updatePosition's state changes and alters feedback in
     * onFrameUpdated, and DEVICE_IN_POSITION changes which entries dispatchFeedback sends.
     */
    public WorkflowStateCallback.WorkflowState workflowState;

    /**
     * The switches in onFrameUpdated and Timings.onStageChanged match on ordinal, 0 for IDLE
     * through 4 for COMPLETE, so reordering these constants changes behaviour.
     */
    public enum CaptureStage {
        IDLE, PRE_BRIGHT, FULL_BRIGHT, POST_BRIGHT, COMPLETE
    }

    /**
     * Per-sequence timestamps; each stage start field stays 0 until stamped. The two presentedAt
     * values are atomic because the UI thread writes them in showStageView while onFrameUpdated
     * and checkFrameVisible read and write them.
     */
    public class Timings {
        public AtomicLong darkPresentedAt = new AtomicLong(0L);
        public AtomicLong brightPresentedAt = new AtomicLong(0L);
        public long captureStartTime;
        public long postBrightStart = 0L;
        public long fullBrightStart = 0L;
        public long preBrightStart = 0L;

        /**
         * Called right after each stage change. A stage's start time is written only while it is
         * still 0, so a repeated call for the same stage does nothing. PRE_BRIGHT and POST_BRIGHT
         * show the black view and FULL_BRIGHT the white; POST_BRIGHT also clears the brightness
         * override. COMPLETE resets both timer flags and copies the presented and end times into
         * the shared FaceCaptureModel once.
         */
        public static void onStageChanged(Timings timings) {
            long currentTimeMillis = System.currentTimeMillis();
            switch (timings.owner().stage.ordinal()) {
                case 1:
                    if (timings.preBrightStart == 0) {
                        timings.preBrightStart = currentTimeMillis;
                        timings.showStageView(false);
                        long startedAt = timings.preBrightStart;
                        return;
                    }
                    return;
                case 2:
                    if (timings.fullBrightStart == 0) {
                        timings.fullBrightStart = currentTimeMillis;
                        timings.showStageView(true);
                        long startedAt = timings.fullBrightStart;
                        return;
                    }
                    return;
                case 3:
                    if (timings.postBrightStart == 0) {
                        timings.postBrightStart = currentTimeMillis;
                        timings.owner().restoreScreenBrightness();
                        timings.showStageView(false);
                        long startedAt = timings.postBrightStart;
                        return;
                    }
                    return;
                case 4:
                    setBrightTimerStarted(timings.owner(), false);
                    setDarkTimerStarted(timings.owner(), false);
                    if (timings.captureStartTime == 0) {
                        FaceCaptureModel instance = FaceCaptureModel.getInstance();
                        LivenessCaptureController owner = timings.owner();
                        long darkPresented = owner.darkPresentedTime;
                        long brightPresented = owner.brightPresentedTime;
                        long darkEnd = owner.darkEndTime;
                        instance.darkWindowStart = darkPresented;
                        instance.brightWindowStart = brightPresented;
                        instance.darkWindowEnd = darkEnd;
                        // The dark and bright stage start times go into the model's
                        // luminanceEvents and motionEvents fields.
                        FaceCaptureModel.getInstance().luminanceEvents = timings.preBrightStart;
                        FaceCaptureModel.getInstance().motionEvents = timings.fullBrightStart;
                        FaceCaptureModel.getInstance().getClass();
                        // A nonzero captureStartTime blocks a second copy and is the time that
                        // frames in the COMPLETE case of onFrameUpdated must come after.
                        timings.captureStartTime = currentTimeMillis;
                    }
                    return;
                default:
                    return;
            }
        }

        private LivenessCaptureController owner() {
            return LivenessCaptureController.this;
        }

        /**
         * Posts the switch to the UI thread and returns at once; without an activity nothing is
         * shown, though the caller has already stamped the stage start. When not stopped, it shows
         * the requested view, hides the other, stamps its presentedAt and redraws its bitmap
         * through resetImageFrame. When stopped, no views change: the preview's front-facing flag
         * follows the colour, the requested presentedAt is stamped and the other is zeroed.
         */
        public final void showStageView(boolean bright) {
            Activity activity = LivenessCaptureController.this.hostRef.get().getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LivenessCaptureController controller = LivenessCaptureController.this;
                    if (controller.stopped) {
                        if (bright) {
                            controller.previewSource.setFrontFacing(true);
                            Timings.this.brightPresentedAt.set(System.currentTimeMillis());
                            AtomicLong otherPresentedAt = Timings.this.darkPresentedAt;
                            otherPresentedAt.set(0);
                        } else {
                            controller.previewSource.setFrontFacing(false);
                            Timings.this.darkPresentedAt.set(System.currentTimeMillis());
                            AtomicLong otherPresentedAt = Timings.this.brightPresentedAt;
                            otherPresentedAt.set(0);
                        }
                        return;
                    }
                    if (bright) {
                        ImageView imageView = controller.brightImageView;
                        if (imageView != null) {
                            imageView.setVisibility(View.VISIBLE);
                        }
                        ImageView imageView2 = LivenessCaptureController.this.darkImageView;
                        if (imageView2 != null) {
                            imageView2.setVisibility(View.GONE);
                        }
                        // This stamp is provisional: while the bright timer flag is false,
                        // checkFrameVisible overwrites it with the time the frame first passes its
                        // checks.
                        Timings.this.brightPresentedAt.set(System.currentTimeMillis());
                        long presentedAt = Timings.this.brightPresentedAt.get();
                        // Redrawing clears the settled flags and lastUpdateTime, so
                        // checkFrameVisible rejects frames until the new bitmap is in place.
                        LivenessCaptureController.this.resetImageFrame(true);
                        return;
                    }
                    ImageView imageView3 = controller.brightImageView;
                    if (imageView3 != null) {
                        imageView3.setVisibility(View.GONE);
                    }
                    ImageView imageView4 = LivenessCaptureController.this.darkImageView;
                    if (imageView4 != null) {
                        imageView4.setVisibility(View.VISIBLE);
                    }
                    Timings.this.darkPresentedAt.set(System.currentTimeMillis());
                    long presentedAt = Timings.this.darkPresentedAt.get();
                    LivenessCaptureController.this.resetImageFrame(false);
                }
            });
        }
    }

    /**
     * Decides whether the black (bright false) or white (bright true) frame is really on screen in
     * the given view. A null view gives false, and stopped gives true with no checks. Otherwise
     * the colour's settled flag, an on-screen view, a visible drawable, a matching top-left pixel
     * and a finished redraw (lastUpdateTime above -1) must all hold. The first pass in a stage
     * stamps presentedAt. captureStatus is not read.
     */
    public boolean checkFrameVisible(ImageView imageView, boolean bright, FaceCaptureModel.CaptureStatus captureStatus) {
        if (imageView == null) {
            return false;
        }
        if (this.stopped) {
            return true;
        }
        boolean settled = (bright ? this.brightSettled : this.darkSettled).get();
        boolean onScreen;
        if (!imageView.isShown()) {
            onScreen = false;
        } else {
            Rect rect = new Rect();
            imageView.getGlobalVisibleRect(rect);
            // intersect both tests for overlap and shrinks rect, and only the boolean is used; a
            // view lying wholly outside the display gives false.
            onScreen = rect.intersect(new Rect(0, 0, Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels));
        }
        boolean drawableVisible;
        boolean colorMatches;
        if (imageView.getDrawable() != null) {
            drawableVisible = imageView.getDrawable().isVisible();
            // The cast needs a BitmapDrawable, which setImageBitmap in resetImageFrame installs.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // A missing or recycled bitmap can't be sampled and is counted as a match.
            if (bitmap != null && !bitmap.isRecycled()) {
                // the top-left pixel tells whether the expected black or white frame is drawn
                int pixel = bitmap.getPixel(0, 0);
                // Example: bright false with a BLACK pixel gives true; bright true with a BLACK
                // pixel stays false.
                colorMatches = pixel == Color.BLACK && !bright;
                if (pixel == Color.WHITE && bright) {
                    colorMatches = true;
                }
            } else {
                colorMatches = true;
            }
        } else {
            // No drawable at all passes both the visibility and the colour checks.
            drawableVisible = true;
            colorMatches = true;
        }
        // Example in PRE_BRIGHT: darkSettled true, view on screen, pixel BLACK and lastUpdateTime
        // 5000 give true, and the first such call sets darkPresentedAt to now.
        if (settled && colorMatches && onScreen && drawableVisible && this.lastUpdateTime.get() > -1) {
            if (bright) {
                if (!this.brightTimerStarted) {
                    this.brightTimerStarted = true;
                    this.timings.brightPresentedAt.set(System.currentTimeMillis());
                }
            } else if (!this.darkTimerStarted) {
                this.darkTimerStarted = true;
                this.timings.darkPresentedAt.set(System.currentTimeMillis());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onCaptureComplete(FaceCaptureModel.FrameBatch frameBatch, double d) {
        this.workflowState = WorkflowStateCallback.WorkflowState.COMPLETE;
        this.processedLock.close();
        final WeakReference weakReference = new WeakReference(frameBatch);
        this.hostRef.get().initLock.close();
        new Thread(new ResultNotifier(this, weakReference, d)).start();
    }

    /**
     * Sends feedback to the session's FeedbackCallback and does nothing if none is set. Usually
     * only feedbacks[0] is sent. In DEVICE_IN_POSITION, with NO_FACE_DETECTED first and more
     * entries after it, the first is skipped and each later entry is sent in order. Example: three
     * entries in that case give two callbacks, for entries 1 and 2. feedbacks must be non-null and
     * non-empty. Each send resets feedbackCounter.
     */
    public void dispatchFeedback(FaceCaptureModel.CaptureStatus captureStatus) {
        FeedbackCallback feedbackCallback = this.hostRef.get().feedbackCallback;
        if (feedbackCallback == null) {
            return;
        }
        if (this.workflowState != WorkflowStateCallback.WorkflowState.DEVICE_IN_POSITION || captureStatus.feedbacks[0] != AutocaptureFeedback.NO_FACE_DETECTED || captureStatus.feedbacks.length <= 1) {
            AutocaptureFeedback autocaptureFeedback = captureStatus.feedbacks[0];
            feedbackCallback.onFeedbackResultCallback(toFeedbackResult(autocaptureFeedback));
            this.feedbackCounter = 0;
            return;
        }
        int i = 1;
        while (true) {
            AutocaptureFeedback[] feedbacks = captureStatus.feedbacks;
            if (i < feedbacks.length) {
                feedbackCallback.onFeedbackResultCallback(toFeedbackResult(feedbacks[i]));
                this.feedbackCounter = 0;
                i++;
            } else {
                return;
            }
        }
    }

    @Override
    public void onFrameUpdated(FaceCaptureModel.CaptureStatus captureStatus) {
        if (this.hostRef.get().getActivity() == null) {
            return;
        }
        FeedbackCallback feedbackCallback = this.hostRef.get().feedbackCallback;
        FaceCaptureModel instance = FaceCaptureModel.getInstance();
        // Processing of this status continues afterwards; onCancelled runs on its own thread.
        if (captureStatus.finished && instance.running.get()) {
            boolean finished = captureStatus.finished;
            instance.running.get();
            this.cancelled.set(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LivenessCaptureController.this.onCancelled();
                }
            }).start();
        }
        // The first captured frame after the stage became FULL_BRIGHT blocks this thread.
        // brightLock is closed, setMaxBrightness posts its work to the UI thread, and block()
        // waits until brightLock is opened, which no method of this class does. With stopped true
        // only the latch is set.
        if (captureStatus.capturedFrame && this.stage == CaptureStage.FULL_BRIGHT && !this.fullBrightStarted) {
            this.fullBrightStarted = true;
            if (!this.stopped) {
                this.brightLock.close();
                if (this.hostRef.get().getActivity() != null && !this.stopped) {
                    setMaxBrightness();
                }
                this.brightLock.block();
            }
        }
        // ready is true here, so this fires only when the previous status was ready too: two ready
        // frames in a row activate the preview.
        if (captureStatus.ready && captureStatus.ready == this.lastCompliant) {
            this.previewSource.setActive(true);
        }
        boolean drainRequested = FaceCaptureModel.getInstance().drainRequested.get();
        // A pending drain turns this status into a not-ready one with NO_FACE_DETECTED first,
        // before the change check below sees it.
        if (drainRequested) {
            if (captureStatus.feedbacks != null) {
                captureStatus.feedbacks[0] = AutocaptureFeedback.NO_FACE_DETECTED;
            }
            captureStatus.ready = false;
        }
        // Feedback goes out when readiness flips or feedbackSent is set; otherwise the counter
        // path below sends it every second status.
        if (captureStatus.ready != this.lastCompliant || captureStatus.feedbackSent) {
            this.lastCompliant = captureStatus.ready;
            // feedbackEnabled comes from updatePosition, so feedback flows only while the device
            // is in position or a capture has been triggered; otherwise the callback gets UNKNOWN
            // and the preview is deactivated.
            if (instance.feedbackEnabled || instance.captureTriggered.get()) {
                AutocaptureFeedback[] feedbacks = captureStatus.feedbacks;
                if (feedbacks != null) {
                    // Post-increment: with the counter at 0, the first change is counted but not
                    // sent; at 1 or more it is sent, and dispatchFeedback resets the counter to 0.
                    if (this.feedbackCounter++ >= 1) {
                        Objects.toString(feedbacks[0]);
                        if (feedbackCallback != null) {
                            dispatchFeedback(captureStatus);
                        }
                    }
                } else if (feedbacks != null || this.lastCompliant) {
                    if (this.workflowState == WorkflowStateCallback.WorkflowState.EVENT) {
                        if (feedbackCallback != null) {
                            feedbackCallback.onFeedbackResultCallback(toFeedbackResult(AutocaptureFeedback.UNKNOWN));
                        }
                    } else {
                        // A drain reports DEVICE_IN_POSITION, otherwise HOLD_STEADY.
                        // currentFeedbacks is null on this path, so only the workflow callback
                        // fires.
                        this.workflowState = drainRequested ? WorkflowStateCallback.WorkflowState.DEVICE_IN_POSITION : WorkflowStateCallback.WorkflowState.HOLD_STEADY;
                        this.hostRef.get().workflowStateCallback.workflowStateCallback(this.workflowState, "");
                        AutocaptureFeedback[] currentFeedbacks = captureStatus.feedbacks;
                        if (currentFeedbacks != null && feedbackCallback != null) {
                            feedbackCallback.onFeedbackResultCallback(toFeedbackResult(currentFeedbacks[0]));
                        }
                        this.feedbackCounter = 0;
                    }
                } else {
                    return;
                }
            } else {
                if (feedbackCallback != null) {
                    feedbackCallback.onFeedbackResultCallback(toFeedbackResult(AutocaptureFeedback.UNKNOWN));
                }
                this.previewSource.setActive(false);
            }
        } else {
            // No change: the counter counts statuses, and when its old value is exactly 1 feedback
            // is sent and the counter reset. Example from 0: status A raises it to 1, then status
            // B sees 1, sends and resets, so unchanged statuses get feedback every second time.
            int i = this.feedbackCounter;
            this.feedbackCounter = i + 1;
            if (i == 1) {
                AutocaptureFeedback[] feedbacks = captureStatus.feedbacks;
                if (feedbacks != null && feedbackCallback != null) {
                    dispatchFeedback(captureStatus);
                }
                this.feedbackCounter = 0;
            }
        }
        if (captureStatus.capturedFrame) {
            new Rect();
            // Timings is created on the first captured frame, together with a cleared redraw
            // marker and timer flags.
            if (this.timings == null) {
                this.lastUpdateTime.set(-1);
                this.brightTimerStarted = false;
                this.darkTimerStarted = false;
                this.timings = new Timings();
            }
            switch (this.stage.ordinal()) {
                // IDLE: the first captured frame picks the frame gap and moves to PRE_BRIGHT;
                // onStageChanged then stamps the stage start and shows the black view.
                case 0:
                    this.minFrameGap = 12;
                    if (CaptureConfig.getInstance().livenessEnabled) {
                        this.minFrameGap = 4;
                    }
                    this.stage = CaptureStage.PRE_BRIGHT;
                    this.stageFrameMark = 0;
                    Timings.onStageChanged(this.timings);
                    this.debugLog.append("Dark start: ");
                    this.debugLog.append(System.currentTimeMillis());
                    this.debugLog.append("\n");
                    return;
                // PRE_BRIGHT counts frames only once the black frame is confirmed and the frame's
                // timestamp is after both the stage start and darkPresentedAt + 150 ms.
                case 1: {
                    boolean darkVisible = checkFrameVisible(this.darkImageView, false, captureStatus);
                    if (!darkVisible) {
                        return;
                    }
                    Timings darkTimings = this.timings;
                    // Example: darkPresentedAt 10000 gives darkShownAt 10150 and darkPresentedTime
                    // 10000, so a frame at 10120 is skipped and one at 10200 counts. While
                    // darkPresentedAt is 0, darkShownAt is 0 and the frame is skipped.
                    long darkShownAt = darkTimings.darkPresentedAt.get() > 0 ? darkTimings.darkPresentedAt.get() + 150 : 0;
                    this.darkPresentedTime = darkShownAt - 150;
                    // timestamp is compared with System.currentTimeMillis values, so it must be on
                    // the same epoch-millisecond clock.
                    long frameTime = captureStatus.timestamp;
                    long stageStart = this.timings.preBrightStart;
                    if (stageStart <= 0 || darkShownAt <= 0 || frameTime <= darkShownAt || frameTime <= stageStart || !darkVisible) {
                        return;
                    }
                    // stageFrameMark 0 means "not yet marked". The first qualifying frame sets the
                    // mark, and the stage ends once captureAttempts is at least minFrameGap past
                    // it. If that first captureAttempts is itself 0, the next qualifying frame sets
                    // the mark instead.
                    if (this.stageFrameMark != 0) {
                        // Example with minFrameGap 4: a mark of 20 ends the stage at
                        // captureAttempts 24 or later, while 23 keeps waiting.
                        if (captureStatus.captureAttempts - this.stageFrameMark >= this.minFrameGap) {
                            long preBrightAt = this.timings.preBrightStart;
                            CaptureStage captureStage = CaptureStage.FULL_BRIGHT;
                            captureStage.toString();
                            this.debugLog.append("DARK Presented: ");
                            this.debugLog.append(this.darkPresentedTime);
                            this.debugLog.append("\n");
                            this.debugLog.append("DARK end: ");
                            this.debugLog.append(System.currentTimeMillis());
                            this.debugLog.append("\n");
                            this.stage = captureStage;
                            // The reset makes the bright check fail until the white redraw
                            // requested by onStageChanged completes.
                            this.lastUpdateTime.set(-1);
                            this.darkEndTime = System.currentTimeMillis();
                            this.stageFrameMark = 0;
                            // Stamps fullBrightStart and shows the white view; clearing
                            // stageFrameMark above lets the bright stage take its own first mark.
                            Timings.onStageChanged(this.timings);
                            this.debugLog.append("Bright start: ");
                            this.debugLog.append(System.currentTimeMillis());
                            this.debugLog.append("\n");
                            return;
                        }
                        return;
                    }
                    this.stageFrameMark = captureStatus.captureAttempts;
                    return;
                }
                // FULL_BRIGHT mirrors PRE_BRIGHT with the white view, brightPresentedAt and
                // fullBrightStart, with the same 150 ms offset and frame gap.
                case 2: {
                    boolean brightVisible = checkFrameVisible(this.brightImageView, true, captureStatus);
                    if (!brightVisible) {
                        return;
                    }
                    Timings brightTimings = this.timings;
                    long brightShownAt = brightTimings.brightPresentedAt.get() > 0 ? brightTimings.brightPresentedAt.get() + 150 : 0;
                    this.brightPresentedTime = brightShownAt - 150;
                    long frameTime = captureStatus.timestamp;
                    long stageStart = this.timings.fullBrightStart;
                    if (stageStart <= 0 || brightShownAt <= 0 || frameTime <= brightShownAt || frameTime <= stageStart || !brightVisible) {
                        return;
                    }
                    if (this.stageFrameMark != 0) {
                        if (captureStatus.captureAttempts - this.stageFrameMark >= this.minFrameGap) {
                            long fullBrightAt = this.timings.fullBrightStart;
                            CaptureStage captureStage2 = CaptureStage.POST_BRIGHT;
                            captureStage2.toString();
                            this.stageFrameMark = 0;
                            this.debugLog.append("LIGHT Presented: ");
                            this.debugLog.append(this.brightPresentedTime);
                            this.debugLog.append("\n");
                            this.debugLog.append("BRIGHT end: ");
                            this.debugLog.append(System.currentTimeMillis());
                            this.debugLog.append("\n");
                            this.brightEndTime = System.currentTimeMillis();
                            this.stage = captureStage2;
                            // Stamps postBrightStart, clears the brightness override and switches
                            // back to the black view.
                            Timings.onStageChanged(this.timings);
                            this.debugLog.append("Post bright start: ");
                            this.debugLog.append(System.currentTimeMillis());
                            this.debugLog.append("\n");
                            this.postBrightStartTime = System.currentTimeMillis();
                            return;
                        }
                        return;
                    }
                    this.stageFrameMark = captureStatus.captureAttempts;
                    return;
                }
                // POST_BRIGHT: with timingEnabled, frames up to 150 ms after postBrightStartTime
                // are ignored, and the next captured frame moves to COMPLETE. Example: with a
                // start of 20000, frames at 20100 and 20150 wait and one at 20200 proceeds.
                case 3:
                    if (this.timingEnabled && System.currentTimeMillis() <= this.postBrightStartTime + 150) {
                        return;
                    }
                    if (this.timingEnabled) {
                        this.debugLog.append("Post bright end: ");
                        this.debugLog.append(System.currentTimeMillis());
                        this.debugLog.append("\n");
                        this.postBrightEndTime = System.currentTimeMillis();
                    }
                    this.stage = CaptureStage.COMPLETE;
                    Timings.onStageChanged(this.timings);
                    return;
                // COMPLETE: with timingEnabled, the first captured frame after captureStartTime
                // sets stageFrameMark and starts the capture phase. The nonzero mark then turns
                // later frames away, so the phase starts once unless captureAttempts was 0. With
                // timingEnabled false none of these checks apply, and each captured frame here
                // calls startCapturePhase.
                case 4:
                    FaceCaptureModel.getInstance().getClass();
                    if (this.timingEnabled && (this.timings.captureStartTime <= 0 || this.stageFrameMark != 0 || captureStatus.timestamp <= this.timings.captureStartTime)) {
                        return;
                    }
                    this.stageFrameMark = captureStatus.captureAttempts;
                    FaceCaptureModel.getInstance().stable = true;
                    startCapturePhase(true, false);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onCaptureEnd(FaceCaptureModel.FrameBatch frameBatch, double d) {
        this.feedbackView.notifyCanvasUpdate();
        this.sensorHelper.callback = null;
        onReset2();
        // timings stays null until the first captured frame, and before that frame the sequence
        // has not requested any brightness change.
        if (this.timings != null) {
            final Activity activity = this.hostRef.get().getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LivenessCaptureController.this.restoreScreenBrightness();
                }
            });
        }
        this.workflowState = WorkflowStateCallback.WorkflowState.COMPLETE;
        this.processedLock.close();
        startProcessing(new WeakReference<>(frameBatch), d);
    }

    /**
     * Static setters used by Timings.onStageChanged; each returns the value it stored.
     */
    public static boolean setBrightTimerStarted(LivenessCaptureController livenessCaptureController, boolean started) {
        livenessCaptureController.brightTimerStarted = started;
        return started;
    }

    public static boolean setDarkTimerStarted(LivenessCaptureController livenessCaptureController, boolean started) {
        livenessCaptureController.darkTimerStarted = started;
        return started;
    }

    @Override
    public void onVideoRecorded(FaceCaptureModel.FrameBatch frameBatch, double d, byte[] rawFrame) {
        this.sensorHelper.callback = null;
        onReset2();
        int size = frameBatch.frames.size();
        this.workflowState = WorkflowStateCallback.WorkflowState.COMPLETE;
        this.processedLock.close();
        LivenessSession livenessSession = this.hostRef.get();
        int width = frameBatch.frames.get(0).width;
        int height = frameBatch.frames.get(0).height;
        int cameraIndex = this.previewSource.getCameraIndex();
        // Example: a 640x480 frame has 307200 pixels, so pixels holds 307200 ints and bgrBytes
        // holds 921600 bytes, three per pixel.
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        byte[] bgrBytes = new byte[(pixelCount * 3)];
        YuvImage yuvImage = null;
        if (this.previewSource instanceof CameraPreview) {
            // The Camera1 preview path goes through YuvImage before conversion.
            yuvImage = new YuvImage(rawFrame, ImageFormat.NV21, width, height, null);
            CameraUtils.convertNv21ToRgb(bgrBytes, pixels, yuvImage.getYuvData(), width, height);
        } else {
            CameraUtils.convertNv21ToRgb(bgrBytes, pixels, rawFrame, width, height);
        }
        byte[] bmpBytes = null;
        try {
            PrefaceJNI prefaceJNI = new PrefaceJNI();
            try {
                // The row stride is width * 3 because the buffer is packed at three bytes per
                // pixel with no padding.
                prefaceJNI.setImageRaw(bgrBytes, PixelFormat.BGR24, width, height, width * 3, cameraIndex);
                bmpBytes = prefaceJNI.getImageFormatted(EncodingFormat.BMP, false);
            } finally {
                // destroy runs even when setting or encoding the image throws.
                prefaceJNI.destroy();
            }
        } catch (ImagingException e) {
            e.printStackTrace();
        }
        livenessSession.getClass();
        if (bmpBytes != null) {
            // frameData gets its own copy, sized to the encoded BMP.
            livenessSession.frameData = new byte[bmpBytes.length];
            System.arraycopy(bmpBytes, 0, livenessSession.frameData, 0, bmpBytes.length);
        }
        startProcessing(new WeakReference<>(frameBatch), d);
    }

    @Override
    public void onStart2() {
        if (LivenessConfig.getInstance().underExposureEnabled) {
            this.previewSource.setReady(false);
            this.previewSource.setCameraIndex(-100);
        }
    }

    /**
     * Maps an AutocaptureFeedback to a FeedbackResult by ordinal, so the case numbers depend on
     * the declaration order of AutocaptureFeedback. Ordinals without a case, 37, 38 and 40 among
     * them, map to NO_FACE_DETECTED, and null gives null. compliant comes from lastCompliant, not
     * from the feedback, so a FACE_TOO_FAR result is marked compliant when the last status was
     * ready.
     */
    public FeedbackCallback.FeedbackResult toFeedbackResult(AutocaptureFeedback autocaptureFeedback) {
        FaceLiveness.AutoFeedback autoFeedback;
        if (autocaptureFeedback == null) {
            return null;
        }
        FeedbackCallback.FeedbackResult feedbackResult = new FeedbackCallback.FeedbackResult();
        boolean compliant = true;
        switch (autocaptureFeedback.ordinal()) {
            case 0:
                autoFeedback = FaceLiveness.AutoFeedback.OFF;
                break;
            case 1:
                autoFeedback = FaceLiveness.AutoFeedback.COMPLIANT_IMAGE;
                break;
            case 4:
                autoFeedback = FaceLiveness.AutoFeedback.NO_FACE_DETECTED;
                break;
            case 5:
                autoFeedback = FaceLiveness.AutoFeedback.MULTIPLE_FACES_DETECTED;
                break;
            case 6:
                autoFeedback = FaceLiveness.AutoFeedback.INVALID_POSE;
                break;
            case 7:
                autoFeedback = FaceLiveness.AutoFeedback.FACE_TOO_FAR;
                break;
            case 8:
                autoFeedback = FaceLiveness.AutoFeedback.FACE_TOO_CLOSE;
                break;
            case 9:
                autoFeedback = FaceLiveness.AutoFeedback.FACE_ON_LEFT;
                break;
            case 10:
                autoFeedback = FaceLiveness.AutoFeedback.FACE_ON_RIGHT;
                break;
            case 11:
                autoFeedback = FaceLiveness.AutoFeedback.FACE_TOO_HIGH;
                break;
            case 12:
                autoFeedback = FaceLiveness.AutoFeedback.FACE_TOO_LOW;
                break;
            case 13:
                autoFeedback = FaceLiveness.AutoFeedback.INSUFFICIENT_LIGHTING;
                break;
            case 14:
                autoFeedback = FaceLiveness.AutoFeedback.LIGHT_TOO_BRIGHT;
                break;
            case 15:
                autoFeedback = FaceLiveness.AutoFeedback.TOO_MUCH_BLUR;
                break;
            case 18:
                autoFeedback = FaceLiveness.AutoFeedback.SMILE_PRESENT;
                break;
            case 20:
                autoFeedback = FaceLiveness.AutoFeedback.FOREHEAD_COVERING;
                break;
            case 22:
                autoFeedback = FaceLiveness.AutoFeedback.BACKGROUND_TOO_BRIGHT;
                break;
            case 23:
                autoFeedback = FaceLiveness.AutoFeedback.BACKGROUND_TOO_DARK;
                break;
            default:
                switch (autocaptureFeedback.ordinal()) {
                    case 29:
                        autoFeedback = FaceLiveness.AutoFeedback.LEFT_EYE_CLOSED;
                        break;
                    case 30:
                        autoFeedback = FaceLiveness.AutoFeedback.RIGHT_EYE_CLOSED;
                        break;
                    case 31:
                        autoFeedback = FaceLiveness.AutoFeedback.LEFT_EYE_OBSTRUCTED;
                        break;
                    case 32:
                        autoFeedback = FaceLiveness.AutoFeedback.RIGHT_EYE_OBSTRUCTED;
                        break;
                    default:
                        switch (autocaptureFeedback.ordinal()) {
                            case 34:
                                autoFeedback = FaceLiveness.AutoFeedback.HEAVY_FRAMES;
                                break;
                            case 35:
                                autoFeedback = FaceLiveness.AutoFeedback.GLARE;
                                break;
                            case 36:
                                autoFeedback = FaceLiveness.AutoFeedback.DARK_GLASSES;
                                break;
                            case 37:
                            case 38:
                            case 40:
                            default:
                                Objects.toString(autocaptureFeedback);
                                autoFeedback = FaceLiveness.AutoFeedback.NO_FACE_DETECTED;
                                break;
                            case 39:
                                autoFeedback = FaceLiveness.AutoFeedback.FACIAL_SHADOWING;
                                break;
                            case 41:
                                autoFeedback = FaceLiveness.AutoFeedback.UNNATURAL_LIGHTING_COLOR;
                                break;
                        }
                }
        }
        feedbackResult.setFeedback(autoFeedback);
        if (!this.lastCompliant) {
            compliant = false;
        }
        feedbackResult.setCompliant(compliant);
        return feedbackResult;
    }

    /**
     * Sets position to angleY / 10 rounded to two decimals and reports it. It then decides whether
     * the device is in position and publishes that as FaceCaptureModel.feedbackEnabled, which
     * gates feedback in onFrameUpdated. angleX does not affect the result. Unless the state is
     * EVENT, the state becomes DEVICE_IN_POSITION or PREPARING and is reported when a workflow
     * callback is set.
     */
    public final void updatePosition(final float angleX, final float angleY) {
        float sign;
        Math.abs(angleY);
        Math.abs(angleX);
        if (angleY < 0.0f) {
            sign = -1.0f;
        } else {
            sign = 1.0f;
        }
        // Example: angleY -3.456 gives -0.3456, then -34.56 after multiplying by 100, and rint
        // gives -35, so the position is -0.35. rint rounds halves to even, so angleY 1.25 gives
        // 0.12.
        float position = ((float) Math.rint((double) (((Math.abs(angleY) / 10.0f) * sign) * 100.0f))) / 100.0f;
        if (this.hostRef.get().devicePositionCallback != null) {
            this.hostRef.get().devicePositionCallback.onDevicePositionCallback(position);
        }
        boolean inPosition = true;
        if (this.positionCheck) {
            // The float is widened to double before comparing, so the floats nearest 0.4 and -0.4
            // both fall outside. Example: -0.39 is in position, while -0.40 and 0.40 are out.
            if (!(position >= -0.4d && ((double) position) < 0.4d)) {
                inPosition = false;
            }
        }
        FaceCaptureModel.getInstance().feedbackEnabled = inPosition;
        if (this.workflowState != WorkflowStateCallback.WorkflowState.EVENT) {
            if (inPosition) {
                this.workflowState = WorkflowStateCallback.WorkflowState.DEVICE_IN_POSITION;
                if (this.hostRef.get().workflowStateCallback == null) {
                    return;
                }
            } else {
                this.workflowState = WorkflowStateCallback.WorkflowState.PREPARING;
                if (this.hostRef.get().workflowStateCallback == null) {
                    return;
                }
            }
            this.hostRef.get().workflowStateCallback.workflowStateCallback(this.workflowState, "");
        }
    }

    @Override
    public void onStop() {
        if (LivenessConfig.getInstance().overExposureEnabled) {
            this.previewSource.setReady(false);
            this.previewSource.setCameraIndex(100);
        }
    }

    /**
     * Subclass hook for cancellation. onFrameUpdated calls it on a new thread, CaptureRunnable
     * calls it the same way, and onReset posts it to the UI thread.
     */
    public abstract void onCancelled();

    /**
     * Runs on the thread started by startProcessing. Gathers camera, device, per-sensor summaries
     * and histories, capture statistics and the FeatureAnalyzer verdict into one payload from
     * CaptureMetadataBuilder. It stores the payload as the session's videoData and only then opens
     * initLock. processedLock opens last, after the builder's summary fields are cleared.
     */
    public void processCapture(WeakReference<FaceCaptureModel.FrameBatch> weakReference, double d) {
        CaptureMetadataBuilder captureMetadataBuilder = new CaptureMetadataBuilder(getContext(), d, this.previewSource.getCameraIndex());
        String apiKey = this.hostRef.get().apiKey;
        captureMetadataBuilder.isCameraOne = this.previewSource instanceof CameraPreview;
        captureMetadataBuilder.cameraSettings = this.previewSource.getName();
        captureMetadataBuilder.accelerometerInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.ACCELERAMETER);
        captureMetadataBuilder.linearAccelerometerInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.LINEAR_ACCELERATER);
        captureMetadataBuilder.gravitySensorInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.GRAVITY);
        captureMetadataBuilder.gyroscopeSensorInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.GYROSCOPE);
        captureMetadataBuilder.magneticFieldSensorInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.MAGNETIC_FIELD);
        captureMetadataBuilder.rotationVectorSensorInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.ROTATION_VECTOR);
        captureMetadataBuilder.lightSensorInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.LIGHT_METER);
        captureMetadataBuilder.proximitySensorInfo = this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.PROXIMITY);
        int lightCount = this.sensorHelper.lightCount;
        // Mean light reading, or 0 when there are no readings, which avoids dividing by zero.
        // Example: lightSum 300 over lightCount 4 gives 75.
        captureMetadataBuilder.lightSensorMean = lightCount > 0 ? (float) (this.sensorHelper.lightSum / (float) lightCount) : 0.0f;
        captureMetadataBuilder.proximityTriggeredClose = false;
        FaceCaptureModel instance = FaceCaptureModel.getInstance();
        // Rates are computed before the statistics text below reads them.
        instance.stats.computeRates();
        String manufacturer = Build.MANUFACTURER;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        // Each statistic is one "Key: value;" line ending in a newline, concatenated in this fixed
        // order.
        String statistics = "CollectionNumberCollectedFrames: " + instance.stats.frameTotal + ";\n";
        statistics = statistics + "CollectionDuration: " + instance.stats.elapsedSec + ";\n";
        statistics = statistics + "CollectionFrameRate: " + instance.stats.frameRate + ";\n";
        statistics = statistics + "CollectionNumberCompliantFrames: " + instance.stats.sharpFrames + ";\n";
        statistics = statistics + "CollectionCompliantDuration: " + instance.stats.frameIntervalSec + ";\n";
        statistics = statistics + "CollectionCompliantFrameRate: " + instance.stats.sharpRate + ";\n";
        statistics = statistics + "CollectionNumberFramesSentToPreface: " + instance.stats.luminanceCount + ";\n";
        statistics = statistics + "CollectionNumberFramesReceivedFromPreface: " + instance.stats.darkCount + ";\n";
        statistics = statistics + "CollectionProcessedFrameRate: " + instance.stats.darkRate + ";\n";
        statistics = statistics + "CollectionNumberBrightScreenFrames: " + instance.stats.brightCount + ";\n";
        statistics = statistics + "CollectionBrightScreenDuraation: " + instance.stats.brightElapsedSec + ";\n";
        captureMetadataBuilder.runtimeStatistics = statistics + "CollectionBrightScreenFrameRate: " + instance.stats.brightRate + ";\n";
        // timedOut is true when the model has a pending drain request.
        captureMetadataBuilder.timedOut = FaceCaptureModel.getInstance().drainRequested.get();
        FeatureAnalyzer featureAnalyzer = new FeatureAnalyzer();
        // The analyzer's features and flags are read after isSpoofed runs, and they go into the
        // payload with its verdict.
        boolean isSpoofed = featureAnalyzer.isSpoofed(this.sensorHelper.accelHistory, this.sensorHelper.magneticHistory, this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.ACCELERAMETER), this.sensorHelper.getSensorInfo(SensorMonitor.SensorType.GYROSCOPE));
        ArrayList<Float> features = featureAnalyzer.features;
        ArrayList<Boolean> flags = featureAnalyzer.flags;
        String profileType = CaptureConfig.getInstance().profileType;
        String payload = captureMetadataBuilder.buildAnalysisPayload(weakReference, this.sensorHelper.accelHistory, this.sensorHelper.rotationQueue, this.sensorHelper.rotationHistory, this.sensorHelper.magneticHistory, this.sensorHelper.gyroHistory, this.sensorHelper.lightHistory, this.sensorHelper.linearHistory, this.sensorHelper.gravityHistory, isSpoofed, features, flags, this.previewSource.ready);
        String profileTypeAfter = CaptureConfig.getInstance().profileType;
        payload.length();
        LivenessSession livenessSession = this.hostRef.get();
        livenessSession.videoData = payload;
        // Opened only after videoData is assigned, so a thread released by this lock finds the
        // payload set.
        livenessSession.initLock.open();
        captureMetadataBuilder.cameraSettings = null;
        captureMetadataBuilder.runtimeStatistics = null;
        captureMetadataBuilder.lightSensorInfo = null;
        captureMetadataBuilder.accelerometerInfo = null;
        captureMetadataBuilder.linearAccelerometerInfo = null;
        captureMetadataBuilder.gravitySensorInfo = null;
        captureMetadataBuilder.gyroscopeSensorInfo = null;
        captureMetadataBuilder.magneticFieldSensorInfo = null;
        captureMetadataBuilder.rotationVectorSensorInfo = null;
        captureMetadataBuilder.proximitySensorInfo = null;
        this.processedLock.open();
    }

    /**
     * Replaces the view's bitmap on the UI thread with a fresh solid 480x640 one, black for bright
     * false and white for bright true. Before posting, it clears both settled flags and sets
     * lastUpdateTime to -1, so checkFrameVisible fails until the redraw ends and records its time.
     * Both old bitmaps are recycled first, so afterwards at most one of darkBitmap and
     * brightBitmap is non-null. With stopped true nothing is drawn; only the colour's settled flag
     * is set.
     */
    public void resetImageFrame(final boolean bright) {
        if (this.stopped) {
            (bright ? this.brightSettled : this.darkSettled).set(true);
            return;
        }
        final Activity activity = this.hostRef.get().getActivity();
        this.brightSettled.set(false);
        this.darkSettled.set(false);
        this.imageUpdating.set(true);
        this.lastUpdateTime.set(-1);
        System.currentTimeMillis();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageView;
                if (!bright) {
                    Bitmap bitmap = LivenessCaptureController.this.darkBitmap;
                    if (bitmap != null) {
                        bitmap.recycle();
                        LivenessCaptureController.this.darkBitmap = null;
                    }
                    Bitmap bitmap2 = LivenessCaptureController.this.brightBitmap;
                    if (bitmap2 != null) {
                        bitmap2.recycle();
                        LivenessCaptureController.this.brightBitmap = null;
                    }
                    Bitmap createBitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
                    LivenessCaptureController.this.darkBitmap = createBitmap;
                    // The dark frame is opaque black, the value checkFrameVisible tests for.
                    LivenessCaptureController.this.darkBitmap.eraseColor(Color.BLACK);
                    LivenessCaptureController controller = LivenessCaptureController.this;
                    controller.darkImageView.setImageBitmap(controller.darkBitmap);
                    LivenessCaptureController.this.darkImageView.invalidate();
                    imageView = LivenessCaptureController.this.darkImageView;
                } else {
                    Bitmap bitmap3 = LivenessCaptureController.this.brightBitmap;
                    if (bitmap3 != null) {
                        bitmap3.recycle();
                        LivenessCaptureController.this.brightBitmap = null;
                    }
                    Bitmap bitmap4 = LivenessCaptureController.this.darkBitmap;
                    if (bitmap4 != null) {
                        bitmap4.recycle();
                        LivenessCaptureController.this.darkBitmap = null;
                    }
                    Bitmap createBitmap2 = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
                    LivenessCaptureController.this.brightBitmap = createBitmap2;
                    // The bright frame is opaque white, the value checkFrameVisible tests for.
                    LivenessCaptureController.this.brightBitmap.eraseColor(Color.WHITE);
                    LivenessCaptureController controller2 = LivenessCaptureController.this;
                    controller2.brightImageView.setImageBitmap(controller2.brightBitmap);
                    LivenessCaptureController.this.brightImageView.invalidate();
                    imageView = LivenessCaptureController.this.brightImageView;
                }
                imageView.requestLayout();
                LivenessCaptureController.this.lastUpdateTime.set(System.currentTimeMillis());
                LivenessCaptureController.this.lastUpdateTime.get();
            }
        });
    }

    @Override
    public void onReset() {
        onReset2();
        this.cancelled.set(true);
        this.hostRef.get().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LivenessCaptureController.this.onCancelled();
            }
        });
        this.workflowState = WorkflowStateCallback.WorkflowState.ABORT;
    }

    /**
     * Does nothing without an activity or when stopped; otherwise the window attributes are
     * changed on the UI thread.
     */
    public final void restoreScreenBrightness() {
        final Activity activity = this.hostRef.get().getActivity();
        if (activity == null) {
            return;
        }
        if (this.stopped) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                // With no override, the system brightness applies again.
                attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                // Changing the params object alone has no effect until setAttributes applies it to
                // the window.
                window.setAttributes(attributes);
            }
        });
    }

    /**
     * Closes the session's initLock on the calling thread before starting the worker. A waiter
     * therefore can't pass the lock until processCapture has set videoData and opened it again.
     * After processing, the worker resets the shared FaceCaptureModel capture state.
     */
    public void startProcessing(WeakReference<FaceCaptureModel.FrameBatch> weakReference, double d) {
        final WeakReference<FaceCaptureModel.FrameBatch> batchRef = weakReference;
        final double value = d;
        this.hostRef.get().initLock.close();
        new Thread(new Runnable() {
            @Override
            public void run() {
                LivenessCaptureController.this.processCapture(batchRef, value);
                if (FaceCaptureModel.getInstance() != null) {
                    FaceCaptureModel.getInstance().resetCapture();
                }
            }
        }).start();
    }

    public abstract void startCapturePhase(boolean flag, boolean flag2);

    /**
     * Starts in IDLE and PREPARING with lastUpdateTime -1, so no bitmap redraw counts as finished
     * yet; minFrameGap 12 is replaced on leaving IDLE.
     */
    public LivenessCaptureController(Context context) {
        super(context);
        this.minFrameGap = 12;
        this.positionCheck = true;
        this.stage = CaptureStage.IDLE;
        this.lastFeedbackCode = -1;
        this.timingEnabled = true;
        this.fullBrightStarted = false;
        this.stopped = false;
        this.brightLock = new ConditionVariable();
        this.processedLock = new ConditionVariable();
        this.cancelled = new AtomicBoolean(false);
        this.brightSettled = new AtomicBoolean(false);
        this.darkSettled = new AtomicBoolean(false);
        this.imageUpdating = new AtomicBoolean(false);
        this.lastUpdateTime = new AtomicLong(-1);
        this.darkTimerStarted = false;
        this.brightTimerStarted = false;
        this.darkPresentedTime = 0;
        this.brightPresentedTime = 0;
        this.postBrightStartTime = 0;
        this.postBrightEndTime = 0;
        this.darkEndTime = 0;
        this.brightEndTime = 0;
        this.debugLog = new StringBuilder();
        this.workflowState = WorkflowStateCallback.WorkflowState.PREPARING;
    }

    @Override
    public void onFeedbackUpdate(FaceCaptureModel.CaptureStatus captureStatus) {
        if (captureStatus.finished) {
            new Thread(new CaptureRunnable(this)).start();
        }
    }

    @Override
    public void onReadyChanged(boolean ready) {
        onReset2();
    }

    @Override
    public void onFrame(byte[] frame, int width, int height) {
        if (frame != null) {
            byte[] bgrBytes = new byte[(width * height * 3)];
            int[] pixels = new int[(width * height)];
            if (this.previewSource instanceof CameraPreview) {
                CameraUtils.convertNv21ToRgb(bgrBytes, pixels, new YuvImage(frame, ImageFormat.NV21, width, height, null).getYuvData(), width, height);
            } else {
                CameraUtils.convertNv21ToRgb(bgrBytes, pixels, frame, width, height);
            }
            PrefaceJNI prefaceJNI = null;
            try {
                // A failure to create the encoder is rethrown unchecked and escapes onFrame.
                prefaceJNI = new PrefaceJNI();
            } catch (ImagingException e) {
                throw new RuntimeException(e);
            }
            // Any exception from encoding or posting is swallowed after destroy runs, so a failed
            // frame posts no task.
            try {
                try {
                    prefaceJNI.setImageRaw(bgrBytes, PixelFormat.BGR24, width, height, width * 3, this.previewSource.getCameraIndex());
                    prefaceJNI.setImageProperty(CompressionParameter.JPEG_QUALITY_LEVEL, 90.0d);
                    byte[] imageFormatted = prefaceJNI.getImageFormatted(EncodingFormat.JPEG, false);
                    this.hostRef.get().getActivity().runOnUiThread(new DarkScreenImageTask(this, imageFormatted));
                } finally {
                    prefaceJNI.destroy();
                }
            } catch (Exception e3) {
            }
        } else {
            this.hostRef.get().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LivenessCaptureController.this.darkImageView.setVisibility(View.VISIBLE);
                    LivenessCaptureController.this.darkImageView.invalidate();
                    LivenessCaptureController.this.darkImageView.requestLayout();
                }
            });
        }
    }

    public final void setPositionMode(int mode) {
    }

    /**
     * Skipped without an activity or when stopped; otherwise it posts BrightnessRestorer to the UI
     * thread and returns. onFrameUpdated calls it between closing brightLock and blocking on it.
     */
    public final void setMaxBrightness() {
        final Activity activity = this.hostRef.get().getActivity();
        if (activity == null) {
            return;
        }
        if (this.stopped) {
            return;
        }
        activity.runOnUiThread(new BrightnessRestorer(this, activity));
    }

    /**
     * Empty hook called from onCaptureEnd, onVideoRecorded, onReset and onReadyChanged, so an
     * override runs at each of those points.
     */
    public void onReset2() {
    }
}
