/*
 * When run, sets drainRequested, feedbackReady and captureTriggered to true on the model it was
 * built with, and does nothing else.
 */
package app.face.workflow;

import com.belvaza.face_liveness.model.FaceCaptureModel;

/** Sets the model's capture state flags. */
public class CaptureStateReset implements Runnable {
    public final FaceCaptureModel model;

    public CaptureStateReset(FaceCaptureModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        model.drainRequested.set(true);
        model.feedbackReady.set(true);
        model.captureTriggered.set(true);
    }
}
