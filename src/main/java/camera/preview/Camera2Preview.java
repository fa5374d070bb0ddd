/*
 * Runs a Camera2 device that shows a preview on an AspectTextureView while an ImageReader receives
 * the same frames in YUV_420_888. open() or the surface-texture listener calls openCamera, which
 * runs setupCamera (size, reader, rotation, zoom crop) and opens the device. onOpened then builds
 * the session, and onConfigured starts the repeating request and opens previewReady. setConfig
 * waits on previewReady, starts a FrameThread and sets active2, after which onImageAvailable packs
 * each frame into one byte array, feeds the optional encoder and hands a copy to FrameThread for
 * the FrameProcessor. cameraLock, frameLock and imageGate order device opening, encoding and
 * reader teardown.
 */
package camera.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import app.face.metadata.CapturePresenter;
import app.liveness.callback.FrameProcessor;
import app.liveness.camera.PreviewController;

import com.belvaza.cameracommon.views.AspectTextureView;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements the reader's listener, so each frame from the ImageReader arrives in onImageAvailable
 * on the background thread. Its state sits in public fields shared by the UI callbacks, the camera
 * callbacks and FrameThread.
 */
public class Camera2Preview extends PreviewController implements ImageReader.OnImageAvailableListener {
    final private static String TAG = "camera_preview_tag";
    /**
     * Kept true, so the two AssertionError checks in setupCamera and createPreviewSession never
     * throw; a null map or texture instead surfaces as a NullPointerException at its first use.
     */
    private static final boolean assertionsOff = true;

    /**
     * Set by setConfig. FrameThread calls processFrame for each frame while stillCapture is true
     * and decodeFrame while livePreview is true.
     */
    public boolean stillCapture, livePreview;
    public Activity activity;
    public Context context;

    public AspectTextureView textureView;
    /**
     * Chosen in setupCamera; it sizes the preview texture buffer, the ImageReader, the FrameThread
     * and the output passed to configureOutput.
     */
    public Size previewSize;
    /**
     * chooseSize returns this size as soon as it meets it among the supported sizes, and
     * onSurfaceTextureUpdated reports it to the presenter.
     */
    public Size defaultSize = new Size(640, 480);
    public CameraDevice cameraDevice;
    public FrameProcessor frameListener;
    public String cameraId;
    public Integer cameraFacing;
    /**
     * One permit. openCamera takes it before opening the device and the CameraDevice state
     * callbacks give it back; closeCaptureSession holds it while closing the session.
     */
    public Semaphore cameraLock = new Semaphore(1);
    /**
     * Serializes use of imageEncoder between onImageAvailable, which queues and encodes frames,
     * and closeCamera, which flushes and stops recording.
     */
    public Semaphore frameLock = new Semaphore(1);
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder requestBuilder;
    public boolean flashAvailable;
    public CaptureRequest previewRequest;
    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public ImageReader imageReader;
    /**
     * Created by takePicture, and like every use of it in this class only when frameCount is above
     * zero.
     */
    public VideoEncoder imageEncoder;
    /**
     * True from setPreviewView until the first texture update, so the view size goes to the
     * presenter once per view set.
     */
    public boolean surfaceReady;
    public FrameThread frameThread;
    /**
     * Closed by open() and opened by the session's onConfigured, so setConfig blocks until a
     * capture session has been configured.
     */
    public ConditionVariable previewReady = new ConditionVariable();
    /**
     * onImageAvailable blocks on it before touching the reader and keeps it closed while
     * converting a frame; the session's onClosed keeps it closed while detaching and closing the
     * ImageReader, then opens it again.
     */
    public ConditionVariable imageGate = new ConditionVariable();
    /**
     * Filled by setupCamera with the YUV_420_888 output sizes, sorted largest first, and also
     * handed to the FrameProcessor.
     */
    public List<Size> supportedSizes = null;
    /**
     * chooseSize only moves to a smaller size whose width is at least this many pixels.
     */
    public int minWidth = 600;
    /**
     * frameCount2 and firstFrameTime are updated on every image callback, active or not, and reset
     * to zero by closeCaptureSession.
     */
    public long frameCount2 = 0;
    public long firstFrameTime = 0;
    /**
     * Set true by the device's onClosed callback and false once onSurfaceTextureAvailable has
     * started opening the camera.
     */
    public AtomicBoolean cameraClosed = new AtomicBoolean(false);

    /**
     * These start outside any real range, so setCameraIndex falls back to compensation 1 until
     * setupCamera finds a non-empty AE compensation range.
     */
    public int maxExposureCompensation = -1;
    public int minExposureCompensation = 1;
    /**
     * Frames are converted and forwarded only while true. setConfig sets it when configureOutput
     * succeeds and a session exists; switchCamera clears it.
     */
    public boolean active2;
    /**
     * Crop region computed by applyZoom and applied as SCALER_CROP_REGION when the preview request
     * is built; null leaves the crop unset.
     */
    private Rect zoomCrop;

    public Camera2Preview(Context context) {
        this.context = context;
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void setFlipped(Boolean s) {
        //unsupported
    }

    @Override
    public void setFrameCallback(FrameProcessor listener) {
        frameListener = listener;
    }

    /**
     * Marks surfaceReady so the next texture update reports the view size, and registers the
     * listener through which a newly available surface opens the camera.
     */
    @Override
    public void setPreviewView(AspectTextureView textureView) {
        surfaceReady = true;
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Does nothing before the device has opened. Otherwise true turns auto-exposure off and false
     * turns it on, through setAutoExposure.
     */
    @Override
    public void setReady(boolean b) {
        if(cameraDevice == null)
            return;
        setAutoExposure(b);
    }

    /**
     * Sets AE mode ON, switches the torch on when b is true or the flash off when false, then
     * restarts the repeating request with the rebuilt request. It needs requestBuilder and
     * captureSession, which exist only after the session has been configured.
     */
    @Override
    public void setFrontFacing(boolean b) {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
            if (b) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

            previewRequest = requestBuilder.build();

            captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The preview starts in the session's onConfigured, not here.
     */
    @Override
    public void startPreview() {
        // Nothing to do
    }

    /**
     * Returns the encoder's recorded file as bytes when frameCount is above zero; otherwise, or if
     * reading throws, returns null.
     */
    @Override
    public byte[] captureFrame() {
        if (frameCount > 0) {
            try {
                return imageEncoder.readRecordedFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Opens imageGate so a waiting onImageAvailable is not left blocked, then closes the session
     * and, if the surface is still available, reopens the camera through open() with the same
     * activity and facing.
     */
    @Override
    public void pauseCapture() {
        imageGate.open();
        if (textureView.isAvailable()) {
            closeCaptureSession();
            open(activity, cameraFacing.intValue());
        }
    }

    /**
     * Starts a fresh VideoEncoder given frameCount; onImageAvailable then queues each converted
     * frame into it under frameLock.
     */
    @Override
    public void takePicture() {
        if (frameCount > 0) {
            imageEncoder = new VideoEncoder(context, frameCount);
            imageEncoder.startRecording();
        }
    }

    /**
     * Under frameLock, encodes once more with the final flag set and stops recording; if that
     * throws, recording is still stopped.
     */
    @Override
    public void closeCamera() {
        try {
            if (frameCount > 0) {
                frameLock.acquire();
                imageEncoder.encodeFrame(true);
                imageEncoder.stopRecording();
            }
        } catch (Exception e) {
            imageEncoder.stopRecording();
        } finally {
            frameLock.release();
        }
    }

    /**
     * Stops frame delivery: clears active2 and stillCapture, notifies the frame listener, and ends
     * FrameThread by setting its stopped flag, which its loop checks each pass, and interrupting
     * its thread. Synchronized like setConfig, so the two never interleave.
     */
    @Override
    public synchronized void switchCamera() {
        active2 = false;
        stillCapture = false;
        if (frameListener != null)
            frameListener.isAvailable(context);

        if (frameThread != null) {
            frameThread.stopped.set(true);
            frameThread.thread.interrupt();
        }
    }

    /**
     * Drops the activity and context; open() sets the activity again and init sets the context
     * again.
     */
    @Override
    public void releaseCamera() {
        activity = null;
        context = null;
    }

    @Override
    public void resumeCapture() {
    }

    /**
     * Quits any live background thread first so one handler thread is current, then starts a new
     * one whose handler carries the reader's frame callbacks, the device callbacks and the
     * repeating requests. A failure to start is reported as error 2008.
     */
    public final void startBackgroundThread() {
        if (backgroundThread != null && backgroundThread.isAlive()) {
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }

        try {
            backgroundThread = new HandlerThread("CameraTwoBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        } catch (Exception e) {
            if(listener != null)
                ((CapturePresenter) listener).presentError(2008,
                        "Camera could not start threads");
        }
    }

    /**
     * Expects the list sorted largest area first, as sortSizes leaves it, and not empty, since
     * element 0 is the starting choice. Returns defaultSize as soon as the loop meets it;
     * otherwise keeps the smallest size seen whose width is at least minWidth, or element 0 if
     * none qualifies. Example: [1920x1080, 1280x720, 800x600, 640x480] returns 640x480 by the
     * equality test; with 320x240 in place of 640x480 it returns 800x600, since 320 is below 600.
     */
    public final Size chooseSize(List<Size> sizes) {
        Size chosen = sizes.get(0);
        int area = chosen.getWidth() * chosen.getHeight();
        int next;
        for (Size size : sizes) {
            next = size.getWidth() * size.getHeight();
            if (defaultSize != null && size.equals(defaultSize)) {
                chosen = size;
                break;
            }
            if (next < area &&
                    size.getWidth() >= minWidth) {
                area = next;
                chosen = size;
            }
        }
        return chosen;
    }

    /**
     * Reads the characteristics of cameraId and prepares what the session needs: the compensation
     * limits, the sorted sizes and chosen previewSize, a new ImageReader, the rotation angle, the
     * view's aspect and the zoom crop. It needs activity, frameListener and textureView set. Any
     * NullPointerException raised inside, whatever its source, is caught below and reported as
     * error 2007.
     */
    public final void setupCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (!assertionsOff && map == null) throw new AssertionError();

            // ready stays false unless the compensation range below spans more than one value.
            ready = false;
            Range<Integer> exposureRange =
                    characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

            // Example: a range of [-12, 12] gives 24, so ready becomes true with limits 12 and
            // -12; [0, 0] gives 0 and the limits keep their initial values.
            int range = (exposureRange.getUpper() - exposureRange.getLower());
            if(range > 0) {
                ready = true;
                maxExposureCompensation = exposureRange.getUpper();
                minExposureCompensation = exposureRange.getLower();
            }

            // Sizes for YUV_420_888, the same format the ImageReader below is created with.
            Size[] choices = map.getOutputSizes(ImageFormat.YUV_420_888);

            // Arrays.asList gives a fixed-size view backed by choices, so sortSizes reorders it in
            // place.
            supportedSizes = Arrays.asList(choices);
            for (Size size : supportedSizes) {
                int w = size.getWidth();
                int h = size.getHeight();
            }

            sortSizes(supportedSizes);
            previewSize = chooseSize(supportedSizes);
            int width = previewSize.getWidth();
            int height = previewSize.getHeight();
            // Up to 5 images can be held at once; onImageAvailable closes each image it acquires
            // so the reader can keep delivering.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(),
                    ImageFormat.YUV_420_888, 5);

            // The handler must exist before the listener is registered so image callbacks run on
            // the background thread.
            if (backgroundHandler == null) {
                startBackgroundThread();
            }
            imageReader.setOnImageAvailableListener(this, backgroundHandler);

            // Work out whether the sensor is rotated relative to the display.
            int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // orientation is a Surface.ROTATION_* constant (0 to 3) while sensorAngle is in
            // degrees. The sizes count as swapped when the two are a quarter turn apart, for
            // example ROTATION_0 with a 90 degree sensor.
            boolean swappedDimensions = false;
            int sensorAngle = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            switch (orientation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorAngle == 90 || sensorAngle == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorAngle == 0 || sensorAngle == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    // An unknown rotation is only logged and leaves swappedDimensions false.
                    Log.e(TAG, "Display rotation is invalid: " + orientation);
            }

            // The FrameProcessor gets the sorted sizes and the swap flag; a null frameListener
            // lands in the NullPointerException handler.
            frameListener.applySupportedSizes(supportedSizes, swappedDimensions);

            if(cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                // Example for a front lens with sensorAngle 270 and ROTATION_0 (0): 270 % 360 =
                // 270, 360 - 270 = 90, 90 % 360 = 90, 360 - 90 = 270. A sum that is a multiple of
                // 360 yields 360, which the next test maps to 0.
                cameraIndex = 360 - (360 - (sensorAngle + orientation) % 360) % 360;
                if(cameraIndex == 360)
                    cameraIndex = 0;
            } else {
                // Example for a back lens with sensorAngle 90 and ROTATION_0: (360 - (0 - 90)) %
                // 360 = 450 % 360 = 90.
                cameraIndex = (360 - (orientation - sensorAngle)) % 360;
            }
            // setConfig later reads this angle back through getRotationAngle and passes it to
            // configureOutput.
            textureView.setRotationAngle(cameraIndex);

            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            int viewWidth = displaySize.x;    // Width of the display
            int viewHeight = displaySize.y; // Height of the display
            int displayWidth, displayHeight;
            displayWidth = previewSize.getWidth();
            displayHeight = previewSize.getHeight();

            int previewWidth = previewSize.getWidth();     // Get width of previewSize
            int previewHeight = previewSize.getHeight();   // Get height of previewSize

            // We fit the aspect ratio of TextureView to the size of preview we picked.
            int ratioWidth = previewSize.getHeight();
            int ratioHeight = previewSize.getWidth();
            if (ratioWidth < 0 || ratioHeight < 0) {
                throw new IllegalArgumentException("Size cannot be negative.");
            }
            // The view gets the preview's height as its width and vice versa: a 640x480 preview
            // yields previewWidth 480 and previewHeight 640.
            textureView.previewWidth = ratioWidth;
            textureView.previewHeight = ratioHeight;
            textureView.requestLayout();

            // Check if the flash is supported.
            Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing flash key counts as no flash; onConfigured selects auto-flash only when
            // this is true.
            flashAvailable = (available == null) ? false : available;
            // Must run before createPreviewSession, which reads zoomCrop when building the
            // request.
            applyZoom(characteristics);
        } catch (CameraAccessException e) {
            e.getMessage();
        } catch (NullPointerException e) {
            e.getMessage();
            // An NPE is thrown when the Camera2 API is not supported by the device
            if(listener != null)
                ((CapturePresenter) listener).presentError(2007,
                    "This device doesn't support Camera2 API.");
        }
    }

    /**
     * Turns the zoom factor in offset into a centered crop of the active sensor array. It builds a
     * ladder of levels in hundredths from 100 up to 100 times the maximum digital zoom, about 20
     * steps per doubling, and takes the first level at or above the request. zoomCrop stays null
     * when the maximum zoom is not positive or offset is 0.
     */
    public final void applyZoom( CameraCharacteristics manager)
    {
        zoomCrop = null;

        float maxZoom = (manager.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
        if(maxZoom <= 0)
            return;

        if(offset == 0)
            return;
        float requestedZoomFactor = offset;

        double logZoom = Math.log(maxZoom+1e-11);
        // Example: maxZoom 4 gives log(4)*20/log(2); the 1e-11 keeps the result just above 40, so
        // zoomSteps is 40 and step is 4^(1/40), about 1.035.
        int zoomSteps = (int) (logZoom * 20 / Math.log(2));

        double step = Math.pow(maxZoom, 1.0 / zoomSteps);
        List<Integer> myZoomLevels = new ArrayList<>();
        myZoomLevels.add(100);
        double stepMultiplier = 1;
        // Adds zoomSteps - 1 intermediate levels, so with both ends the ladder has zoomSteps + 1
        // entries: 41 for maxZoom 4, running 100, 103, 107 and so on up to 400.
        for(int j = 0; j < zoomSteps - 1; j++) {
            stepMultiplier *= step;
            myZoomLevels.add((int)(100 * stepMultiplier));
        }
        myZoomLevels.add((int) (100 * maxZoom));

        int size = myZoomLevels.size();
        int n = 0;
        // If every level is below the request, n stays 0 and the zoom is 1.0, so the crop covers
        // the whole array. With maxZoom 4 and offset 1.5, level 12 (about 1.516, stored as 151) is
        // the first at or above 1.5.
        for (int i = 0 ; i < size ; i++) {
            if (((float)myZoomLevels.get(i)/100) >= requestedZoomFactor) {
                n = i;
                break;
            }
        }
        double zoom_level =  ((float)(int)myZoomLevels.get(n)/100);
        Rect m = manager.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // The half-sizes are the array's width and height over twice the zoom. Example: a
        // 4000x3000 array at 1.51 gives half-sizes 1324 and 993 around (2000, 1500), so the crop
        // is Rect(676, 507, 3324, 2493).
        int cropWidth = (int) (m.width()  / (zoom_level * 2));
        int cropHeight = (int) (m.height() / (zoom_level * 2));
        int cx = m.width()  / 2;
        int cy = m.height() / 2;
        int navLeft = cx - cropWidth;
        int navRight= cx + cropWidth;
        int navTop = cy - cropHeight;
        int navBottom = cy + cropHeight;

        Rect zoom = new Rect(navLeft, navTop, navRight, navBottom);
        zoomCrop = zoom;

    }

    /**
     * Opens the back camera as id "0" and any other facing as "1", after setupCamera and a view
     * transform for the given size. Device callbacks arrive on the background handler, and
     * onOpened continues with createPreviewSession.
     */
    public final void openCamera(int width, int height) {
        cameraId = (cameraFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK) ? "0" : "1";

        setupCamera();
        textureView.updateTransform(width, height);

        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        if (manager == null) {
            if(listener != null)
                ((CapturePresenter) listener).presentError(2002,
                    "Could not get camera service");
        }
        try {
            // This acquire is matched by the release in the first CameraDevice state
            // callback. The 2.5 s wait stops a second open from overlapping one in progress.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                if(listener != null)
                    ((CapturePresenter) listener).presentError(2003,
                        "Could not acquire camera lock");
                // A timeout reports error 2003 and then throws, so the caller receives an
                // unchecked exception.
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            if (backgroundHandler == null) {
                startBackgroundThread();
            }
            manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            if(listener != null)
                ((CapturePresenter) listener).presentError(2004, e.getMessage());
            e.getMessage();
        } catch (InterruptedException e) {
            if(listener != null)
                ((CapturePresenter) listener).presentError(2005, e.getMessage());
            Log.e(TAG, e.getMessage());
        }
    }

    //
    // Camera state: Showing camera preview.
    //
    public final void createPreviewSession() {
        // Runs from onOpened on the background thread and needs the texture, previewSize and
        // ImageReader from setupCamera. The request targets both the preview surface and the
        // reader surface, so every preview frame also reaches onImageAvailable, and the session is
        // created with the same two surfaces. With a null handler the session callbacks run on the
        // calling thread's looper, here the background thread.
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (!assertionsOff && texture == null) throw new AssertionError();

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            // This is the output Surface we need to start preview.
            Surface surface = new Surface(texture);
            Surface imageSurface = imageReader.getSurface();

            // We set up a CaptureRequest.Builder with the output Surface.
            requestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            requestBuilder.addTarget(imageSurface);
            requestBuilder.set(CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO);
            // Applied only when applyZoom produced a crop.
            if (zoomCrop != null)
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomCrop);
            // Create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        // Ignores a session that arrives after the device was closed. Otherwise
                        // stores the session, adds continuous autofocus and, where a flash exists,
                        // auto-flash, then starts the repeating request. previewReady is opened
                        // both on success and on CameraAccessException, so setConfig does not stay
                        // blocked on that path.
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // The camera is already closed
                            if (cameraDevice == null) {
                                return;
                            }

                            captureSession = cameraCaptureSession;
                            try {
                                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                                // Flash is automatically enabled when necessary.
                                if (flashAvailable)
                                    requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                                // Finally, we start displaying the camera preview.
                                previewRequest = requestBuilder.build();

                                captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);

                                previewReady.open();
                            } catch (CameraAccessException e) {
                                previewReady.open();
                                e.printStackTrace();
                            }
                        }

                        // Only shows a short toast on the UI thread.
                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                            activity.runOnUiThread(new ToastRunnable(activity, "Failed", Toast.LENGTH_SHORT));
                        }

                        // Runs once the session has closed. It closes imageGate while detaching
                        // the listener and closing the reader, so an onImageAvailable that passes
                        // the gate afterwards finds imageReader null and returns. It then closes
                        // the device, whose onClosed callback stops the background thread.
                        @Override
                        public void onClosed(CameraCaptureSession session) {
                            imageGate.close();
                            if (imageReader != null) {
                                imageReader.setOnImageAvailableListener(null, null);
                                imageReader.getSurface().release();
                                imageReader.close();
                                imageReader = null;
                            }
                            imageGate.open();
                            if (cameraDevice != null) {
                                cameraDevice.close();
                                captureSession = null;
                            }
                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            if(listener != null)
                ((CapturePresenter) listener).presentError(2010,
                    "Could not create camera preview");
            e.printStackTrace();
        }
    }

    /**
     * Worker that consumes the newest frame posted by onImageAvailable; the constructor starts its
     * thread at once. The producer writes frameData under writeLock with a 30 ms tryLock, and run
     * holds the same lock while processing, so frames arriving while processing takes longer than
     * that wait are dropped.
     */
    public class FrameThread implements Runnable {

        public Thread thread;
        public ConditionVariable ready;

        public int width = 0;
        public int height = 0;
        public byte[] frameData = null;
        public AtomicBoolean stopped = new AtomicBoolean();
        public ReadWriteLock rwLock = new ReentrantReadWriteLock();
        public final Lock writeLock = rwLock.writeLock();

        public FrameThread(int w, int h) {
            width = w;
            height = h;
            stopped.set(false);
            ready = new ConditionVariable();
            ready.close();
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            byte[] frame = null;
            while(!stopped.get()) {
                // The dimensions are read once per pass.
                int width2 = width;
                int height2 = height;
                // Each pass takes the lock, processes frameData if one is waiting and then clears
                // it, so a frame is processed at most once.
                writeLock.lock();

                if(frameData != null && frameListener != null) {
                    frame = frameData;
                    // With still capture on, every frame goes to processFrame.
                    if(stillCapture) {
                        frameListener.processFrame(frame, context, width2, height2);
                    }

                    // With live preview on, decodeFrame is called only while active2 is true; when
                    // active2 is false or decodeFrame returns false, only the log line is written
                    // and the loop goes on.
                    if(livePreview && (!active2 || !frameListener.decodeFrame(frame, width2, height2, context)))
                        Log.e(TAG, "Feed Frame failure, ending task");

                }
                frameData = null;
                writeLock.unlock();
            }
        }
    }

    /*
     * Listens for SurfaceTexture events on the preview view.
     */
    public final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {

        // Clears the view's last measured size, opens the camera at the surface's size and then
        // clears cameraClosed.
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            if(textureView != null) {
                textureView.lastMeasuredHeight = 0;
                textureView.lastMeasuredWidth = 0;
            } else {
                if(listener != null)
                    ((CapturePresenter) listener).presentError(2001,
                        "TextureView not set");
            }
            openCamera(width, height);
            cameraClosed.set(false);
        }

        // Reapplies the view's scale factor and transform for the new size.
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            if(textureView != null) {
                textureView.setScaleFactor(zoom);
                textureView.updateTransform(width, height);
            }
        }

        // Returning true lets the TextureView release the SurfaceTexture itself. Dropping
        // textureView and calling switchCamera stops frame processing; the camera and session are
        // not closed here.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            textureView = null;
            switchCamera();
            return true;
        }

        // Only the first update after setPreviewView reports; it passes the view's size together
        // with defaultSize, not the chosen previewSize.
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            if(surfaceReady && listener != null) {
                surfaceReady = false;
                ((CapturePresenter) listener).setPreviewSize(textureView.getWidth(),
                        textureView.getHeight(),
                        defaultSize.getWidth(),
                        defaultSize.getHeight());
            }
        }

    };
    /*
     * @CameraDevice.StateCallback is called when @CameraDevice changes its state.
     */
    public final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        // onOpened, onDisconnected and onError each release cameraLock, which openCamera acquired
        // before opening.
        @Override
        public void onOpened(CameraDevice cameraDevice2) {
            cameraLock.release();
            cameraDevice = cameraDevice2;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice2) {
            cameraLock.release();
            if (cameraDevice2 != null) {
                cameraDevice2.close();
                cameraDevice = null;
            }
        }

        // Closes the device and reports error 2011; the error code is not inspected.
        @Override
        public void onError(CameraDevice cameraDevice2, int error) {
            cameraLock.release();
            if (cameraDevice2 != null) {
                cameraDevice2.close();
                cameraDevice = null;
            }

            if(listener != null)
                ((CapturePresenter) listener).presentError(2011,
                    "Camera state error. May not have opened.");
        }

        // Clears cameraDevice only if it is still this device, so a device opened since keeps its
        // reference, and stops the background thread; open() starts a new one, as does openCamera
        // when the handler is null.
        @Override
        public void onClosed(CameraDevice cameraDevice2) {
            cameraClosed.set(true);
            if(cameraDevice2 == cameraDevice) {
                cameraDevice = null;
            }
            if(backgroundThread != null) {
                backgroundThread.quitSafely();
                backgroundThread = null;
                backgroundHandler = null;
            }
        }

    };

    /**
     * Entry point for showing a camera. It reopens imageGate and closes previewReady so a
     * following setConfig waits for the new session. With the surface already available the camera
     * opens now; otherwise the listener is attached and onSurfaceTextureAvailable opens it later.
     * textureView must already be set through setPreviewView.
     */
    @Override
    public void open(Activity act, int camera) {
        imageGate.open();
        previewReady.close();
        activity = act;
        cameraFacing = camera;
        if (textureView.isAvailable()) {
            startBackgroundThread();
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else if (textureView.getSurfaceTextureListener() == null) {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    /**
     * Waits for a configured session, starts a FrameThread at previewSize and decides which
     * processing runs; an outputPath of "offline_preview" turns live preview off. It returns false
     * when neither still capture nor live preview is on, or when configureOutput rejects the size,
     * rotation and path. active2 becomes true only when a capture session exists.
     */
    @Override
    public synchronized boolean setConfig(String outputPath, boolean stillCapture) {
        this.stillCapture = stillCapture;
        livePreview = !outputPath.equals("offline_preview");
        previewReady.block();

        try {
            frameThread = new FrameThread(previewSize.getWidth(), previewSize.getHeight());
        } catch (Exception e) {
            if(listener != null)
                ((CapturePresenter) listener).presentError(2012,
                    "Could not start frame processing thread");
        }

        if(!this.stillCapture && !livePreview)
            return false;


        if(!frameListener.configureOutput(previewSize.getWidth(),
                previewSize.getHeight(),
                textureView.getRotationAngle(),
                outputPath,
                context)) {
            active2 = false;
            return false;
        }

        imageGate.open();

        if(captureSession != null)
            active2 = true;

        return true;
    }

    /**
     * Sorts in place, largest area first, with ties going to the wider size. Example: 1600x900 and
     * 1440x1000 both cover 1,440,000 pixels, so 1600x900 comes first, and 1280x720 comes before
     * 640x480.
     */
    public final void sortSizes(List<Size> supportedSizes) {
        Collections.sort(supportedSizes, new Comparator<Size>() {
            @Override
            public int compare(Size lh, Size rh) {
                int wa = lh.getWidth();
                int ha = lh.getHeight();
                int wb = rh.getWidth();
                int hb = rh.getHeight();
                int a = wa * ha;
                int b = (wb * hb);
                return a < b ? 1 : a > b ? -1
                        : lh.getWidth() < rh.getWidth() ? 1 : lh.getWidth() > rh.getWidth() ? -1 : 0;
            }
        });
        for (Size size : supportedSizes) {
            int w = size.getWidth();
            int h = size.getHeight();
        }
    }

    /**
     * Runs on the background handler thread for each image the reader has ready. After waiting on
     * imageGate and checking the reader still exists, it keeps the gate closed for the rest of the
     * work. Inactive frames are only counted. Active ones are copied into one array of
     * width*height*3/2 bytes, Y rows without padding then chroma, which goes to the encoder when
     * recording and as a copy to FrameThread; the gate is reopened at the end.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        imageGate.block();
        if(this.imageReader == null)
            return;

        imageGate.close();
        if(firstFrameTime == 0)
            firstFrameTime = System.currentTimeMillis();
        long currentTime = System.currentTimeMillis();
        frameCount2++;
        if(!active2) {
            imageGate.open();
            return;
        }

        final Image image = reader.acquireNextImage();
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        final int rowStride = image.getPlanes()[0].getRowStride();
        int width = imageWidth;
        int height = imageHeight;
        int rowStride2 = image.getPlanes()[1].getRowStride();
        int pixelStride2 = image.getPlanes()[1].getPixelStride();
        // there is something abominably evil going on here with 4:2:0
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        byte[] yuvBytes = null;
        byte[] yBytes = null;
        byte[] uBytes = null;
        byte[] vBytes = null;
        byte[] uBytes2 = null;
        byte[] vBytes2 = null;
        // The chroma copy is picked from the U plane's row stride: a row stride of 2 takes the
        // row-copy branch, any other value the sample-by-sample branch.
        boolean interleaved = (rowStride2 == 2);
        int n = 0;
        // Layout offsets, for example at 640x480: Y fills 307200 bytes and fourN is 76800, so the
        // chroma regions start at 307200 and 384000 and the array holds 460800 bytes.
        int offsetY = width * height;
        int fourN = offsetY / 4;
        int remaining = uBuffer.remaining();
        int fourNPlus1 = offsetY + fourN;
        int fourNPlus2 = fourNPlus1 + fourN;
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        try {
            // TODO: reuse this
            // We know how big our Y plane is.
            yuvBytes = new byte[(fourNPlus2)]; // 12 bits per pixel
            yBytes = new byte[(yBuffer.remaining())];
            yBuffer.get(yBytes, 0, yBuffer.remaining());

            if(interleaved) {
                uBytes = new byte[(uBuffer.remaining())];
                uBuffer.get(uBytes, 0, uBuffer.remaining());
                vBytes = new byte[(vBuffer.remaining())];
                vBuffer.get(vBytes, 0, vBuffer.remaining());
            } else {
                uBytes2 = new byte[(uBuffer.remaining())];
                uBuffer.get(uBytes2, 0, uBuffer.remaining());
                vBytes2 = new byte[(vBuffer.remaining())];
                vBuffer.get(vBytes2, 0, vBuffer.remaining());
            }
        } catch (Exception e) {
            e.printStackTrace();
            yuvBytes = null;
        }

        if (yuvBytes != null) {
            int i1 = 0;
            for (l = 0; l < height; ++l) {
                // Copies width bytes per row while stepping the source by rowStride, which drops
                // row padding; a row stride of 704 at width 640 skips 64 bytes per row.
                System.arraycopy(yBytes, i1, yuvBytes, j, width);
                i1 += rowStride;
                j += width;
            }
            if(interleaved){
                // Copies width/4 bytes from each of height rows of U into the first chroma region,
                // and likewise V into the second; at 640x480 that is 160 bytes times 480 rows,
                // 76800, exactly fourN each.
                for (k = 0; k < height; ++k) {
                    System.arraycopy(uBytes, k * rowStride2, yuvBytes, offsetY + (k * (width / 4)), width / 4);
                }
                for (i = 0; i < height; ++i) {
                    System.arraycopy(vBytes, i * rowStride2, yuvBytes, fourNPlus1 + (i * (width / 4)), width / 4);
                }
            }else {
                // Interleave the V and U samples after the Y plane
                n = 0;
                // Walks a half-resolution grid and writes V before U for each sample, as in NV21;
                // at 640x480 that is 240 by 320 pairs, 153600 bytes, filling the array from
                // offsetY to its end.
                for (int x = 0; x < height / 2; x++) {
                    for (int y = 0; y < width / 2; y++) {
                        int yvuPos = x * rowStride2 + y * pixelStride2; // U and V share the same strides
                        yuvBytes[offsetY + n] = (vBytes2[yvuPos]);
                        yuvBytes[offsetY + n + 1] = (uBytes2[yvuPos]);
                        n += 2;
                    }
                }
            }
        }

        // Closing the image returns its buffer to the reader's pool of 5; the data has already
        // been copied out.
        image.close();

        if (frameThread != null &&
                !frameThread.stopped.get()) {
            if (yuvBytes != null) {
                try {
                    // Frames reach the encoder only while recording, queued and then encoded
                    // without the final flag that closeCamera uses.
                    if (frameCount > 0) {
                        frameLock.acquire();
                        imageEncoder.queueFrame(yuvBytes);
                        imageEncoder.encodeFrame(false);
                    }
                } catch (Exception e) {
                    // Encoding failures are ignored
                } finally {
                    frameLock.release();
                }

                // Hand a copy of the frame to the processing thread if its lock is free
                try {
                    // Waits at most 30 ms for FrameThread's lock. On success any frame it has not
                    // yet taken is replaced by this one, so the worker always sees the newest; on
                    // timeout this frame is not passed on.
                    if(frameThread.writeLock.tryLock(30, TimeUnit.MILLISECONDS)) {
                        frameThread.frameData = new byte[yuvBytes.length];
                        System.arraycopy(yuvBytes, 0, frameThread.frameData, 0, yuvBytes.length);
                        frameThread.writeLock.unlock();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        imageGate.open();
    }

    /**
     * Returns a text dump of every characteristic of cameraId, or an empty string when the camera
     * service or the characteristics are unavailable. Each scalar becomes
     * "Name-<key>:Value-<value>;" on its own line; array elements are joined with "-" and ended
     * with ";" before the newline. Example: an array [0, 1, 2] gives "Name-<key>:Value-0-1-2;" and
     * [5] gives "Name-<key>:Value-5;", while an empty array adds only a newline.
     */
    @Override
    public String getName() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if(manager == null)
            return "";
        CameraCharacteristics characteristics;
        try {
            characteristics = manager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
            return "";
        }

        String ret = "";
        for(CameraCharacteristics.Key<?> key : characteristics.getKeys()) {
            Object value = characteristics.get(key);
            if (value.getClass().isArray()) {
                int length = Array.getLength(value);
                Class<?> cls = value.getClass().getComponentType();
                for (int i = 0; i < length; i++) {
                    Object v = Array.get(value, i);
                    if(i == 0) {
                        if(length == 1) {
                            ret += "Name-" + key.getName() + ":Value-" + v.toString() + ";";
                        }
                        else {
                            ret += "Name-" + key.getName() + ":Value-" + v.toString();
                        }
                    }else if(i < (length -1)){
                        ret += "-" + v.toString();
                    }else {
                        ret += "-" + v.toString() + ";";
                    }
                }
                ret += "\n";
            } else {
                ret += "Name-" + key.getName() + ":Value-" + value.toString() + ";\n";
            }
        }
        return ret;
    }

    /**
     * Maps index to an exposure compensation and restarts the repeating request: 100 picks the
     * upper limit if positive, -100 the lower limit if negative, and any other index, or a limit
     * that fails its test, uses 1. With a range of [-12, 12], 100 gives 12, -100 gives -12 and 0
     * gives 1. It needs a configured session.
     */
    @Override
    public void setCameraIndex(int index) {
        try {
            switch (index){
                case 100:
                    if(maxExposureCompensation > 0)
                        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                            maxExposureCompensation);
                    else
                        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 1);
                    break;
                case -100:
                    if(minExposureCompensation < 0)
                        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, minExposureCompensation);
                    else
                        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 1);
                    break;
                default:
                    requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 1);
                    break;
            }
            previewRequest = requestBuilder.build();
            captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Does nothing without an open device. Otherwise it resets the frame counters and, holding
     * cameraLock so it does not overlap a pending open, stops the repeating request, aborts
     * in-flight captures and closes the session; the session's onClosed then releases the reader
     * and closes the device. IllegalStateException from an already closed session is ignored, and
     * CameraAccessException is rethrown unchecked.
     */
    public final void closeCaptureSession() {
        if (cameraDevice == null) {
            return;
        }
        firstFrameTime = 0;
        frameCount2 = 0;
        try {
            cameraLock.acquire();
            if (null != captureSession && null != cameraDevice) {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
                captureSession.close();

            }
        } catch (IllegalStateException e) {
            // Session already closed
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
        } catch (CameraAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cameraLock.release();
        }
    }

    /**
     * true sets AE mode OFF and false sets it ON, then rebuilds the request and restarts the
     * repeating request; it needs a configured session.
     */
    public final void setAutoExposure(boolean auto){
        try {
        if(auto) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
        } else {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        }
        previewRequest = requestBuilder.build();
        captureSession.setRepeatingRequest(previewRequest, null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as closeCaptureSession, so it also ends with the device being closed through the
     * session's onClosed.
     */
    @Override
    public void stopPreview() {
        closeCaptureSession();
    }

}
