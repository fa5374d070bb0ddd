package camera.preview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Camera lookups for both camera APIs, and the NV21 to RGB conversion the frame checks use.
 */
@SuppressWarnings("deprecation")
public final class CameraUtils {

    private CameraUtils() {
    }

    /**
     * @param facing CameraCharacteristics.LENS_FACING_FRONT or LENS_FACING_BACK
     * @return the numeric Camera2 id of the first camera facing that way, or -1
     */
    public static int findCamera2IdByFacing(Activity activity, int facing) {
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return Integer.parseInt(id);
                }
            }
        } catch (CameraAccessException | NumberFormatException e) {
            return -1;
        }
        return -1;
    }

    /** @return true if the Camera2 camera reports the FULL hardware level or better */
    public static boolean supportsFullHardwareLevel(Activity activity, int cameraId) {
        if (cameraId < 0) return false;
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            Integer level = manager.getCameraCharacteristics(String.valueOf(cameraId))
                    .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            return level != null && (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                    || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);
        } catch (CameraAccessException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @param facing Camera.CameraInfo.CAMERA_FACING_FRONT or CAMERA_FACING_BACK
     * @return the Camera id of the first camera facing that way, or -1
     */
    public static int findCameraIdByFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return id;
        }
        return -1;
    }

    public static int findFrontCameraId() {
        return findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Converts an NV21 frame to packed R,G,B bytes (rgbOut, w*h*3) and ARGB ints (argbOut, w*h).
     */
    public static void convertNv21ToRgb(byte[] rgbOut, int[] argbOut, byte[] nv21, int width, int height) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xff) - 128;
                int u = (nv21[uvIndex + 1] & 0xff) - 128;
                int y1192 = 1192 * luma;
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                int i = y * width + x;
                rgbOut[i * 3] = (byte) r;
                rgbOut[i * 3 + 1] = (byte) g;
                rgbOut[i * 3 + 2] = (byte) b;
                argbOut[i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
