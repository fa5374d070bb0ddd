/*
 * Abstract base for a camera preview back end. Subclasses implement opening, previewing, pausing,
 * frame capture, switching and releasing, and report through the StateListener held in listener.
 * Public fields hold the camera index, mirroring, readiness, activity, pause state, offset and
 * zoom. The only concrete logic is setActive and getCameraIndex.
 */
package app.liveness.camera;

import android.app.Activity;
import android.content.Context;

import app.liveness.callback.FrameProcessor;
import com.belvaza.cameracommon.views.AspectTextureView;

public abstract class PreviewController {
    public int cameraIndex;
    public boolean flipped = false;
    public StateListener listener;
    public int frameCount = 0;
    public boolean ready = false;
    public boolean active = false;
    public boolean paused = false;
    public float offset = 0.0f;
    public float zoom = 1.0f;

    /**
     * Callbacks for errors with a code and message, preview sizes, capture state changes and
     * camera field setup.
     */
    public interface StateListener {
        void presentError(int code, String message);

        void setPreviewSize(int actualW, int actualH, int w, int h);

        void updateVideoState(boolean capturing);

        void configureCameraFields();
    }

    public abstract void closeCamera();

    public abstract void init(Context context);

    public abstract void open(Activity activity, int cameraId);

    public abstract void pauseCapture();

    public abstract byte[] captureFrame();

    public abstract void takePicture();

    public abstract void resumeCapture();

    public abstract void releaseCamera();

    public abstract void setCameraIndex(int index);

    public abstract void setFrontFacing(boolean frontFacing);

    public abstract void setPreviewView(AspectTextureView textureView);

    public abstract void stopPreview();

    public abstract void startPreview();

    public abstract void setFlipped(Boolean flipped);

    public abstract void setFrameCallback(FrameProcessor frameProcessor);

    public abstract void switchCamera();

    public abstract void setReady(boolean ready);

    public abstract boolean setConfig(String key, boolean value);

    public abstract String getName();

    public void setActive(boolean active) {
        // Preview starts only on an inactive-to-active change, so repeated setActive(true) calls
        // do not restart it, and setActive(false) only clears the flag without stopping preview.
        if (active && !this.active) {
            startPreview();
        }
        // The flag is updated after startPreview, so startPreview still sees active as false.
        this.active = active;
    }

    public int getCameraIndex() {
        return this.cameraIndex;
    }
}
