package camera.preview;

import android.hardware.Camera;

/**
 * Notes when the camera starts moving its lens, so a focus run has a start time.
 */
@SuppressWarnings("deprecation")
public class AutoFocusMoveAdapter implements Camera.AutoFocusMoveCallback {
    private final CameraPreview preview;

    public AutoFocusMoveAdapter(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        if (start) preview.autoFocusStartTime = System.currentTimeMillis();
    }
}
