package camera.preview;

import android.hardware.Camera;

/**
 * Ends the focus run the preview started: the start time is cleared once the camera has focused.
 */
@SuppressWarnings("deprecation")
public class AutoFocusAdapter implements Camera.AutoFocusCallback {
    private final CameraPreview preview;

    public AutoFocusAdapter(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) preview.autoFocusStartTime = -1;
    }
}
