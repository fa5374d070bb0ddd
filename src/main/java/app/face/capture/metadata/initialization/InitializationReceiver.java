package app.face.capture.metadata.initialization;

import com.belvaza.face_liveness.api.FaceLiveness;

/**
 * Receives the outcome of the library initialization.
 */
public interface InitializationReceiver {
    void onInitializationResult(FaceLiveness.InitializationError error);
}
