/*
 * Runs a face capture session and hands the listener a batch of camera frames with an optional
 * brightness-based liveness score. configureOutput sets up one of two paths. One is a plain path
 * that only stores timing values. The other creates and configures a native camera in observer
 * autocapture mode, then starts its preview. Each camera frame then reaches processFrame under a
 * lock on this object, and decodeFrame passes a copy to the native analyzer, whose previewCallback
 * decides through feedbackReady and captureTriggered whether processFrame buffers the frame. Once
 * enough frames are buffered, under- and over-exposure phases may collect samples, and at the end
 * the luminance results are computed and delivered after frameGate opens. All state is held in
 * public fields shared by these callbacks; feedbackGate guards lastFeedback, and resetCapture,
 * isAvailable or a finished delivery separate one session from the next.
 */
package com.belvaza.face_liveness.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import com.belvaza.face_liveness.api.ExceptionHandler;
import com.belvaza.face_liveness.api.FaceLiveness;
import com.belvaza.preface.PrefaceJNI;
import com.belvaza.video.AutocaptureFeedback;
import com.belvaza.video.AutocaptureMode;
import com.belvaza.video.CameraProperty;
import com.belvaza.video.DeviceStatus;
import com.belvaza.video.ErrorCode;
import com.belvaza.video.FaceDetectionMode;
import com.belvaza.video.ICaptureCallbackTarget;
import com.belvaza.video.IDeviceStatusCallbackTarget;
import com.belvaza.video.IPreviewCallbackTarget;
import com.belvaza.video.IVideo;
import com.belvaza.video.ImageFormat;
import com.belvaza.video.VideoException;
import com.belvaza.video.VideoJNI;

import app.face.metadata.CapturePresenter;
import app.face.capture.metadata.initialization.InitializationReceiver;
import app.face.workflow.ConfigHolder;
import app.face.workflow.CaptureConfig;
import app.face.workflow.CaptureStateReset;
import app.face.workflow.LivenessConfig;
import app.face.workflow.SensorMonitor;
import app.liveness.callback.FrameProcessor;
import face.quality.Bounds;
import face.quality.EncodingFormat;
import face.quality.ImagingException;
import face.quality.Markers;
import face.quality.PrefaceError;
import app.face.quality.ProfileField;
import app.face.quality.ValueMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single model object that a frame producer, the native video callbacks and the caller all drive
 * through public fields and methods; it also acts as the preview, device status and capture
 * callback target for the native video layer.
 */
public class FaceCaptureModel extends FrameProcessor implements IPreviewCallbackTarget, IDeviceStatusCallbackTarget,
        ICaptureCallbackTarget {
    private static final String TAG = "face_capture_lab_tag";

    /**
     * Filled on first use by getInstance; since the field is public, code elsewhere can also
     * replace or clear it.
     */
    public static FaceCaptureModel instance = null;

    /**
     * Stops the session, whatever the method name suggests. It cancels delayHandler posts, ends a
     * running native preview, clears running and opens frameGate. It returns false when no session
     * was running. On the external camera path it also returns false when buffering never started
     * or never completed (firstFrameTime or captureDuration still 0); for example, a first frame
     * buffered but maxFrameCount not yet reached gives false. In every other case it returns true.
     */
    @Override
    public boolean isAvailable(Context context) {
        if (delayHandler != null) {
            // Removes every pending post on delayHandler, including the CaptureStateReset queued
            // by configureOutput; timers started by scheduleStartDelay use their own Handler and
            // are not affected.
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (camera != null) {
            try {
                // endPreview is called only on a camera that reports PREVIEWING; a VideoException
                // here is logged and the rest of the shutdown still runs.
                if (camera.getStatus() == DeviceStatus.PREVIEWING) {
                    camera.endPreview();
                }
                DeviceStatus status = camera.getStatus();
                String.format("Camera State: %s", status);
            } catch (VideoException e) {
                Log.e(TAG, "Failed to end preview: " + e.getMessage());
            }
        }
        // The camera and handler cleanup above runs even when nothing was running; only the flag
        // changes below depend on an active session.
        if (!running.get()) {
            return false;
        }
        running.set(false);
        boolean camBlocked = (usesExternalCamera && (firstFrameTime == 0 || captureDuration == 0));
        // Opening the gate releases a thread in processFrame or sampleFrame that is blocked on
        // frameGate just before delivering a batch.
        frameGate.open();
        return !camBlocked;
    }

    /* Settings */
    public double faceWidth;
    /**
     * faceWidth and faceHeight are filled by applyDetectionSettings from the configured minimum
     * and maximum face detection sizes, and are passed in that order to setFaceDetectionSize.
     */
    public double faceHeight;
    public double detectionGranularity;
    public double detectionSensitivity;
    /**
     * Default value, replaced by initializeProfile with the profile's PREFERRED eye axis location
     * ratio; widthToHeadRatio below is handled the same way.
     */
    public double eyeAxisRatio = 0.6;
    public double widthToHeadRatio = 2.1;

    /* QX analyzer */
    public double timeoutSec;
    /**
     * timeoutSec and this value are copied from collectionDuration and imageInterval in
     * configureOutput. sampleFrame keeps one frame per captureIntervalSec and stops after
     * timeoutSec; for example, 0.5 s and 5 s keep about ten frames.
     */
    public double captureIntervalSec;
    /**
     * Milliseconds from the first buffered frame until bufferedCount reached maxFrameCount. Zero
     * means buffering is not complete, which blocks the finishing branch in processFrame; the
     * value is also divided by bufferedCount to give the per-frame time passed to the listener.
     */
    public long captureDuration;
    /**
     * Counted per previewCallback result and per frame kept by sampleFrame. A batch is delivered
     * only when it is above zero, and it is set back to 0 after delivery.
     */
    public long frameCount;
    /**
     * Copied from captureTimeoutSeconds in configureOutput and used as the delay before
     * CaptureStateReset is posted.
     */
    public double startDelaySec;
    /**
     * Set to true on the main thread by the timer from scheduleStartDelay. With no autocapture
     * type chosen, processFrame buffers frames only after this becomes true.
     */
    public boolean delayElapsed;
    /**
     * clearBuffers sets this flag and processFrame clears it after each status report, so each
     * status shows whether buffers were cleared since the previous report.
     */
    public boolean feedbackSent;

    /* Capture State */
    public boolean primaryStarted;
    /**
     * configureOutput returns false while this is false, before it touches any session state.
     */
    public boolean ready = false;
    /**
     * Result of the last initializeProfile call, also passed to initListener as an error code.
     */
    public boolean initialized = false;
    /**
     * Set by previewCallback when the analyzer reports CAPTURE_IMAGE. While it is false,
     * processFrame clears the buffers on every frame instead of buffering.
     */
    public AtomicBoolean captureTriggered = new AtomicBoolean(false);
    /**
     * True from a successful configureOutput until isAvailable or a sampleFrame timeout;
     * processFrame, previewCallback and decodeFrame ignore frames while it is false.
     */
    public AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Marks the end of a session. It is set by processFrame's phase logic, by sampleFrame or by
     * captureCallback, and processFrame clears it again after handling delivery, so it stays true
     * only for the rest of the frame that set it there.
     */
    public AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * The analyzer's latest verdict as computed in previewCallback. processFrame buffers a frame
     * only while it is true, and restarts the compliance delay when it is false.
     */
    public AtomicBoolean feedbackReady = new AtomicBoolean(false);
    /**
     * While this is set and feedbackReady is false, previewCallback throws away each result and
     * calls onReset; resetCapture clears it.
     */
    public AtomicBoolean drainRequested = new AtomicBoolean(false);
    /**
     * Start of the under-exposure phase in milliseconds, compared with underExposureTime to end
     * that phase.
     */
    public long primaryStartTime;
    public long secondaryStartTime;
    /**
     * Chosen in applyDetectionSettings from the base path: DOMINANT_FACE_BY_SIZE for "mobile" or
     * "legacy", LOCKED_FACE_BY_SIZE otherwise.
     */
    public FaceDetectionMode detectionMode;
    /**
     * Created in configureOutput only when startDelaySec is positive, and cleared of posts by
     * isAvailable or when a session finishes.
     */
    public Handler delayHandler = null;
    /**
     * Holds the last FACE_TOO_CLOSE or FACE_TOO_FAR feedback seen by previewCallback and is
     * reported as CaptureStatus.feedback; other feedback values never replace it.
     */
    public AutocaptureFeedback lastFeedbackFlag;
    /**
     * resetCapture throws NullPointerException when this list is not empty, so nothing may be left
     * in it between sessions.
     */
    public List<PendingItem> pendingItems = new ArrayList<>();
    /**
     * Set when processFrame stores a dark-frame candidate. After that, decodeFrame stops feeding
     * the analyzer, the compliance delay is not restarted, and the texture check in
     * previewCallback no longer clears the buffers.
     */
    public boolean capturedFrame = false;
    public int captureAttempts;
    /**
     * True when resetCapture picked a face event type other than "NONE"; with it set, processFrame
     * buffers without waiting for the start delay.
     */
    public boolean hasAutocapture = false;
    /**
     * "NONE", or one entry of clientFaceEvents chosen by resetCapture from the current time.
     */
    public String autocaptureType;
    /**
     * True when the configured profile type contains "active" in any letter case; processFrame
     * then hands every frame to sampleFrame.
     */
    public boolean activeMode;
    /**
     * Number of frames buffered in the current capture; it stops growing at maxFrameCount.
     */
    public long bufferedCount;
    /**
     * Under-exposure phase still to run, taken from underExposureEnabled. The phase sets it back
     * to false when it ends, so the secondary phase and finishing can proceed.
     */
    public boolean primaryActive;
    /**
     * Over-exposure phase still to run, taken from overExposureEnabled and cleared when that
     * phase's time is up.
     */
    public boolean secondaryPending;
    /**
     * secondaryDone marks the over-exposure phase as complete; secondaryCaptured marks that its
     * start actions already ran.
     */
    public boolean secondaryDone;
    public boolean secondaryCaptured;
    /**
     * Set when the under-exposure phase timed out; the secondary branch then skips sending its own
     * preview frame, because one was already sent when the primary phase started.
     */
    public boolean primaryExpired;
    /**
     * Defaults to false. Unless it is true, COMPLIANT_IMAGE and CAPTURE_IMAGE feedback are
     * ignored, so neither feedbackReady nor captureTriggered can be set from the analyzer.
     */
    public boolean feedbackEnabled;

    /* Strategy */
    public int minFrameCount;
    /**
     * Passed to the native camera as the autocapture lenient frame count; minFrameCount is the
     * configured compliant frame count before collection.
     */
    public int lenientFrameCount = 1;
    /**
     * Taken from maxTransmittedFrames; it limits buffering and is the base limit when frames are
     * trimmed before delivery.
     */
    public int maxFrameCount;
    /**
     * Counts frames that decodeFrame passed to the analyzer without error.
     */
    public long frameFeedCount;
    /**
     * Arrival time of the previous preview result, used only to measure the interval between
     * results.
     */
    public long lastFrameTime;

    /* Observer luminance delta */
    public boolean darkFrameNeeded;
    /**
     * darkFrameNeeded is set by resetCapture from the algorithm thresholds. While it is true and
     * stable is false, buffered-out frames go to dark-frame candidate collection, and finishing
     * waits for stable.
     */
    public boolean stable;
    /**
     * Closed when a session finishes; the delivering thread then blocks on it until isAvailable or
     * resetCapture opens it again.
     */
    public ConditionVariable frameGate = new ConditionVariable();
    /**
     * Used as a lock around lastFeedback: block waits until it is open, close claims it, and open
     * releases it again; configureOutput opens it before the preview starts.
     */
    public ConditionVariable feedbackGate = new ConditionVariable();
    /**
     * Latest feedback array from the analyzer, written by previewCallback and copied into each
     * status by processFrame.
     */
    public AutocaptureFeedback[] lastFeedback;
    public final Object lock;
    /**
     * Timing and counter statistics for the current session, reset by resetCapture.
     */
    public CaptureStats stats = new CaptureStats();
    /**
     * Copied from prefaceEnabled and chooses the native camera path in configureOutput;
     * isAvailable uses it to decide whether an unfinished buffer counts as a failure.
     */
    public boolean usesExternalCamera;

    /* Motion & luminance tracking */
    public long motionEvents;
    /**
     * motionEvents and luminanceEvents must both be above zero for dark and bright frame selection
     * to run at finish; both are set back to zero after delivery.
     */
    public long luminanceEvents;

    /**
     * When present, recording is set to true by configureOutput, and the monitor is stopped and
     * shut down when a session finishes.
     */
    public SensorMonitor sessionController = null;

    /**
     * Time windows in milliseconds searched for the darkest and brightest raw frames; with the
     * default 0 the dark window contains no sample times.
     */
    public long darkWindowStart = 0;
    public long brightWindowStart = 0;
    public long darkWindowEnd = 0;

    /**
     * Its files directory path is checked natively on every frame that processFrame handles.
     */
    public Context appContext;

    /**
     * Default profile asset name set by the constructor.
     */
    public String profileFile;
    /**
     * Format given to the analyzer for each frame decodeFrame feeds in; it is set to NV21 by the
     * constructor.
     */
    public ImageFormat frameFormat;
    /**
     * Bytes of the client profile text, filled by initializeProfile.
     */
    public byte[] profileData;
    public String statusText;
    public String pendingLabel;

    /**
     * Native path check: a negative result for the files directory sets storageMissing, which is
     * copied into each delivered batch as its flag.
     */
    public native int isPathReallyExist(String str);

    /**
     * Per-frame state machine, run while holding the lock on this object. It counts the frame and
     * hands it to sampleFrame in active mode. Otherwise it buffers copies while the analyzer
     * reports ready, then runs dark-frame collection, the under-exposure phase, the over-exposure
     * phase and finishing in that order over later frames. It reports a status to the listener
     * and, on the frame that finishes, computes the results and delivers them. It returns true
     * except when sampleFrame ends the session.
     */
    @Override
    public boolean processFrame(byte[] frameData, Context context, int frameWidth, int frameHeight) {
        synchronized(this) {
            // Frames arriving before configureOutput, or after the session finished, are accepted
            // but ignored.
            if(!running.get() || finished.get()) {
                return true;
            } else {
                // increment
                this.stats.frameTotal++;
                // storageMissing only goes from false to true here; configureOutput resets it for
                // each new session.
                int fsCode = isPathReallyExist(appContext.getFilesDir().getAbsolutePath());
                if(fsCode < 0) {
                    storageMissing = true;
                }
                if(this.activeMode) {
                    return this.sampleFrame(frameData, context, frameWidth, frameHeight);
                } else {
                    CaptureStatus status = new CaptureStatus();
                    // Stays 0 unless this frame was stored as a dark-frame candidate, and becomes
                    // the status timestamp.
                    long testNow = 0L;
                    if(captureTriggered.get()) {
                        if( !finished.get()) {
                            // read current time
                            long nowMs = System.currentTimeMillis();
                            // is this a new capture?
                            if(firstFrameTime == 0L) {
                                // First frame of a triggered capture: the listener is told the
                                // model is ready, the compliance delay starts and firstFrameTime
                                // is set, so this block runs once until clearBuffers sets
                                // firstFrameTime back to 0.
                                this.listener.onReadyChanged(true);
                                // initialize start delay
                                scheduleStartDelay();
                                // store the first frame time
                                firstFrameTime = nowMs;
                                this.stats.startFrameTime = System.currentTimeMillis();
                            }
                            // does this frame set require filtering?
                            if (hasAutocapture || delayElapsed) {
                                // if max frames not received & feedback is compliant enough
                                if (bufferedCount < maxFrameCount && feedbackReady.get()) {
                                    // count it
                                    bufferedCount++;
                                    // Counts as a sharp frame for the statistics. The stored array
                                    // is a copy, so later writes to the caller's frameData do not
                                    // change the buffered frame.
                                    this.stats.sharpFrames++;
                                    long frameNow = System.currentTimeMillis();

                                    int sz = frameData.length;
                                    byte[] tmpBuf = new byte[sz];
                                    System.arraycopy(frameData, 0, tmpBuf, 0, sz);
                                    frames.add(new FrameData(tmpBuf, frameNow, frameWidth, frameHeight, ""));
                                }
                                // if not enough frames got filtered out, it may be
                                // necessary to give the time to become more compliant
                                else if (!feedbackReady.get() && !capturedFrame && bufferedCount < maxFrameCount) {
                                    // reset delay
                                    delayElapsed = false;
                                    feedbackReady.get();
                                    // restart the compliance delay
                                    scheduleStartDelay();
                                }
                                // buffering is done: evaluate the capture phases
                                else {
                                    // if max frame count captured
                                    if (captureDuration == 0L && bufferedCount >= maxFrameCount) {
                                        // receive time
                                        captureDuration = System.currentTimeMillis() - firstFrameTime;
                                        // finish immediately?
                                        feedbackReady.get();
                                        // Finishes at once only when no dark-frame work remains
                                        // and neither exposure phase is pending. For example, with
                                        // over-exposure enabled, secondaryPending keeps the
                                        // session open and the following frames go to the
                                        // secondary branch below.
                                        if ((!darkFrameNeeded || stable) && !primaryActive && !secondaryPending) {
                                            finished.set(true);
                                        }
                                    }
                                    // collect dark frame candidates
                                    else if (darkFrameNeeded && !stable) {
                                        // set if this is first
                                        if (stats.brightCount == 0) {
                                            // The first dark candidate sets the start of the
                                            // bright timing window used by the statistics.
                                            stats.brightStartTime = System.currentTimeMillis();
                                            stats.lastFrameTime = System.currentTimeMillis();
                                        }
                                        // Adds the frame and its time as a pair and retries up to
                                        // three times with 10 ms pauses if adding throws.
                                        // Selection at finish reads rawFrames and sampleTimes by
                                        // the same index. The frame array itself is stored here,
                                        // not a copy.
                                        boolean testgood = false;
                                        int retryCount = 0;
                                        // retry up to three times
                                        testNow = System.currentTimeMillis();
                                        while (!testgood && retryCount < 3) {
                                            try {
                                                sampleTimes.add(testNow);
                                                rawFrames.add(frameData);
                                                testgood = true;
                                            } catch (Exception ex) {
                                                retryCount++;
                                                ex.getMessage();
                                                ex.printStackTrace();
                                                try {
                                                    Thread.sleep(10);
                                                } catch (Exception sex) {
                                                    sex.printStackTrace();
                                                }
                                            }
                                        }
                                        capturedFrame = true;
                                        captureAttempts++;
                                        stats.brightCount++;
                                    }
                                    // otherwise
                                    else if ((!darkFrameNeeded || stable) || darkFrameNeeded && stable) {
                                        // Under-exposure phase: the first frame shows the latest
                                        // buffered frame to the listener and starts the timer, and
                                        // each frame, including that first one, is stored with
                                        // flag -1 until underExposureTime has passed.
                                        if (primaryActive) {
                                            if(!primaryStarted) {
                                                primaryStarted = true;

                                                if(!LivenessConfig.getInstance().sensorCheckEnabled) {
                                                    // When sensorCheckEnabled is set, only the frame
                                                    // size is sent and the data argument is null;
                                                    // otherwise the last buffered frame's bytes go to
                                                    // the listener.
                                                    int index = frames.size();
                                                    if(this.listener != null) {
                                                        this.listener.onFrame(frames.get(index - 1).data, frames.get(index -1).width, frames.get(index - 1).height);
                                                    }
                                                } else {
                                                    if(this.listener != null) {
                                                        int index = frames.size();
                                                        this.listener.onFrame(null, frames.get(index-1).width, frames.get(index-1).height);
                                                    }
                                                }
                                                primaryStartTime = System.currentTimeMillis();
                                                this.listener.onStart2();
                                            }
                                            // sampleFrames, sampleFlags and frameTimes grow
                                            // together, so index i of each refers to the same
                                            // frame when the liveness statistics are computed;
                                            // flag -1 marks the under-exposure phase.
                                            if (frameData != null) {
                                                try {
                                                    sampleFrames.add(frameData);
                                                    sampleFlags.add(-1);
                                                    frameTimes.add(System.currentTimeMillis());
                                                } catch (Exception ex) {
                                                    // the frame is skipped
                                                }
                                            }
                                            // The phase ends after underExposureTime seconds, for
                                            // example 2.5 gives 2500 ms from primaryStartTime.
                                            // Expiry also clears primaryActive, so the secondary
                                            // branch can run.
                                            double tmpTimeSec = LivenessConfig.getInstance().underExposureTime * 1000.0;
                                            long tmpColor = System.currentTimeMillis() - primaryStartTime;
                                            if (tmpColor > tmpTimeSec) {
                                                primaryExpired = true;
                                                primaryStarted = false;
                                                primaryActive = false;
                                            }
                                        } else if (((primaryActive && primaryExpired) || !primaryActive) && secondaryPending && !secondaryDone) {
                                            if(!secondaryCaptured) {
                                                // primaryExpired false here means the primary phase
                                                // never ran, so this phase is the first to show a
                                                // frame to the listener.
                                                if(!primaryExpired) {
                                                    if(!LivenessConfig.getInstance().sensorCheckEnabled) {
                                                        int index = frames.size();
                                                        if(this.listener != null) {
                                                            this.listener.onFrame(frames.get(index - 1).data, frames.get(index -1).width, frames.get(index - 1).height);
                                                        }
                                                    } else {
                                                        if(this.listener != null) {
                                                            int index = frames.size();
                                                            this.listener.onFrame(null, frames.get(index-1).width, frames.get(index-1).height);
                                                        }
                                                    }
                                                }
                                                secondaryStartTime = System.currentTimeMillis();
                                                this.listener.onStop();
                                                secondaryCaptured = true;
                                            }
                                            // Samples in this phase carry flag 1, which tells them
                                            // apart from the flag -1 samples in the finishing
                                            // statistics.
                                            if (frameData != null) {
                                                try {
                                                    sampleFrames.add(frameData);
                                                    frameTimes.add(System.currentTimeMillis());
                                                    sampleFlags.add(1);
                                                } catch (Exception ex) {
                                                    // the frame is skipped
                                                }
                                            }

                                            // Lasts overExposureTime seconds from
                                            // secondaryStartTime. After that secondaryPending is
                                            // cleared, so the finishing branch below can be
                                            // reached.
                                            double tmpTimeSec = LivenessConfig.getInstance().overExposureTime * 1000.0;
                                            long tmpColor = System.currentTimeMillis() - secondaryStartTime;
                                            if (tmpColor > tmpTimeSec) {
                                                secondaryDone = true;
                                                secondaryCaptured = false;
                                                secondaryPending = false;
                                            }
                                        }
                                        // can now push frames?
                                        else if ((captureDuration > 0 && (darkFrameNeeded && stable)) ||
                                                captureDuration > 0 && !darkFrameNeeded) {
                                            // Finishing needs buffering complete and the
                                            // dark-frame requirement met (checked above), then
                                            // each enabled exposure phase completed.
                                            if ((secondaryPending && secondaryDone) || !secondaryPending) {
                                                if((primaryActive && primaryExpired) || !primaryActive) {
                                                    finished.set(true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a capture trigger, buffers are emptied on every frame;
                        // clearBuffers does nothing once the session has finished.
                        clearBuffers();
                    }
                    // A status is built and reported on every frame outside active mode, as long
                    // as a listener is set.
                    if (this.listener != null) {
                        status.ready = feedbackReady.get();
                        status.finished = finished.get();
                        status.mode = this.autocaptureType;
                        status.feedbackSent = feedbackSent;
                        status.capturedFrame = capturedFrame;
                        status.captureAttempts = captureAttempts;
                        status.timestamp = testNow;
                        status.feedback = lastFeedbackFlag;
                        // Holds feedbackGate while copying lastFeedback so previewCallback cannot
                        // replace the array in the middle of the copy.
                        feedbackGate.block();
                        feedbackGate.close();

                        if (lastFeedback != null && lastFeedback.length != 0) {
                            status.feedbacks = new AutocaptureFeedback[lastFeedback.length];
                            System.arraycopy(lastFeedback, 0, status.feedbacks, 0, lastFeedback.length);
                        }
                        feedbackGate.open();
                        // Cleared after reporting, so the next status shows feedbackSent only if
                        // clearBuffers ran again.
                        feedbackSent = false;
                        // On the finishing frame the end times are stored and frameGate is closed,
                        // so the delivery further down waits until another thread opens it.
                        if (finished.get()) {
                            this.stats.lastFrameTime = System.currentTimeMillis();
                            this.stats.brightEndTime = System.currentTimeMillis();
                            stats.endTime = System.currentTimeMillis();
                            frameGate.close();
                        }
                        this.listener.onFrameUpdated(status);
                    }
                    // Cancels the CaptureStateReset post once the session has finished.
                    if (finished.get() && delayHandler != null) {
                        delayHandler.removeCallbacksAndMessages(null);
                    }
                    if(finished.get()) {
                        // The last buffered frame, copied, becomes faceImage and replaces any
                        // image set by captureCallback.
                        if(frames.size() >= 1) {
                            faceImage = new byte[frames.get(frames.size()-1).data.length];
                            byte[] tmp = frames.get(frames.size()-1).data;
                            System.arraycopy(tmp, 0, faceImage, 0, frames.get(frames.size()-1).data.length);
                        }
                        if(sessionController != null) {
                            sessionController.recording = false;
                            sessionController.shutdown();
                        }

                        // lastFeedback is cleared so the next session's statuses do not carry this
                        // session's feedback.
                        lastFeedback = null;
                        if(finished.get()) {
                            // Seconds per buffered frame: for example, captureDuration 3000 ms
                            // over 15 buffered frames gives 0.2 s; with nothing buffered it stays
                            // 0.
                            double durPer = 0;
                            if(bufferedCount > 0) {
                                durPer = captureDuration/1000.0/bufferedCount;
                            }
                            if(listener != null) {
                                // Upper limit on delivered frames, raised by 2 below when a dark
                                // and a bright frame are added.
                                int maxTx = CaptureConfig.getInstance().maxTransmittedFrames;
                                // Dark and bright selection runs only with at least two raw
                                // candidates and both event counters above zero.
                                if(rawFrames.size() >= 2 && motionEvents > 0 && luminanceEvents > 0) {
                                    // yBuffer holds, per raw frame, the average gray value of a
                                    // 300×300 square at the frame centre.
                                    int[] yBuffer = new int[rawFrames.size()];
                                    for(int i =0; i < rawFrames.size(); i++) {
                                        byte[] nv21 = rawFrames.get(i);

                                        // 17 is the NV21 format code of
                                        // android.graphics.ImageFormat.
                                        YuvImage yuvImage = new YuvImage(nv21, 17, frameWidth, frameHeight, null);
                                        // Square of 300 pixels around the centre; for 640×480 it
                                        // is (170, 90) to (470, 390).
                                        Rect myRect = new Rect(frameWidth / 2 - 150, frameHeight / 2 - 150, frameWidth / 2 + 150, frameHeight / 2 + 150);

                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        yuvImage.compressToJpeg(myRect, 90, baos);

                                        // The crop goes through JPEG compression and decoding so
                                        // its pixels can be read as ARGB colours.
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);

                                        int scanH = bitmap.getHeight();
                                        int scanW = bitmap.getWidth();
                                        int[] argb = new int[scanH * scanW];
                                        float[] gvals = new float[scanH * scanW];
                                        bitmap.getPixels(argb, 0, scanW, 0, 0, scanW, scanH);
                                        // convert each pixel to its gray value
                                        for (int w = 0; w < scanW * scanH; w++) {
                                            int color = argb[w];
                                            // Gray value with weights 0.299, 0.587 and 0.114; for
                                            // example, pure red 255 gives 76.245.
                                            gvals[w] = (float) (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                                        }

                                        float total = 0;
                                        for (int h = 0; h < gvals.length; h++) {
                                            total += gvals[h];
                                        }
                                        // Average gray of the crop, stored as an int; averages
                                        // between 0 and 255 give integer values in that range.
                                        float avg = total / gvals.length;
                                        yBuffer[i] = (int)avg;
                                        bitmap.recycle();
                                        baos.reset();
                                        String.format("Query Frame Analyzed At: %s [%f]", sampleTimes.get(i), avg);
                                    }
                                    // The darkest frames in the dark window and the brightest
                                    // frames in the bright window are selected; the bright window
                                    // ends at the last sample time.
                                    ArrayList<Integer> darkFrames = selectBrightestFrames(yBuffer, darkWindowStart, darkWindowEnd, true);
                                    ArrayList<Long> tmpTime = sampleTimes;
                                    ArrayList<Integer> brightFrames = selectBrightestFrames(yBuffer, brightWindowStart,
                                            tmpTime.get(tmpTime.size() - 1), false);
                                    int selected_dark = 0;
                                    // When several frames tie, the one closest to the middle of
                                    // its window is used.
                                    if (darkFrames.size() > 1) {
                                        selected_dark = selectNearestIndex(darkFrames, darkWindowStart, darkWindowEnd);
                                    } else {
                                        // With no sample time inside the window the list is empty,
                                        // and get(0) throws IndexOutOfBoundsException.
                                        selected_dark = darkFrames.get(0);
                                    }
                                    int selected_bright = 0;
                                    if (brightFrames.size() > 1) {
                                        selected_bright = selectNearestIndex(brightFrames, brightWindowStart, sampleTimes.get(sampleTimes.size() - 1));
                                    } else {
                                        selected_bright = brightFrames.get(0);
                                    }
                                    // Copies of the chosen frames are appended to frames tagged
                                    // "DARKENED" and "BRIGHTENED", so they are the last entries
                                    // and survive trimming.
                                    darkFrame = new byte[rawFrames.get(selected_dark).length];
                                    System.arraycopy(rawFrames.get(selected_dark), 0, darkFrame, 0, rawFrames.get(selected_dark).length);
                                    brightFrame = new byte[rawFrames.get(selected_bright).length];
                                    System.arraycopy(rawFrames.get(selected_bright), 0, brightFrame, 0, rawFrames.get(selected_bright).length);

                                    frames.add(new FrameData(darkFrame, sampleTimes.get(selected_dark), frameWidth, frameHeight, "DARKENED"));
                                    frames.add(new FrameData(brightFrame, sampleTimes.get(selected_bright), frameWidth, frameHeight, "BRIGHTENED"));
                                    // The raw candidates are dropped and replaced by a new empty
                                    // list before delivery.
                                    for (int x = rawFrames.size() - 1; x >= 0; x--) {
                                        rawFrames.remove(x);
                                    }
                                    rawFrames.clear();
                                    rawFrames = null;
                                    rawFrames = new ArrayList<byte[]>();
                                    maxTx += 2; // increase to account for dark & light added
                                }
                                // -2.0 means neither exposure check is enabled; -1.0 below means
                                // the sampled frames showed no spread in brightness.
                                double liveness = -2.0;
                                if(LivenessConfig.getInstance().overExposureEnabled || LivenessConfig.getInstance().underExposureEnabled) {
                                    // Frames are split into cells of 80 pixels; for 640×480 that
                                    // is 8×6 = 48 cells, and one 16×16 tile is read from each
                                    // cell.
                                    int xslices = frameWidth / 80;
                                    int yslices = frameHeight / 80;
                                    double minValue = 1000.0;
                                    double maxValue = -1.0;

                                    // These are the same list objects as sampleFrames and
                                    // frameStats, so adding or removing here changes the fields
                                    // directly.
                                    ArrayList<byte[]> localFrames = sampleFrames;
                                    ArrayList<FrameStats> localStats = frameStats;
                                    // argb holds one tile; colors collects every tile of a frame
                                    // in row order, 256 entries per tile.
                                    int[] argb = new int[16 * 16];
                                    float[] gvals = new float[16 * 16 * xslices * yslices];
                                    int[] colors = new int[16 * 16 * xslices * yslices];

                                    for(int idx = 0; idx < localFrames.size(); idx++) {
                                        byte[] frameBuffer = localFrames.get(idx);
                                        YuvImage yuvImage = new YuvImage(frameBuffer, 17, frameWidth, frameHeight, null);
                                        yuvImage.getStrides();
                                        Rect myRect = new Rect(0, 0, frameWidth, frameHeight);

                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        yuvImage.compressToJpeg(myRect, 90, baos);

                                        Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(),0,baos.toByteArray().length);
                                        // Gap between tiles: (640 − 128) / 8 = 64, so tile x
                                        // positions are 0, 80, 160 and so on, and the same steps
                                        // apply vertically for 480.
                                        int xLen = ((int)frameWidth - (16 * xslices)) / xslices;
                                        int yLen = ((int)frameHeight - (16 * yslices)) / yslices;
                                        // collect a 16x16 tile from each grid cell
                                        int dx = 0;
                                        for(int ypos = 0; ypos < yslices; ypos++) {
                                            for(int xpos = 0; xpos < xslices; xpos++) {
                                                // Tile origins are xpos·(16 + xLen) and ypos·(16 +
                                                // yLen), which keeps every tile inside the frame.
                                                Bitmap tile = Bitmap.createBitmap(bitmap, (xpos * 16) + (xpos * xLen), (ypos * 16) + (ypos * yLen), 16, 16);
                                                tile.getPixels(argb, 0, 16, 0, 0, 16, 16);
                                                tile.recycle();
                                                System.arraycopy(argb, 0, colors, dx * (16 * 16), 16 * 16);
                                                dx++;
                                            }
                                        }
                                        // Time and phase flag for this sample are read at the same
                                        // index as the frame.
                                        long timestamp = frameTimes.get(idx);
                                        int flag = sampleFlags.get(idx);

                                        // Mean and population standard deviation of gray over
                                        // every tile pixel, for example 48 × 256 = 12288 pixels
                                        // for 640×480.
                                        double[] gpixels = new double[16 * 16 * xslices * yslices];
                                        double mean = 0;
                                        for(int x = 0; x < colors.length; x++) {
                                            gvals[x] = (float) (Color.red(colors[x]) * 299 + Color.green(colors[x]) * 587 + Color.blue(colors[x]) * 114) / 1000;
                                            gpixels[x] = gvals[x];
                                            mean += gpixels[x] / colors.length;
                                        }
                                        double std = 0;
                                        for(int x = 0; x < colors.length; x++) {
                                            std += Math.pow(gpixels[x] - mean, 2);
                                        }
                                        std = Math.sqrt(std / colors.length);
                                        // One FrameStats entry per exposure sample, in sample
                                        // order, holding its mean, spread, time and phase flag.
                                        localStats.add(new FrameStats(mean, std, timestamp, flag));
                                        bitmap.recycle();
                                        baos.reset();
                                        System.gc();
                                    }
                                    for(int x = 0; x < localFrames.size(); x++) {
                                        localFrames.remove(x);
                                    }
                                    localFrames.clear();
                                    // The spread between the darkest and brightest sample means
                                    // drives the score.
                                    for(FrameStats stats : frameStats) {
                                        minValue = Math.min(minValue, stats.mean);
                                        maxValue = Math.max(maxValue, stats.mean);
                                    }
                                    if(maxValue > minValue) {
                                        // Score: with a spread of 45, (45/90 + 0.5)³ − 0.5 = 0.5,
                                        // so absScore is 50 and liveness is 50. A spread below
                                        // about 26.4 gives liveness 100, and a spread of 90 or
                                        // more gives 0.
                                        double noise = Math.pow((maxValue - minValue) / 90.0 + 0.5, 3.0) - 0.5;
                                        double absScore = Math.max(0.0, noise) * 100;
                                        liveness = 100.0 - Math.min(absScore, 100.0);
                                    } else {
                                        liveness = -1.0;
                                    }
                                }

                                // The oldest frames are dropped from the front until maxTx remain;
                                // for example, 17 frames with maxTx 12 lose the first 5.
                                if(frames.size() > maxTx) {
                                    frames.size();
                                    while(frames.size() > maxTx) {
                                        FrameData fc = frames.remove(0);
                                        fc.data = null;
                                    }
                                    frames.size();
                                }

                                // Delivery needs at least one counted result. It waits on
                                // frameGate and then calls onVideoRecorded when includeFaceImage
                                // is set, or onCaptureEnd otherwise.
                                if(frameCount > 0 && listener != null) {

                                    if(LivenessConfig.getInstance().includeFaceImage) {
                                        // The batch holds the live frames, metadataMap and
                                        // frameStats lists. resetCapture later empties them
                                        // through the batch, so the listener must finish with them
                                        // before a reset.
                                        currentBatch = new FrameBatch(frames, metadataMap, frameStats);
                                        currentBatch.flag = storageMissing;
                                        currentBatch.score = liveness;
                                        frameGate.block();
                                        listener.onVideoRecorded(currentBatch, durPer, faceImage);
                                    } else {
                                        currentBatch = new FrameBatch(frames, metadataMap, frameStats);
                                        currentBatch.flag = storageMissing;
                                        currentBatch.score = liveness;
                                        frameGate.block();
                                        listener.onCaptureEnd(currentBatch, durPer);
                                    }
                                }
                                // Rates are computed from the session statistics, and the counters
                                // that decide delivery are set back to zero.
                                this.stats.computeRates();
                                this.stats.logDeviceInfo();
                                motionEvents = 0;
                                luminanceEvents = 0;
                                frameCount = 0;
                            }
                        }
                        // finished is cleared at the end of this frame; running is left as it is.
                        finished.set(false);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the external camera resolution list once; later calls return at once while
     * externalConfig exists. Each size is added as width and height, and a VideoException is
     * logged and leaves whatever was created so far.
     */
    @Override
    public void applySupportedSizes(List<Size> sizeList, boolean portrait) {
        if(externalConfig != null) {
            return;
        }
        try {
            externalConfig = videoJni.createExternalCameraConfig();
            for(Size candidate : sizeList) {
                if(portrait) {
                    externalConfig.addResolution(candidate.getWidth(), candidate.getHeight());
                } else {
                    externalConfig.addResolution(candidate.getWidth(), candidate.getHeight());
                }
            }
        } catch(VideoException e) {
            Log.e(TAG, "ExternalCameraConfig failure: " + e.getMessage());
        }
    }

    /**
     * Starts a session and returns whether it started. It needs a listener and ready set to true.
     * Without prefaceEnabled it only sets flags and timings. With it, the method creates or reuses
     * the native camera, loads the autocapture profile, selects rotation and size, resets capture
     * state, starts the preview, sets the exposure phase flags and schedules CaptureStateReset.
     * Failures are logged and give false.
     */
    @Override
    public boolean configureOutput(int width, int height, int imageFormat, String filename, Context context) {
        if(listener == null) {
            return false;
        }

        // A second call during a running external-camera session returns true and changes nothing;
        // a running plain session is configured again.
        if(running.get()) {
            if(CaptureConfig.getInstance().prefaceEnabled) {
                return true;
            }
        }

        // check readiness (set from preview)
        if(!ready) {
            // Nothing below runs until ready has been set, so state from the previous session
            // stays as it is.
            return false;
        }
        if(sessionController != null) {
            sessionController.recording = true;
        }
        // storageMissing and the sampling clock start fresh for each session.
        storageMissing = false;
        lastSampleTime = 0;
        usesExternalCamera = CaptureConfig.getInstance().prefaceEnabled;
        // set flags
        if(!usesExternalCamera) {
            // Plain path: the session starts at once with timing values only; the native camera is
            // not created or configured.
            running.set(true);
            finished.set(false);
            timeoutSec = CaptureConfig.getInstance().collectionDuration;
            captureIntervalSec = CaptureConfig.getInstance().imageInterval;
            activeMode = false;
            if(CaptureConfig.getInstance().profileType.toLowerCase().contains("active")) {
                activeMode = true;
            }
            lastSampleTime = 0;
            return true;
        }
        else {
            // Kept so processFrame can check the files directory on each frame.
            appContext = context;
            // The camera is created once from externalConfig and reused across sessions until a
            // preview failure destroys it.
            if(camera == null) {
                try {
                    camera = videoJni.createExternalCameraFromConfig(externalConfig);
                } catch(VideoException e) {
                    Log.e(TAG, "Failed to create external camera: " + e.getMessage());
                    return false;
                }
            }

            try {
                activeMode = false;
                if(CaptureConfig.getInstance().profileType.toLowerCase().contains("active")) {
                    activeMode = true;
                }
                usesExternalCamera = CaptureConfig.getInstance().prefaceEnabled;
                timeoutSec = CaptureConfig.getInstance().collectionDuration;
                captureIntervalSec = CaptureConfig.getInstance().imageInterval;
                // Minimum compliant frames and the frame limit come from the capture
                // configuration, and both counts are passed to the native autocapture.
                minFrameCount = CaptureConfig.getInstance().compliantFramesBeforeCollection;
                maxFrameCount = CaptureConfig.getInstance().maxTransmittedFrames;
                camera.setAutocaptureMinimumFrameCount(minFrameCount);
                camera.setAutocaptureLenientFrameCount(lenientFrameCount);

                // The profile source is, in order: clientProfile text; otherwise the filename
                // string itself as bytes when it does not end in "xml"; otherwise the named asset
                // file. For example, "profile.xml" with an empty clientProfile is read from the
                // assets.
                byte[] pfl = null;
                String tmp = CaptureConfig.getInstance().clientProfile;
                if(tmp != null && tmp.length() > 0) {
                    pfl = tmp.getBytes(StandardCharsets.UTF_8);
                }
                if(pfl == null && filename.endsWith("xml") == false) {
                    pfl = filename.getBytes(StandardCharsets.UTF_8);
                }
                if(pfl == null) {
                    try {
                        InputStream is = context.getApplicationContext().getAssets().open(filename);
                        int size = is.available();
                        pfl = new byte[size];
                        is.read(pfl);
                        is.close();
                    }
                    catch(IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // No profile bytes from any source ends configuration with false.
                if(pfl == null) {
                    Log.e(TAG, "Bad Profile, unable to read data for: " + filename);
                    return false;
                }

                // imageFormat is matched against the camera's ROTATION_ANGLE values. With values
                // {0, 90, 180, 270} and imageFormat 270, index 3 is chosen; with no match, index 0
                // is used.
                int[] rotValues = camera.getPropertyValues(CameraProperty.ROTATION_ANGLE);
                boolean match_rot = false;
                for(int x = 0; x < rotValues.length; x++) {
                    if(imageFormat == rotValues[x]) {
                        match_rot = true;
                        camera.setPropertyIndex(CameraProperty.ROTATION_ANGLE, x);
                        break;
                    }
                }
                if(match_rot == false) {
                    camera.setPropertyIndex(CameraProperty.ROTATION_ANGLE, 0);
                }

                match_rot = false;
                // CAPTURE_WIDTH and CAPTURE_HEIGHT values are paired by index. The first pair
                // equal to width and height is selected, and then the first preview width equal to
                // width; with no pair matching, capture index 0 is used.
                int[] dimX = camera.getPropertyValues(CameraProperty.CAPTURE_WIDTH);
                int[] dimY = camera.getPropertyValues(CameraProperty.CAPTURE_HEIGHT);
                for(int x = 0; x < dimX.length; x++) {
                    if(width == dimX[x] && height == dimY[x]) {
                        match_rot = true;
                        camera.setPropertyIndex(CameraProperty.CAPTURE_WIDTH, x);
                        int[] dimPrevX = camera.getPropertyValues(CameraProperty.PREVIEW_WIDTH);
                        for(int y = 0; y < dimPrevX.length; y++) {
                            if(width == dimPrevX[y]) {
                                camera.setPropertyIndex(CameraProperty.PREVIEW_WIDTH, y);
                                break;
                            }
                        }

                        break;
                    }
                }

                if(match_rot == false) {
                    camera.setPropertyIndex(CameraProperty.CAPTURE_WIDTH, 0);
                }

                PrefaceJNI tmpRecog = null;
                try {
                    tmpRecog = new PrefaceJNI();
                    // The profile is parsed to check it and, when eyeSeparation is not -1.0, its
                    // minimum eye separation is replaced before the rewritten profile is loaded;
                    // with -1.0 the original bytes are loaded unchanged.
                    Markers.ImageMarker tmpMarkers = tmpRecog.readProfile(pfl, 0);
                    double eyeSeparation = LivenessConfig.getInstance().eyeSeparation;
                    // -1.0 keeps the profile's own eye separation setting.
                    if(eyeSeparation != -1.0) {
                        PrefaceJNI.Profile cfg = (PrefaceJNI.Profile) tmpMarkers;
                        cfg.setValue(ProfileField.EYE_SEPARATION, ValueMode.MIN, eyeSeparation);
                        byte[] custProf = cfg.write();
                        camera.readAutocaptureProfile(custProf);
                    }
                    else {
                        camera.readAutocaptureProfile(pfl);
                    }
                    tmpRecog.destroy();
                }
                catch(ImagingException ex) {
                    FaceLiveness.InitializationError initError = FaceLiveness.InitializationError.LICENSE_EXPIRATION_ERROR;
                    if(tmpRecog == null) {
                        return false;
                    }
                    tmpRecog.destroy();
                    return false;
                }
                catch(Exception ex) {
                    FaceLiveness.InitializationError initError = FaceLiveness.InitializationError.INTERNAL_INIT_ERROR;
                    if(tmpRecog == null) {
                        return false;
                    }
                    tmpRecog.destroy();
                    return false;
                }

                // Observer mode with the configured evaluation and compliance times before
                // collection.
                camera.setAutocaptureMode(AutocaptureMode.OBSERVER);
                camera.setAutocaptureMinimumEvaluationTime(CaptureConfig.getInstance().evaluationTimeBeforeCollection);
                camera.setAutocaptureMinimumComplianceTime(CaptureConfig.getInstance().complianceTimeBeforeCollection);
            } catch(VideoException e) {
                Log.e(TAG, "Failed to set property on external camera: " + e.getMessage());
                return false;
            }
            // Clears all buffers and counters and picks the face event type; it throws if
            // pendingItems is not empty.
            resetCapture();
            try {
                // Opened before the preview starts so the first previewCallback and processFrame
                // calls do not wait on feedbackGate.
                feedbackGate.open();
                DeviceStatus status = camera.getStatus();
                status.toString();
                camera.startPreview();
                // A preview that does not reach PREVIEWING destroys the camera and clears the
                // field, so the next call creates a new one.
                if(camera.getStatus() != DeviceStatus.PREVIEWING) {
                    Log.e(TAG, "Failed to start preview, status: " + camera.getStatus().toString());
                    camera.destroy();
                    camera = null;
                    return false;
                }
                DeviceStatus status2 = camera.getStatus();
                status2.toString();
            } catch(VideoException e) {
                Log.e(TAG, "Failed to start preview: " + e.getMessage());
                try {
                    camera.destroy();
                }
                catch(VideoException ex) {
                    Log.e(TAG, "Failed to destory camera: " + e.getMessage());
                }
                camera = null;
                return false;
            }
            // Buffers are emptied before running is set so that no frames from an earlier session
            // remain.
            clearBuffers();
            running.set(true);
            finished.set(false);

            // Each exposure phase runs only when it is enabled in the liveness configuration; the
            // flags start in their not-yet-run state.
            secondaryPending = LivenessConfig.getInstance().overExposureEnabled;
            secondaryDone = false;
            secondaryCaptured = false;

            primaryActive = LivenessConfig.getInstance().underExposureEnabled;
            primaryExpired = false;
            primaryStarted = false;
            // captureTimeoutSeconds is used as a delay in seconds: 1.5 posts CaptureStateReset on the
            // main thread after 1500 ms.
            startDelaySec = LivenessConfig.getInstance().captureTimeoutSeconds;
            // A positive delay posts CaptureStateReset on the main thread; for example, 1.5 s
            // posts it after 1500 ms.
            if(startDelaySec > 0.0) {
                delayHandler = new Handler(Looper.getMainLooper());
                delayHandler.postDelayed(new CaptureStateReset(this), (long) (startDelaySec * 1000.0));
            }
        }
        System.gc();
        return true;
    }

    /**
     * Prepares a new capture: it clears all counters, flags and buffers, empties the previous
     * batch, opens frameGate and chooses autocaptureType and darkFrameNeeded from the
     * configuration. It returns true or throws.
     */
    public boolean resetCapture() {
        // A non-empty pendingItems list makes the method throw NullPointerException before any
        // state is reset.
        if(!pendingItems.isEmpty()) {
            // pending items have no release operation
            throw new NullPointerException();
        }
        pendingItems.clear();
        captureDuration = 0;
        frameCount = 0;
        capturedFrame = false;
        captureTriggered.set(false);
        feedbackReady.set(false);
        // Releases a delivery that is still waiting on frameGate.
        frameGate.open();
        stats.reset();
        stats.startTime = System.currentTimeMillis();
        bufferedCount = 0;
        frameCount = 0;
        lastFrameTime = 0;
        frameFeedCount = 0;
        stable = false;
        darkFrameNeeded = false;
        delayElapsed = false;
        drainRequested.set(false);
        captureAttempts = 0;
        motionEvents = 0;
        luminanceEvents = 0;
        // Emptying the previous batch also empties frames, because the batch holds that same list.
        if(currentBatch != null) {
            currentBatch.metadataMap.clear();
            for(int x = currentBatch.frames.size() - 1; x >= 0; x--) {
                FrameData fids = currentBatch.frames.remove(x);
                fids.data = null;
                fids.source = null;
            }
            currentBatch.frames.clear();
            currentBatch = null;
        }
        for(int x = frames.size() - 1; x >= 0; x--) {
            FrameData fd = frames.remove(x);
            fd.data = null;
        }
        for(int x = rawFrames.size() - 1; x >= 0; x--) {
            rawFrames.remove(x);
        }
        rawFrames.clear();
        for(int x = sampleFrames.size() - 1; x >= 0; x--) {
            sampleFrames.remove(x);
        }
        sampleFrames.clear();
        frameTimes.clear();
        sampleFlags.clear();
        for(int x = 0; x < frameStats.size(); x++) {
            frameStats.remove(x);
        }
        frameStats.clear();
        sampleFlags.clear();
        frameTimes.clear();
        for(int x = sampleTimes.size() - 1; x >= 0; x--) {
            sampleTimes.remove(x);
        }
        sampleTimes.clear();
        frames.clear();
        faceImage = null;
        brightFrame = null;
        darkFrame = null;
        System.gc();
        // Defaults to "NONE", which leaves hasAutocapture false unless a face event is chosen
        // below.
        autocaptureType = "NONE";
        /* randomized test configuration */
        ArrayList<String> fTypes = CaptureConfig.getInstance().clientFaceEvents;
        // With no face events but with algorithm thresholds, darkFrameNeeded becomes true when any
        // threshold name contains "B2" or "B3".
        if(fTypes.size() == 0 && CaptureConfig.getInstance().clientAlgorithmThresholds.size() > 0) {
            /* no face events configured: derive the dark frame need from the algorithm list */
            for(String type : CaptureConfig.getInstance().clientAlgorithmThresholds) {
                if(type.contains("B2") || type.contains("B3")) {
                    darkFrameNeeded = true;
                }
            }
        }
        else if(fTypes.size() > 0) {
            // One face event is chosen from the current time in milliseconds modulo the list size;
            // for example, 1000 ms with three events gives index 1, and a single event is always
            // index 0.
            long now = System.currentTimeMillis();
            long posdx = 1;
            if(fTypes.size() == 1) {
                posdx = 0;
            }
            else {
                posdx = now % fTypes.size();
            }
            autocaptureType = fTypes.get((int) posdx);
        }

        // hasAutocapture lets processFrame buffer without waiting for the start delay.
        hasAutocapture = false;
        if(!autocaptureType.equals("NONE")) {
            hasAutocapture = true;
        }

        return true;
    }

    /**
     * Every FrameData is built as CAMERA_DIRECT; resetCapture sets the source to null when it
     * empties a batch.
     */
    public enum FrameSource {
        PREFACE_RAW, CAMERA_DIRECT
    }

    /**
     * One buffered frame with its capture time and size. The tag is empty for normal frames and
     * "DARKENED" or "BRIGHTENED" for the selected pair.
     */
    public static class FrameData {
        public byte[] data;
        public Long timestamp;
        public int width;
        public int height;
        public FrameSource source = FrameSource.CAMERA_DIRECT;
        public String tag;
        
        public FrameData(byte[] frame, Long ts, int w, int h, String t) {
            data = frame;
            timestamp = ts;
            width = w;
            height = h;
            source = FrameSource.CAMERA_DIRECT;
            tag = t;
        }
    }

    /**
     * Gray mean and standard deviation of one exposure sample, with its time and phase flag: -1
     * for under-exposure and 1 for over-exposure.
     */
    public static class FrameStats {
        public double mean;
        public double stdDev;
        public long time;
        public int flag;

        /**
         * The no-argument form starts with flag 1 and zeroes for everything else.
         */
        public FrameStats() {
            mean = 0;
            stdDev = 0;
            time = 0;
            flag = 1;
        }

        public FrameStats(double m, double s, long t, int f) {
            mean = m;
            stdDev = s;
            time = t;
            flag = f;
        }
    }

    /**
     * Handles each native analyzer result. It discards results while draining or outside a running
     * session. Otherwise it stores the feedback array under feedbackGate, frees the result, and
     * works out feedbackReady and captureTriggered from the feedback, the feedbackEnabled flag and
     * the texture check setting.
     */
    @Override
    public void previewCallback(IVideo.ICamera camera, IVideo.IResults results, ErrorCode errorCode) {
        stats.darkCount++;
        // drain results while a drain is requested
        if(drainRequested.get() && !feedbackReady.get()) {
            // During a drain, each result is freed and onReset is called, and feedbackReady keeps
            // its last value.
            this.releaseResults(results);
            this.listener.onReset();
            return;
        }
        // Results arriving outside a running session are freed without any other effect.
        if(!running.get() || finished.get()) {
            this.releaseResults(results);
            return;
        }
        AutocaptureFeedback[] feedbacks = null;
        long now = System.currentTimeMillis();
        // The interval since the previous result is measured only after the first result of the
        // session.
        if(lastFrameTime > 0) {
            String.format("Frame Arrival Interval: %d", now - lastFrameTime);
        }
        lastFrameTime = now;
        frameCount++;
        // frameCount goes up for every accepted result, even when reading the feedback fails.
        try {
            feedbacks = results.getAutocaptureFeedback();
            // lastFeedback is replaced only while feedbackGate is held, matching the copy in
            // processFrame.
            feedbackGate.block();
            feedbackGate.close();
            lastFeedback = feedbacks;
            feedbackGate.open();
        } catch(VideoException e) {
            Log.e(TAG, "Could not retrieve feedback: " + e.getMessage());
        }
        // The feedback array has already been read, so the native result is freed before that
        // array is examined.
        this.releaseResults(results);
        // set operation result flags
        boolean previewFeed = false;
        // ret becomes feedbackReady; previewFeed records that the analyzer asked for a capture on
        // this result.
        boolean ret = false;
        // If a drain was requested in the meantime, feedbackReady is left unchanged.
        if(!drainRequested.get()) {
            if(feedbacks != null) {
                for(AutocaptureFeedback debugFeedback : feedbacks) {
                    String.format("Feedback Item: %s", debugFeedback);
                }
                for(AutocaptureFeedback feedback : feedbacks) {
                    // do not set unless aggregated requirements fulfilled
                    if(feedbackEnabled) {
                        if(feedback == AutocaptureFeedback.COMPLIANT_IMAGE) {
                            ret = true;
                        }
                        if(feedback == AutocaptureFeedback.CAPTURE_IMAGE) {
                            ret = true;
                            previewFeed = true;
                            captureTriggered.set(true);
                        }
                    }
                    // Distance feedback is recorded whether or not feedbackEnabled is set.
                    if(feedback == AutocaptureFeedback.FACE_TOO_CLOSE || feedback == AutocaptureFeedback.FACE_TOO_FAR) {
                        lastFeedbackFlag = feedback;
                    }
                }
                // With the texture check off, or with no feedback, feedbackReady is false. With it
                // on, a result without CAPTURE_IMAGE clears the trigger and buffers unless a
                // candidate was already captured, and readiness comes from COMPLIANT_IMAGE or
                // CAPTURE_IMAGE.
                if(LivenessConfig.getInstance().textureCheckEnabled) {
                    // For example, feedback [COMPLIANT_IMAGE] with no candidate yet gives
                    // feedbackReady true but clears captureTriggered, so buffering does not start.
                    if(!previewFeed && !capturedFrame) {
                        captureTriggered.set(false);
                        clearBuffers();
                    }
                    if (!ret && !previewFeed) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                }
                else {
                    ret = false;
                }
            } else {
                ret = false;
            }
            // Written only when no drain is requested, as the last step of handling the result.
            feedbackReady.set(ret);
        }
    }

    /**
     * Image passed with onVideoRecorded. captureCallback sets it, and processFrame replaces it at
     * finish with a copy of the last buffered frame.
     */
    public byte[] faceImage;

    /**
     * Handles a native capture result. It takes the first detected face as a BMP image, or the
     * whole image as JPEG when no face was found, then sets finished. Errors are logged, leave
     * faceImage null and still end with finished set.
     */
    @Override
    public void captureCallback(IVideo.ICamera camera, IVideo.IResults results, ErrorCode errorCode) {
        faceImage = null;
        try {
            // Fails with ImagingException when the native result reports an error code above zero.
            Markers pref = results.getPreface();
            PrefaceJNI tmpInstance = (PrefaceJNI) pref;
            int tmpCount = PrefaceJNI.getFaceCountNative(tmpInstance.handle);
            PrefaceError error = tmpInstance.getLastError();
            // Codes above zero are treated as failures and raised so the catch below logs them.
            if(error.getCode() > 0) {
                // throw this error
                throw new ImagingException(error);
            }
            // With at least one face only face 0 is used, and it is freed after its image is read.
            if(tmpCount > 0) {
                Markers.ImageTag tmp = ((PrefaceJNI) pref).getFace(0);
                PrefaceJNI.Face face = (PrefaceJNI.Face) tmp;
                faceImage = face.getImage(EncodingFormat.BMP, false);
                face.destroy();
            }
            else {
                // just return the whole image
                faceImage = ((PrefaceJNI) pref).getImageFormatted(EncodingFormat.JPEG, false);
            }
            // The native result is freed only when every step above succeeded.
            results.destroy();
        }
        catch(VideoException e) {
            Log.e(TAG, "Capture complete, no preface object: " + e.getMessage());
        }
        catch(ImagingException e) {
            Log.e(TAG, "Capture complete, failed to retrieve face image: " + e.getMessage());
        }
        // finished is set whether or not the image was obtained.
        finished.set(true);
    }

    /**
     * Device status changes are received but have no effect.
     */
    @Override
    public void deviceStatusCallback(IVideo.ICamera camera, DeviceStatus status) {
    }

    /**
     * Passes a copy of each frame to the native analyzer when analysis is still needed. It returns
     * true when the frame is skipped or accepted, and false only when there is no camera, the
     * session is not running, or the analyzer throws.
     */
    @Override
    public boolean decodeFrame(byte[] frame, int frameWidth, int frameHeight, Context context) {
        // No analysis during an exposure phase, in active mode, outside a running session, or once
        // a dark candidate has been captured.
        if(secondaryCaptured || primaryStarted) {
            return true;
        }
        if(activeMode) {
            return true;
        }
        else if(!running.get() || finished.get() || capturedFrame) {
            return true;
        } else {
            String.format("Running: %s", running);
            if(camera == null) {
                return false;
            }
            else if (!running.get()) {
                return false;
            }
            // The luminance counter goes up before the attempt, so it also counts frames the
            // analyzer rejects.
            try {
                stats.luminanceCount++;
                // The analyzer gets its own copy of the frame, so later changes to the caller's
                // array do not reach it.
                byte[] tmpFrame = new byte[frame.length];
                System.arraycopy(frame, 0, tmpFrame, 0, frame.length);
                camera.analyzeFrameRaw(tmpFrame, frameFormat, frameWidth, frameHeight);
            } catch(VideoException e) {
                Log.e(TAG, "Could not feed frame: " + e.getMessage());
                return false;
            }
            // Only frames the analyzer accepted are counted here.
            frameFeedCount++;
            return true;
        }
    }

    /**
     * Loads the client profile and reads from it the eye axis ratio, the width-to-head ratio and
     * the region of interest for a 480×640 image into headRect, then reports an error code to
     * initListener. It returns whether this succeeded.
     */
    public boolean initializeProfile() {
        FaceLiveness.InitializationError error = FaceLiveness.InitializationError.NO_ERROR;
        String tmp = CaptureConfig.getInstance().clientProfile;
        // An empty clientProfile keeps any profileData loaded earlier.
        if(tmp != null && tmp.length() > 0) {
            profileData = tmp.getBytes(StandardCharsets.UTF_8);
        }

        // With no profile bytes at all, COULD_NOT_LOAD_PROFILE is reported and false is returned.
        if(profileData == null) {
            initialized = false;
            error = FaceLiveness.InitializationError.COULD_NOT_LOAD_PROFILE;
            if(this.initListener != null) {
                ((InitializationReceiver) this.initListener).onInitializationResult(error);
            }
            return initialized;
        }
        // Set to true before parsing and set back to false by each failure branch below.
        initialized = true;
        try {
            PrefaceJNI tmpRecog;
            try {
                tmpRecog = new PrefaceJNI();
            }
            catch(ImagingException ex) {
                initialized = false;
                error = FaceLiveness.InitializationError.LICENSE_EXPIRATION_ERROR;
                if(this.initListener != null) {
                    ((InitializationReceiver) this.initListener).onInitializationResult(error);
                }
                return initialized;
            }
            catch(Exception ex) {
                initialized = false;
                error = FaceLiveness.InitializationError.INTERNAL_INIT_ERROR;
                if(this.initListener != null) {
                    ((InitializationReceiver) this.initListener).onInitializationResult(error);
                }
                return initialized;
            }
            // The profile object is parsed and then read as a Profile for the values below.
            Markers.ImageMarker tmpMarkers = tmpRecog.readProfile(profileData, 0);
            PrefaceJNI.Profile cfg = (PrefaceJNI.Profile) tmpMarkers;
            eyeAxisRatio = cfg.getValue(ProfileField.EYE_AXIS_LOCATION_RATIO, ValueMode.PREFERRED);
            widthToHeadRatio = cfg.getValue(ProfileField.IMAGE_WIDTH_TO_HEAD_WIDTH_RATIO, ValueMode.PREFERRED);

            // The bounds' right and bottom are added to left and top as a width and a height; for
            // example, left 100 and right 280 give headRect.right 380.
            Bounds bs = cfg.getRoi(480, 640);
            headRect.left = bs.left;
            headRect.right = bs.left + bs.right;
            headRect.top = bs.top;
            headRect.bottom = bs.top + bs.bottom;
            cfg.destroy();
            tmpRecog.destroy();
        } catch(ImagingException e) {
            Log.e(TAG, "Profile exception R-PrefaceJNI library failure: " + e.getMessage());
            initialized = false;
            error = FaceLiveness.InitializationError.INTERNAL_INIT_ERROR;
        } catch(Exception e) {
            Log.e(TAG, "Profile exception R-PrefaceJNI library failure: " + e.getMessage());
            initialized = false;
            error = FaceLiveness.InitializationError.INTERNAL_INIT_ERROR;
        } finally {
            // The result code, NO_ERROR when nothing failed, is reported to initListener.
            if(this.initListener != null) {
                ((InitializationReceiver) this.initListener).onInitializationResult(error);
            }
        }
        return initialized;
    }

    /**
     * Active-mode sampling: it keeps a copy of one frame every captureIntervalSec. Once timeoutSec
     * has passed since the first sample, it sends a finished status, delivers the batch through
     * onCaptureComplete after frameGate opens, ends the session and returns false; otherwise it
     * returns true.
     */
    public final boolean sampleFrame(byte[] frameData, Context context, int frameWidth, int frameHeight) {
        Long testNow = System.currentTimeMillis();
        lastFrameTimeMs = testNow;
        // lastSampleTime 0 marks the first frame of the session, which sets the start of the
        // timeout and is always kept.
        if(lastSampleTime == 0L) {
            firstSampleTime = testNow;
        }
        // With an interval of 0.5 s, frames are kept at least 500 ms apart; frames in between are
        // dropped.
        if(testNow - lastSampleTime >= captureIntervalSec *1000.0) {
            lastSampleTime = testNow;
            int sz = frameData.length;
            byte[] tmpBuf = new byte[sz];
            System.arraycopy(frameData, 0, tmpBuf, 0, sz);

            frameCount++;
            frames.add(new FrameData(tmpBuf, lastFrameTimeMs, frameWidth, frameHeight, ""));
        }
        // With timeoutSec 5, the first frame more than 5000 ms after the first sample ends the
        // session.
        long elapsedTime = lastFrameTimeMs - firstSampleTime;
        double maxTimeMs = timeoutSec * 1000.0;
        if(elapsedTime > maxTimeMs) {
            if(sessionController != null) {
                sessionController.recording = false;
                sessionController.shutdown();
            }
            // The final status reports finished, not ready, and no distance feedback.
            if(listener != null) {
                CaptureStatus status = new CaptureStatus();
                status.ready = false;
                status.finished = true;
                status.mode = this.autocaptureType;
                status.feedbackSent = feedbackSent;
                status.capturedFrame = capturedFrame;
                status.captureAttempts = captureAttempts;
                status.timestamp = lastFrameTimeMs;
                status.feedback = null;
                listener.onFeedbackUpdate(status);
            }
            // Closed and then waited on below, so delivery happens only after isAvailable or
            // resetCapture opens the gate.
            frameGate.close();

            finished.set(true);
            if (finished.get()) {
                if(finished.get() && listener != null) {
                    if(frameCount > 0) {
                        // This batch has no frameStats or score; it carries only the frames,
                        // metadataMap and the storage flag.
                        currentBatch = new FrameBatch(frames, metadataMap);
                        currentBatch.flag = storageMissing;
                        frameGate.block();
                        listener.onCaptureComplete(currentBatch, captureIntervalSec);
                    }
                    stats.computeRates();
                    stats.logDeviceInfo();
                    motionEvents = 0;
                    luminanceEvents = 0;
                    frameCount = 0;
                }
            }
            // The session stops here, so processFrame ignores any later frames.
            running.set(false);
            return false;
        }
        return true;
    }

    /**
     * Buffered frames of the current capture. Delivered batches hold this same list, and
     * resetCapture and clearBuffers empty it.
     */
    public ArrayList<FrameData> frames;
    /**
     * Dark-frame candidates, index-aligned with sampleTimes.
     */
    public ArrayList<byte[]> rawFrames;
    /**
     * One entry per exposure sample, filled at finish; resetCapture empties it.
     */
    public ArrayList<FrameStats> frameStats;
    /**
     * Capture times of the exposure samples, index-aligned with sampleFrames and sampleFlags.
     */
    public ArrayList<Long> frameTimes;
    /**
     * Copies of the selected dark and bright candidates; resetCapture sets both to null.
     */
    public byte[] darkFrame;
    public byte[] brightFrame;
    /**
     * Exposure-phase frames waiting for the liveness statistics; they are emptied once the
     * statistics are computed.
     */
    public ArrayList<byte[]> sampleFrames;
    public ArrayList<Integer> sampleFlags;
    /**
     * Time of the last frame kept by sampleFrame; 0 means none kept yet in this session.
     */
    public long lastSampleTime = 0;
    public long lastFrameTimeMs = 0;
    public long firstSampleTime = 0;
    /**
     * Head region in pixels from the profile, filled by initializeProfile.
     */
    public RectF headRect = new RectF();
    public boolean storageMissing = false;
    /**
     * Times of the dark candidates, read by index together with rawFrames and yBuffer.
     */
    public ArrayList<Long> sampleTimes;

    /**
     * Passed with each batch and cleared by resetCapture when the previous batch is emptied.
     */
    public HashMap<String, ResultEntry> metadataMap = new HashMap<>();

    /**
     * Last delivered batch, kept until resetCapture empties it.
     */
    public FrameBatch currentBatch;

    static {
        // The native libraries are loaded in this order when the class is first used. A load
        // failure is only logged, and loading of the class continues.
        try {
            System.loadLibrary("aw_preface");
            System.loadLibrary("aw_preface_jni");
            System.loadLibrary("aw_video");
            System.loadLibrary("aw_video_jni");
            System.loadLibrary("knomi");
        } catch(Exception e) {
            Log.e(TAG, "PreFace library load failure: " + e.getMessage());
        } catch(UnsatisfiedLinkError ex) {
            Log.e(TAG, "PreFace library load failure: " + ex);
        }
    }

    /**
     * initVideo runs first, creating the video layer and registering this object for its
     * callbacks; the buffer lists are created afterwards.
     */
    public FaceCaptureModel() {

        initVideo();
        profileFile = "TurkishBankingClient.xml";
        frameFormat = ImageFormat.RAW_NV21;
        lock = new Object();
        frames = new ArrayList<FrameData>();
        rawFrames = new ArrayList<byte[]>();
        frameStats = new ArrayList<FrameStats>();
        frameTimes = new ArrayList<Long>();
        sampleFrames = new ArrayList<byte[]>();
        sampleFlags = new ArrayList<Integer>();
        sampleTimes = new ArrayList<Long>();
        autocaptureType = "NONE";
    }

    /**
     * Lazily created single instance; the method is synchronized, so concurrent first calls still
     * create only one.
     */
    public static synchronized FaceCaptureModel getInstance() {
        if (instance == null) {
            // if there is no instance available... create new one
            instance = new FaceCaptureModel();
        }
        return instance;
    }

    /**
     * Receiver for the initialization result reported by initializeProfile.
     */
    public interface InitCallback extends InitializationReceiver {
    }

    /**
     * Has no members; resetCapture throws while any instance is still in pendingItems.
     */
    public class PendingItem {
    }


    /**
     * Closes a stream if present; a failure while closing is printed and not rethrown.
     */
    public static void closeInput(InputStream fileInputStream) {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Output counterpart of closeInput with the same handling of null and of errors while closing.
     */
    public static void closeOutput(OutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies a bundled asset to the given path unless a regular file already exists there. It
     * returns true when the file exists or the copy succeeded, and false when opening, reading or
     * writing throws IOException.
     */
    public static boolean copyAssetToFile(Context context, String dataFileName, String absoluteFileName) {
        boolean res = false;
        File file = new File(absoluteFileName);

        // An existing file is kept as it is, even if its content differs from the asset.
        if (file.exists() && file.isFile()) {
            file.getPath();
            res = true;
        } else {
            InputStream myInputStream = null;
            OutputStream myOutputStream = null;
            try {
                myInputStream = context.getApplicationContext().getAssets().open(dataFileName);
                File outFile = new File(absoluteFileName);
                myOutputStream = new FileOutputStream(outFile);
                int length;
                // Copies in 1 KB chunks until read returns -1 at the end of the asset.
                byte[] buffer = new byte[1024];
                while ((length = myInputStream.read(buffer)) != -1) {
                    myOutputStream.write(buffer, 0, length);
                }
                myInputStream.close();
                myOutputStream.close();
                res = true;
            } catch (IOException e) {
                Log.e(TAG, "No ASSET", e);
            } finally {
                closeOutput(myOutputStream);
                closeInput(myInputStream);
            }
        }

        return res;
    }

    /**
     * Creates the video layer, registers this object as its preview and device status callback,
     * and applies the detection settings. A VideoException is logged; any other exception is
     * reported with code 3001 when a listener is set.
     */
    public final void initVideo() {
        try {
            videoJni = new VideoJNI();
            videoJni.setPreviewCallback(this);
            videoJni.setDeviceStatusCallback(this);
            applyDetectionSettings();
            videoJni.getVersionString();
        } catch(VideoException e) {
            Log.e(TAG, "VideoJNI library failure: " + e.getMessage());
        } catch(Exception ex) {
            // The listener is cast to CapturePresenter to reach its exception handler.
            if(listener != null) {
                ExceptionHandler handler = ((CapturePresenter)listener).exceptionHandler;
                if(handler != null) {
                    handler.presentException(3001, "Error in initFaceDetectionSettings initializing");
                }
            }
        }
    }

    /**
     * Sets delayElapsed to true on the main thread after streamDuration seconds; for example, 2.0
     * gives 2000 ms. Each call starts its own timer and none is cancelled elsewhere.
     */
    public final void scheduleStartDelay() {
        double streamDelaySec = CaptureConfig.getInstance().streamDuration;
        // A zero or negative duration posts nothing, so delayElapsed stays as it is.
        if(streamDelaySec > 0.0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    delayElapsed = true;
                }
            }, (long) (streamDelaySec * 1000.0));
        }
    }

    /**
     * Copies the face detection size, granularity and sensitivity from the configuration and
     * chooses the detection mode from the base path. It applies them all to the video layer and
     * returns true only when every setter succeeds; without a video layer it returns false.
     */
    public boolean applyDetectionSettings() {
        CaptureConfig cfg = CaptureConfig.getInstance();
        this.faceWidth = cfg.faceDetectionMinSize;
        this.faceHeight = cfg.faceDetectionMaxSize;
        this.detectionGranularity = cfg.faceDetectionGranularity;
        this.detectionSensitivity = cfg.faceDetectionSensitivity;
        // The comparison ignores letter case, so "Mobile" and "LEGACY" both select
        // DOMINANT_FACE_BY_SIZE.
        String algLower = ConfigHolder.basePath.toLowerCase();
        this.detectionMode = algLower.equals("mobile") || algLower.equals("legacy") ? FaceDetectionMode.DOMINANT_FACE_BY_SIZE :
                FaceDetectionMode.LOCKED_FACE_BY_SIZE;
        boolean ret = false;
        if(this.videoJni != null) {
            try {
                this.videoJni.setFaceDetectionSize(faceWidth, faceHeight);
                this.videoJni.setFaceDetectionGranularity(detectionGranularity);
                this.videoJni.setFaceDetectionSensitivity(detectionSensitivity);
                videoJni.setFaceDetectionMode(detectionMode);
                ret = true;
            } catch(VideoException e) {
                Log.e(TAG, "VideoJNI failed to set default detection settings: " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Native camera of the external path, created by configureOutput and cleared after a failed
     * preview start or in finalize.
     */
    public IVideo.ICamera camera;
    /**
     * Video layer created by initVideo; it creates the camera and receives the detection settings.
     */
    public VideoJNI videoJni;
    /**
     * Resolution list built once by applySupportedSizes and used to create the camera.
     */
    public IVideo.IExternalCameraConfig externalConfig;

    /**
     * Events sent to the caller. onCaptureComplete comes from sampleFrame, onCaptureEnd or
     * onVideoRecorded from processFrame's finish, onFrameUpdated on every processed frame,
     * onFeedbackUpdate on a sampleFrame timeout, and onReset while draining.
     */
    public interface CaptureListener {
        void onCaptureComplete(FrameBatch result, double qxTime);
        void onCaptureEnd(FrameBatch result, double qxTime);
        void onVideoRecorded(FrameBatch result, double qxTime, byte[] faceImage);
        void onReadyChanged(boolean ready);
        void onFrameUpdated(CaptureStatus state);
        void onFeedbackUpdate(CaptureStatus state);
        void onFrame(byte[] frame, int width, int height);
        void onReset();
        void onStop();
        void onStart2();
    }

    /**
     * Most calls check it for null first, but the ready change, onStart2 and onStop calls in
     * processFrame and the onReset call in previewCallback use it directly.
     */
    public CaptureListener listener;
    /**
     * Notified by initializeProfile with the initialization error code.
     */
    public InitCallback initListener;

    /**
     * Frees a native result; a VideoException here is swallowed.
     */
    public final void releaseResults(IVideo.IResults results) {
        try {
            results.destroy();
        } catch(VideoException e) {
            e.getMessage();
        }
    }

    /**
     * Empties the buffered frames and dark candidates and restarts the capture timing. It does
     * nothing after a session has finished, so frames waiting for delivery are kept.
     */
    public final void clearBuffers() {
        if(finished.get()) {
            return;
        }
        // Marks that buffers were cleared, for the next status report.
        feedbackSent = true;
        int ax = 0;
        for(ax = 0; ax < frames.size(); ax++) {
            frames.remove(ax).data = null;
        }
        frames.clear();
        rawFrames.clear();
        sampleTimes.clear();
        captureDuration = 0;
        firstFrameTime = 0;
        bufferedCount = 0;
    }

    /**
     * Destroys the native camera and then the video layer when the object is collected; both
     * fields end up null even if destroy throws.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            if(camera != null) {
                camera.destroy();
            }
            if(videoJni != null) {
                videoJni.destroy();
            }
        } catch(VideoException e) {
            Log.e(TAG, "External Camera could not be destroyed" + e.getMessage());
        } finally {
            camera = null;
            videoJni = null;
        }
        super.finalize();
    }

    /**
     * Time of the first buffered frame; 0 means no frame has been buffered in the current capture.
     */
    public long firstFrameTime;

    /**
     * Timing and frame counters for a session, reset with the capture and turned into rates at
     * finish.
     */
    public class CaptureStats {
        public long startTime;
        public long endTime;
        public float elapsedSec;
        public long startFrameTime;
        public long lastFrameTime;
        public float frameIntervalSec;
        public long brightStartTime;
        public long brightEndTime;
        public float brightElapsedSec;
        public int frameTotal;
        public int luminanceCount;
        public int darkCount;
        public int brightCount;
        public int sharpFrames;
        public float frameRate;
        public float darkRate;
        public float brightRate;
        public float sharpRate;

        public CaptureStats() {
            reset();
        }

        /**
         * Rates are counts divided by seconds; for example, 300 frames over 10 s give 30 fps.
         * These are float divisions, so a zero interval gives Infinity or NaN instead of throwing.
         */
        public void computeRates() {
            this.elapsedSec = (endTime - startTime) / 1000.0f;
            this.brightElapsedSec = (brightEndTime - brightStartTime) / 1000.0f;
            this.frameIntervalSec = (this.lastFrameTime - this.startFrameTime) / 1000.0f;
            // frames computed as received overall divided by total seconds
            float fps = frameTotal / elapsedSec;
            // darkCount counts preview results from the analyzer and is divided by the whole
            // session time.
            frameRate = fps;
            // dark rate is total dark frames observed divided by total seconds elapsed
            float darkRate = darkCount / elapsedSec;
            this.darkRate = darkRate;
            // bright rate is total brightened frames divided by only brightened elapsed time
            float bps = brightCount / brightElapsedSec;
            this.brightRate = bps;
            // Sharp frames per second between the first buffered frame and the finish time.
            float sps = sharpFrames / frameIntervalSec;
            sharpRate = sps;
        }

        public void logDeviceInfo() {
            String manufacturer = Build.MANUFACTURER;
            String prod = Build.DEVICE;
            String model = Build.MODEL;
            String devicename = manufacturer + " " + prod + " " + model;
        }

        /**
         * Zeroes every time stamp, counter and rate before a new session.
         */
        public void reset() {
            startTime = 0;
            endTime = 0;
            elapsedSec = 0;
            startFrameTime = 0;
            lastFrameTime = 0;
            frameIntervalSec = 0;
            brightStartTime = 0;
            brightEndTime = 0;
            brightElapsedSec = 0;
            frameTotal = 0;
            luminanceCount = 0;
            darkCount = 0;
            brightCount = 0;
            sharpFrames = 0;
            frameRate = 0;

            darkRate = 0;
            brightRate = 0;
        }

    }

    /**
     * Snapshot sent to the listener for each frame or on a timeout; feedbacks is a copy of the
     * latest analyzer feedback.
     */
    public class CaptureStatus {
        public String mode;
        public boolean ready;
        public boolean finished;
        public AutocaptureFeedback[] feedbacks;
        public AutocaptureFeedback feedback;
        public boolean feedbackSent;
        public boolean capturedFrame;
        public int captureAttempts;
        public long timestamp;
    }

    /**
     * Result handed to the listener. It holds the live lists rather than copies, together with the
     * storage flag and the liveness score.
     */
    public class FrameBatch {
        public double score;
        public boolean flag;
        public ArrayList<FrameData> frames;
        public HashMap<String, ResultEntry> metadataMap;
        public ArrayList<FrameStats> frameStats;

        /**
         * Used by sampleFrame; frameStats stays null and score stays 0.
         */
        public FrameBatch(ArrayList<FrameData> frames, HashMap<String, ResultEntry> metadataMap) {
            this.frames = frames;
            this.metadataMap = metadataMap;
        }

        public FrameBatch(ArrayList<FrameData> frames, HashMap<String, ResultEntry> metadataMap,
                ArrayList<FrameStats> frameStats) {
            this.frames = frames;
            this.frameStats = frameStats;
            this.metadataMap = metadataMap;
        }
    }

    /**
     * Has no members; metadataMap maps names to these entries.
     */
    public class ResultEntry {
    }

    /**
     * Returns the candidate whose sample time is closest to the middle of the window. For example,
     * window 1000–3000 ms has middle 2000, so times 1800 and 2100 give the second candidate. Only
     * differences under 1000 ms count, and with none the result is 0.
     */
    public final int selectNearestIndex(ArrayList<Integer> ssdIndices, long startMs, long endMs) {
        long avgMs = (endMs + startMs) / 2L;
        // Starting at 1000 means a candidate further than 1000 ms from the middle can never be
        // chosen.
        int lastdx = 1000;
        int ret = 0;
        for (int x = 0; x < ssdIndices.size(); x++) {
            int testdx = (int) Math.abs(avgMs - sampleTimes.get(ssdIndices.get(x)));
            if (testdx < lastdx) {
                ret = ssdIndices.get(x);
                lastdx = testdx;
            }
        }
        return ret;
    }

    /**
     * Finds the lowest (darken) or highest gray value among samples whose time lies in the window,
     * then returns every in-window index within ±1 of that value. For example, values {50, 40, 41,
     * 60} with darken give indices 1 and 2. sampleTimes must have at least as many entries as
     * yBuffer.
     */
    public final ArrayList<Integer> selectBrightestFrames(int[] yBuffer, long startMs, long endMs, boolean darken) {
        int sz = yBuffer.length;
        ArrayList<Integer> gsnIndices = new ArrayList<>(1);

        // Starting values outside the 0–255 gray range, so the first in-window sample always
        // replaces them.
        int testColor = (darken) ? 1000 : -1000;
        for (int x = 0; x < sz; x++) {
            if (sampleTimes.get(x) >= startMs && sampleTimes.get(x) <= endMs) {
                if (darken) {
                    if (yBuffer[x] <= testColor) {
                        testColor = yBuffer[x];
                    }
                } else {
                    if (yBuffer[x] >= testColor) {
                        testColor = yBuffer[x];
                    }
                }
            }
        }
        // The second pass collects near-ties, so the caller can choose among them by time.
        for (int lx = 0; lx < sz; lx++) {
            if (sampleTimes.get(lx) >= startMs && sampleTimes.get(lx) <= endMs) {
                int lcb = yBuffer[lx];
                if (lcb <= testColor + 1 && lcb >= testColor - 1) {
                    gsnIndices.add(lx);
                    String.format("Selected Frame Analyzed At: %d [%s]", yBuffer[lx], sampleTimes.get(lx));
                }
            }
        }
        return gsnIndices;
    }
}
