package com.belvaza.face_liveness.api.interfaces;

import android.app.Activity;

import com.belvaza.face_liveness.api.exceptions.FaceLivenessException;

/**
 * Lifecycle of the liveness view as the API drives it.
 */
public interface LivenessPresenter {
    void onCreateView(Activity activity) throws FaceLivenessException;

    void onStart();

    void onResume() throws FaceLivenessException;

    void onPause() throws FaceLivenessException;

    void onDestroy();

    void onExposureUp();

    void onExposureDown();

    void onStopCapture();
}
