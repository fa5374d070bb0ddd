package com.zenvovo.facial_biometric.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.TextureView;

import app.face.metadata.CapturePresenter;
import camera.preview.CameraPreview;
import com.belvaza.face_liveness.model.FaceCaptureModel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The host's part of a face capture, for the screens that run one: the phone held upright, the
 * face in front of the camera; and the app's image encryption, as TheApp's delegate does it.
 */
public final class FaceTestSupport {

    private FaceTestSupport() {
    }

    /** The accelerometer the capture checks the phone's position with. */
    public static Sensor accelerometer() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        return accelerometer;
    }

    /**
     * Frames of a face (moving, or the same frame again) until the condition holds, 20 s at most.
     */
    public static void captureFace(Activity activity, Sensor accelerometer, boolean moving, BooleanSupplier until)
            throws InterruptedException {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        TextureView preview = activity.findViewById(com.belvaza.face_liveness.R.id.camera_preview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        CameraPreview source = (CameraPreview) ((CapturePresenter) FaceCaptureModel.getInstance().listener).previewSource;
        int frame = 0;
        long deadline = System.currentTimeMillis() + 20_000;
        while (!until.getAsBoolean() && System.currentTimeMillis() < deadline) {
            if (source.frameCapturing) {
                shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.8f, 0f}).build());
                shadowOf(source.camera).invokePreviewCallback(face(source.previewSize, moving ? frame++ : 0));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** An NV21 frame: a lit, textured oval on a dark background; the texture moves with shift. */
    private static byte[] face(Camera.Size size, int shift) {
        int w = size.width, h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double dx = (x - w / 2.0) / (w * 0.25), dy = (y - h / 2.0) / (h * 0.42);
                nv21[y * w + x] = (byte) (dx * dx + dy * dy < 1 ? 130 + (((x + shift) / 3 + y / 3) % 2) * 40 : 40);
            }
        }
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        return nv21;
    }

    /** The image encrypted as TheApp's delegate does: the AES key unwrapped with the device key, AES-256-CBC behind a random IV. */
    public static byte[] encryptLikeTheApp(PrivateKey deviceKey, byte[] data, byte[] wrappedKey) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, deviceKey);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rsa.doFinal(wrappedKey), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = aes.doFinal(data);
            byte[] result = new byte[16 + encrypted.length];
            System.arraycopy(iv, 0, result, 0, 16);
            System.arraycopy(encrypted, 0, result, 16, encrypted.length);
            return result;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
