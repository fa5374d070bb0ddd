/*
 * Stand-in for the native autocapture library behind VideoJNI (libaw_video, libaw_video_jni): a
 * Robolectric shadow of its native methods. External cameras keep the resolutions, properties and
 * autocapture settings they are given. Each analysed NV21 frame gets feedback computed from its
 * luma inside the head box of the loaded profile: no face when the box does not stand out from
 * the background, too dark or too bright lighting, too much blur (low Laplacian variance), else a
 * compliant image; CAPTURE_IMAGE joins COMPLIANT_IMAGE once compliance has held for the minimum
 * frame count, evaluation time and compliance time (the lenient count of misses is tolerated).
 * The result goes back through VideoJNI.previewCallbackTarget, as the library's callback does.
 */
package com.zenvovo.stubs.face;

import com.belvaza.video.AutocaptureFeedback;
import com.belvaza.video.DeviceStatus;
import com.belvaza.video.VideoJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = VideoJNI.class, isInAndroidSdk = false)
public class ShadowVideoJNI {
    private static final int E_INVALID_PARAMETER = 1;
    private static final int E_NO_RESOLUTIONS = 131;
    private static final int RAW_NV21 = 25;
    private static final AtomicLong HANDLES = new AtomicLong(1);
    private static final Map<Long, Library> LIBRARIES = new ConcurrentHashMap<>();
    private static final Map<Long, List<int[]>> CONFIGS = new ConcurrentHashMap<>();
    private static final Map<Long, CameraState> CAMERAS = new ConcurrentHashMap<>();
    private static final Map<Long, int[]> RESULTS = new ConcurrentHashMap<>();

    static final class Library {
        VideoJNI callbackTarget;
        int lastError;
        int faceDetectionMode;
        double minSize, maxSize, sensitivity, granularity;
    }

    static final class CameraState {
        final List<int[]> resolutions;
        final int[] propertyIndex = new int[5];
        int status = DeviceStatus.OPENED.getValue();
        FaceProfile profile;
        int autocaptureMode;
        int minimumFrameCount = 1;
        int lenientFrameCount = 1;
        double minimumEvaluationTime;
        double minimumComplianceTime;
        long firstFrameMs = -1;
        long complianceStartMs = -1;
        int compliantStreak;
        int misses;

        CameraState(List<int[]> resolutions) {
            this.resolutions = resolutions;
        }
    }

    @Implementation
    protected static long createNative(Object threadGroup) {
        long handle = HANDLES.getAndIncrement();
        LIBRARIES.put(handle, new Library());
        return handle;
    }

    @Implementation
    protected static void destroyNative(long v) {
        LIBRARIES.remove(v);
    }

    @Implementation
    protected static int getVersionNative() {
        return 1;
    }

    @Implementation
    protected static String getVersionStringNative() {
        return "stand-in";
    }

    @Implementation
    protected static int getLastErrorNative(long v) {
        Library lib = LIBRARIES.get(v);
        return lib == null ? 0 : lib.lastError;
    }

    @Implementation
    protected static String getLastErrorDetailsNative(long v) {
        return "";
    }

    @Implementation
    protected static int setPreviewCallbackNative(long v, VideoJNI target) {
        LIBRARIES.get(v).callbackTarget = target;
        return 0;
    }

    @Implementation
    protected static int setCaptureCallbackNative(long v, VideoJNI target) {
        // This stub ignores the target, so no capture callback is ever made, unlike the native
        // library, which delivers captures to it.
        return 0;
    }

    @Implementation
    protected static int setDeviceStatusCallbackNative(long v, VideoJNI target) {
        // This stub ignores the target, so status changes are never reported, unlike the native
        // library, which reports them to it.
        return 0;
    }

    @Implementation
    protected static int setFaceDetectionModeNative(long v, int mode) {
        LIBRARIES.get(v).faceDetectionMode = mode;
        return 0;
    }

    @Implementation
    protected static int getFaceDetectionModeNative(long v) {
        return LIBRARIES.get(v).faceDetectionMode;
    }

    @Implementation
    protected static int setFaceDetectionSizeNative(long v, double minimumSize, double maximumSize) {
        if (minimumSize < 0 || maximumSize < minimumSize) return E_INVALID_PARAMETER;
        LIBRARIES.get(v).minSize = minimumSize;
        LIBRARIES.get(v).maxSize = maximumSize;
        return 0;
    }

    @Implementation
    protected static int setFaceDetectionSensitivityNative(long v, double sensitivity) {
        LIBRARIES.get(v).sensitivity = sensitivity;
        return 0;
    }

    @Implementation
    protected static int setFaceDetectionGranularityNative(long v, double granularity) {
        LIBRARIES.get(v).granularity = granularity;
        return 0;
    }

    @Implementation
    protected static long createExternalCameraConfigNative(long v) {
        long handle = HANDLES.getAndIncrement();
        CONFIGS.put(handle, new ArrayList<>());
        LIBRARIES.get(v).lastError = 0;
        return handle;
    }

    @Implementation
    protected static long createExternalCameraFromConfigNative(long v, long config) {
        List<int[]> resolutions = CONFIGS.get(config);
        if (resolutions == null || resolutions.isEmpty()) {
            LIBRARIES.get(v).lastError = E_NO_RESOLUTIONS;
            return 0;
        }
        LIBRARIES.get(v).lastError = 0;
        long handle = HANDLES.getAndIncrement();
        CAMERAS.put(handle, new CameraState(new ArrayList<>(resolutions)));
        return handle;
    }

    static int[] feedbackOf(long results) {
        return RESULTS.get(results);
    }

    /** Frame analysis: the feedback codes for one NV21 frame of this camera. */
    static int[] analyze(CameraState cam, byte[] nv21, int width, int height) {
        FaceProfile profile = cam.profile;
        int[] box = profile != null ? profile.headBox(width, height)
                : new int[]{width / 4, height / 8, width / 2, height * 3 / 4};
        int innerLeft = box[0] + box[2] / 5, innerRight = box[0] + box[2] * 4 / 5;
        int innerTop = box[1] + box[3] / 5, innerBottom = box[1] + box[3] * 4 / 5;
        double faceSum = 0, bgSum = 0;
        int faceCount = 0, bgCount = 0;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int luma = nv21[y * width + x] & 0xff;
                if (x >= innerLeft && x < innerRight && y >= innerTop && y < innerBottom) {
                    faceSum += luma;
                    faceCount++;
                } else if (x < box[0] || x >= box[0] + box[2] || y < box[1] || y >= box[1] + box[3]) {
                    bgSum += luma;
                    bgCount++;
                }
            }
        }
        double faceMean = faceSum / Math.max(1, faceCount);
        double bgMean = bgCount == 0 ? 0 : bgSum / bgCount;
        AutocaptureFeedback problem = null;
        if (Math.abs(faceMean - bgMean) < 25) {
            problem = AutocaptureFeedback.NO_FACE_DETECTED;
        } else if (faceMean < 50) {
            problem = AutocaptureFeedback.INSUFFICIENT_LIGHTING;
        } else if (faceMean > 220) {
            problem = AutocaptureFeedback.LIGHT_TOO_BRIGHT;
        } else if (laplacianVariance(nv21, width, innerLeft, innerTop, innerRight, innerBottom) < 25) {
            problem = AutocaptureFeedback.TOO_MUCH_BLUR;
        }

        long now = System.currentTimeMillis();
        if (cam.firstFrameMs < 0) cam.firstFrameMs = now;
        if (problem == null) {
            cam.compliantStreak++;
            cam.misses = 0;
            if (cam.complianceStartMs < 0) cam.complianceStartMs = now;
        } else if (++cam.misses > cam.lenientFrameCount) {
            cam.compliantStreak = 0;
            cam.complianceStartMs = -1;
        }
        if (problem != null) return new int[]{problem.getValue()};
        boolean capture = cam.compliantStreak >= cam.minimumFrameCount
                && (now - cam.firstFrameMs) / 1000.0 >= cam.minimumEvaluationTime
                && (now - cam.complianceStartMs) / 1000.0 >= cam.minimumComplianceTime;
        return capture
                ? new int[]{AutocaptureFeedback.COMPLIANT_IMAGE.getValue(), AutocaptureFeedback.CAPTURE_IMAGE.getValue()}
                : new int[]{AutocaptureFeedback.COMPLIANT_IMAGE.getValue()};
    }

    private static double laplacianVariance(byte[] nv21, int width, int left, int top, int right, int bottom) {
        double sum = 0, sumSq = 0;
        int n = 0;
        for (int y = Math.max(1, top); y < bottom - 1; y++) {
            for (int x = Math.max(1, left); x < right - 1; x++) {
                int i = y * width + x;
                int lap = (nv21[i - 1] & 0xff) + (nv21[i + 1] & 0xff) + (nv21[i - width] & 0xff)
                        + (nv21[i + width] & 0xff) - 4 * (nv21[i] & 0xff);
                sum += lap;
                sumSq += (double) lap * lap;
                n++;
            }
        }
        if (n == 0) return 0;
        double mean = sum / n;
        return sumSq / n - mean * mean;
    }

    /** The results half (VideoJNI.Results's natives). */
    @Implements(value = VideoJNI.Results.class, isInAndroidSdk = false)
    public static class ShadowResults {
        @Implementation
        protected static void resultsDestroyNative(long v, long r) {
            RESULTS.remove(r);
        }

        @Implementation
        protected static int[] resultsGetAutocaptureFeedbackNative(long v, long r) {
            int[] feedback = RESULTS.get(r);
            LIBRARIES.get(v).lastError = feedback == null ? E_INVALID_PARAMETER : 0;
            return feedback == null ? new int[0] : feedback.clone();
        }
    }

    /** The external camera configuration half (VideoJNI.ExternalCameraConfig's natives). */
    @Implements(value = VideoJNI.ExternalCameraConfig.class, isInAndroidSdk = false)
    public static class ShadowExternalCameraConfig {
        @Implementation
        protected static void externalCameraConfigDestroyNative(long v, long c) {
            CONFIGS.remove(c);
        }

        @Implementation
        protected static int externalCameraConfigAddResolutionNative(long v, long c, int width, int height) {
            if (width <= 0 || height <= 0) return E_INVALID_PARAMETER;
            CONFIGS.get(c).add(new int[]{width, height});
            return 0;
        }

        /**
         * This stub ignores the flag, unlike the native library, where it switches synchronous
         * analysis on or off; here every frame is analysed and its results delivered inside
         * cameraAnalyzeFrameRawNative before that call returns.
         */
        @Implementation
        protected static int externalCameraConfigEnableSynchronousAnalysisNative(long v, long c, int enable) {
            return 0;
        }
    }

    /** The camera half (VideoJNI.Camera's natives). */
    @Implements(value = VideoJNI.Camera.class, isInAndroidSdk = false)
    public static class ShadowCamera {
        @Implementation
        protected static void cameraDestroyNative(long v, long c) {
            CAMERAS.remove(c);
        }

        @Implementation
        protected static int cameraStartPreviewNative(long v, long c) {
            CAMERAS.get(c).status = DeviceStatus.PREVIEWING.getValue();
            return 0;
        }

        @Implementation
        protected static int cameraEndPreviewNative(long v, long c) {
            CAMERAS.get(c).status = DeviceStatus.OPENED.getValue();
            return 0;
        }

        @Implementation
        protected static int cameraGetStatusNative(long v, long c) {
            LIBRARIES.get(v).lastError = 0;
            return CAMERAS.get(c).status;
        }

        /** 0 rotation angles, 1/2 capture widths/heights, 3/4 preview widths/heights. */
        @Implementation
        protected static int[] cameraGetPropertyValuesNative(long v, long c, int property) {
            LIBRARIES.get(v).lastError = 0;
            if (property == 0) return new int[]{0, 90, 180, 270};
            List<int[]> resolutions = CAMERAS.get(c).resolutions;
            int[] values = new int[resolutions.size()];
            for (int i = 0; i < values.length; i++) values[i] = resolutions.get(i)[property % 2 == 1 ? 0 : 1];
            return values;
        }

        @Implementation
        protected static int cameraGetPropertyIndexNative(long v, long c, int property) {
            LIBRARIES.get(v).lastError = 0;
            return CAMERAS.get(c).propertyIndex[property];
        }

        @Implementation
        protected static int cameraSetPropertyIndexNative(long v, long c, int property, int index) {
            CameraState cam = CAMERAS.get(c);
            int count = property == 0 ? 4 : cam.resolutions.size();
            if (index < 0 || index >= count) return E_INVALID_PARAMETER;
            cam.propertyIndex[property] = index;
            return 0;
        }

        @Implementation
        protected static int cameraReadAutocaptureProfileNative(long v, long c, byte[] profile) {
            FaceProfile parsed = profile == null ? null : FaceProfile.parse(profile);
            if (parsed == null) return E_INVALID_PARAMETER;
            CAMERAS.get(c).profile = parsed;
            return 0;
        }

        @Implementation
        protected static int cameraSetAutocaptureModeNative(long v, long c, int mode) {
            CAMERAS.get(c).autocaptureMode = mode;
            return 0;
        }

        @Implementation
        protected static int cameraSetAutocaptureMinimumFrameCountNative(long v, long c, int count) {
            if (count < 1) return E_INVALID_PARAMETER;
            CAMERAS.get(c).minimumFrameCount = count;
            return 0;
        }

        @Implementation
        protected static int cameraSetAutocaptureLenientFrameCountNative(long v, long c, int count) {
            CameraState cam = CAMERAS.get(c);
            if (count < 1 || count > cam.minimumFrameCount) return E_INVALID_PARAMETER;
            cam.lenientFrameCount = count;
            return 0;
        }

        @Implementation
        protected static int cameraSetAutocaptureMinimumEvaluationTimeNative(long v, long c, double seconds) {
            if (seconds < 0) return E_INVALID_PARAMETER;
            CAMERAS.get(c).minimumEvaluationTime = seconds;
            return 0;
        }

        @Implementation
        protected static int cameraSetAutocaptureMinimumComplianceTimeNative(long v, long c, double seconds) {
            if (seconds < 0) return E_INVALID_PARAMETER;
            CAMERAS.get(c).minimumComplianceTime = seconds;
            return 0;
        }

        /** Analyses the frame and delivers its results to the preview callback at once. */
        @Implementation
        protected static int cameraAnalyzeFrameRawNative(long v, long c, byte[] frame, int format, int width, int height) {
            CameraState cam = CAMERAS.get(c);
            if (format != RAW_NV21 || frame == null || frame.length < width * height * 3 / 2) return E_INVALID_PARAMETER;
            if (cam.status != DeviceStatus.PREVIEWING.getValue()) return E_INVALID_PARAMETER;
            long results = HANDLES.getAndIncrement();
            RESULTS.put(results, analyze(cam, frame, width, height));
            VideoJNI target = LIBRARIES.get(v).callbackTarget;
            if (target != null) target.previewCallbackTarget(c, results, 0);
            return 0;
        }
    }
}
