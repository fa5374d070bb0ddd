package camera.preview;

import android.hardware.Camera;

/**
 * Opens the preview's camera on the camera handler thread, then wakes the thread waiting on the
 * handler lock. A camera that cannot be opened stays null.
 */
@SuppressWarnings("deprecation")
public class CameraOpenTask implements Runnable {
    private final CameraPreview.CameraHandlerThread thread;

    public CameraOpenTask(CameraPreview.CameraHandlerThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        CameraPreview preview = thread.owner();
        try {
            preview.camera = Camera.open(preview.cameraId);
        } catch (RuntimeException e) {
            preview.camera = null;
        }
        synchronized (thread.lock) {
            thread.lock.notify();
        }
    }
}
