/*
 * Drives FaceLiveness end to end under Robolectric. One test registers fake cameras, grants camera
 * permission and adds an accelerometer, then initializes the library and wires its callbacks into
 * a view. It feeds synthetic NV21 preview frames with upright accelerometer readings until the
 * workflow reports COMPLETE, then reads the JSON server package. The other test checks that an
 * unknown face model is refused before any initialization callback. Initialization must finish,
 * with its properties set, before the view and workflow calls, which follow a fixed order: view
 * allocation, callbacks, workflow choice, binding, view creation, start, surface, resume.
 */
package com.belvaza.face_liveness.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.belvaza.face_liveness.R;
import com.belvaza.face_liveness.api.exceptions.FaceLivenessException;
import com.belvaza.face_liveness.api.interfaces.WorkflowStateCallback;
import com.belvaza.face_liveness.model.FaceCaptureModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.face.metadata.CapturePresenter;
import camera.preview.CameraPreview;

@RunWith(RobolectricTestRunner.class)
public class FaceLivenessWorkflowTest {

    /** An NV21 frame: dark background, a lit and textured face area in the middle. */
    static byte[] faceFrame(int w, int h) {
        // NV21 holds a full-size luma plane followed by interleaved chroma of half that size, so
        // the array is 1.5 bytes per pixel; for 480 by 640 that is 307200 luma bytes plus 153600
        // chroma bytes, 460800 in all.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // dx and dy scale the offset from the centre by the ellipse's half-axes, a quarter
                // of the width and 0.42 of the height, so for 480 by 640 the face reaches 120
                // pixels either side horizontally and about 269 vertically.
                double dx = (x - w / 2.0) / (w * 0.25), dy = (y - h / 2.0) / (h * 0.42);
                // A pixel belongs to the face when it lies inside that ellipse, that is when the
                // scaled squared distance is below one.
                boolean face = dx * dx + dy * dy < 1;
                // Face pixels alternate between luma 130 and 170 in 3 by 3 blocks; for example x 0
                // to 2 on rows 0 to 2 give 130 and x 3 to 5 on those rows give 170, while the
                // background stays at a flat 40.
                nv21[y * w + x] = (byte) (face ? 130 + ((x / 3 + y / 3) % 2) * 40 : 40);
            }
        }
        // Every chroma byte is 128, the neutral value, so the frame has no colour and only the
        // luma pattern carries content.
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void capturesFramesIntoServerPackage() throws Exception {
        // Robolectric has no cameras by default, so one back camera at id 0 and one front camera
        // at id 1 are registered.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The permission is granted on the application, which is the context handed to
        // FaceLiveness.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow SensorManager so it can be found and
        // registered, and the loop below feeds it readings.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        // as com.zenvovo.facial_biometric's LivenessPresenter does
        CountDownLatch initialized = new CountDownLatch(1);
        // The face model is a static property, set before the instance is made; setting it does
        // not throw even for an unknown model, as the second test shows.
        FaceLiveness.setStaticProperty(FaceLiveness.StaticPropertyTag.FACE_MODEL, "mobile");
        FaceLiveness api = new FaceLiveness(activity.getApplication());
        // Initialization reports through onInitializationComplete; the properties are set there,
        // before the latch is released, so they are in place once the test continues.
        api.initializeFaceLivenessLibrary(new FaceLiveness.LivenessActivityPresenter() {
            @Override
            public void onInitializationComplete(FaceLiveness.InitializationError result) {
                try {
                    api.setProperty(FaceLiveness.PropertyTag.USERNAME, "acme");
                    api.setProperty(FaceLiveness.PropertyTag.CONSTRUCT_IMAGE, false);
                    api.setProperty(FaceLiveness.PropertyTag.TIMEOUT, 360.0);
                    api.setProperty(FaceLiveness.PropertyTag.CAPTURE_ON_DEVICE, true);
                } catch (Exception e) {
                    // A failing setProperty ends the callback before countDown, so the await below
                    // then times out and fails.
                    throw new AssertionError(e);
                }
                // Only NO_ERROR releases the latch; any other result leaves it closed and the
                // await fails after 10 seconds.
                if (result == FaceLiveness.InitializationError.NO_ERROR) initialized.countDown();
            }

            @Override
            public WeakReference<FaceLiveness> getLivenessComponentApi() {
                // Each call wraps the same api in a new WeakReference; the test itself holds the
                // strong reference.
                return new WeakReference<>(api);
            }
        });
        assertTrue(initialized.await(10, TimeUnit.SECONDS));

        // A CopyOnWriteArrayList lets workflow states be appended from another thread while the
        // loop below reads the list.
        List<WorkflowStateCallback.WorkflowState> states = new CopyOnWriteArrayList<>();
        api.AllocateFaceLivenessView(activity.getApplication());
        api.setWorkflowStateCallback((state, message) -> states.add(state));
        // The canvas, feedback and position callbacks are set but ignore their events; only
        // workflow states are checked.
        api.setCanvasUpdateCallback((canvas, area, scale) -> { });
        api.setFeedbackCallback(result -> { });
        api.setDevicePositionCallback(position -> { });
        FrameLayout frame = new FrameLayout(activity);
        // The frame becomes the activity's content, so the views built into it are attached to a
        // window.
        activity.setContentView(frame);
        api.selectWorkflow(activity, "Charlie4", "");
        api.bindFaceLivenessApi(frame, activity);
        api.onCreateView(activity, frame);
        api.onStart();
        // The preview TextureView is looked up inside the frame, so it is there only once
        // onCreateView has filled the frame.
        TextureView preview = frame.findViewById(R.id.camera_preview);
        // Robolectric never creates a real surface, so the listener is told directly that a 480 by
        // 640 texture is available, before onResume.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        api.onResume();

        FaceCaptureModel model = FaceCaptureModel.getInstance();
        // The preview source is reached by casts through the model singleton's listener, to read
        // its capture flag, preview size and camera.
        CameraPreview source = (CameraPreview) ((CapturePresenter) model.listener).previewSource;
        // One 10 second deadline covers both waits below, first for capture to start and then for
        // the workflow to complete.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!source.frameCapturing && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // The fake frame is built at the preview size the source chose, so its byte count is that
        // of a real frame at that size.
        Camera.Size size = source.previewSize;
        byte[] face = faceFrame(size.width, size.height);
        while (!states.contains(WorkflowStateCallback.WorkflowState.COMPLETE) && System.currentTimeMillis() < deadline) {
            // the device held upright: in position
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.8f, 0f}).build());
            // Each frame is a fresh copy of the same pattern, so no delivered buffer is shared
            // with an earlier one.
            shadowOf(source.camera).invokePreviewCallback(face.clone());
            // Advancing the main looper's clock by 50 ms runs tasks posted there, and the short
            // real sleep gives background threads time to handle the frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The list of states is the failure message, showing how far the workflow got.
        assertTrue(states.toString(), states.contains(WorkflowStateCallback.WorkflowState.COMPLETE));

        // The server package is a JSON string whose video object holds the metadata and the
        // captured frames.
        JSONObject video = new JSONObject(api.getServerPackage()).getJSONObject("video");
        // The username comes from the USERNAME property set in the initialization callback.
        assertEquals("acme", video.getJSONObject("meta_data").getString("username"));
        JSONArray frames = video.getJSONObject("workflow_data").getJSONArray("frames");
        // The completed capture yields exactly four frames.
        assertEquals(4, frames.length());
        // Flag 0 is Base64.DEFAULT; the decoded bytes must open with the JPEG start-of-image
        // marker 0xFF 0xD8.
        byte[] jpeg = android.util.Base64.decode(frames.getJSONObject(0).getString("data"), 0);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void initializationWithUnknownFaceModelFails() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceLiveness.setStaticProperty(FaceLiveness.StaticPropertyTag.FACE_MODEL, "no_such_model");
        FaceLiveness api = new FaceLiveness(activity.getApplication());
        List<FaceLiveness.InitializationError> results = new CopyOnWriteArrayList<>();
        try {
            api.initializeFaceLivenessLibrary(new FaceLiveness.LivenessActivityPresenter() {
                @Override
                public void onInitializationComplete(FaceLiveness.InitializationError result) {
                    results.add(result);
                }

                @Override
                public WeakReference<FaceLiveness> getLivenessComponentApi() {
                    return new WeakReference<>(api);
                }
            });
            // Reached only if initialization returned normally; an AssertionError is not caught by
            // the FaceLivenessException handler, so it fails the test.
            throw new AssertionError("initialization started");
        } catch (FaceLivenessException e) {
            // the model is not among assets/config_data, so no initialization thread starts
            assertEquals(FaceLivenessException.ErrorCode.InvalidProperty, e.getErrorCode());
        }
        // The callback never ran, so no result was reported.
        assertTrue(results.isEmpty());
    }
}
