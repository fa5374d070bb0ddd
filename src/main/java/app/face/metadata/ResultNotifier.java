/*
 * Defers delivery of a capture result to a later run, for example on another thread. The
 * constructor stores a controller, a weak reference and a numeric value, all final. run passes the
 * reference and value to the controller's processCapture, then resets the FaceCaptureModel
 * instance when one exists.
 */
package app.face.metadata;

import com.belvaza.face_liveness.model.FaceCaptureModel;

import java.lang.ref.WeakReference;

public class ResultNotifier implements Runnable {
    public final WeakReference reference;
    public final LivenessCaptureController controller;
    public final double value;

    public ResultNotifier(LivenessCaptureController livenessCaptureController, WeakReference weakReference, double value) {
        this.controller = livenessCaptureController;
        this.reference = weakReference;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.controller.processCapture(this.reference, this.value);
        // The reset always runs after processCapture, and is skipped when no model instance exists.
        if (FaceCaptureModel.getInstance() != null) {
            FaceCaptureModel.getInstance().resetCapture();
        }
    }
}
