/*
 * Runs the same library check as PrefaceFileInit but copies no asset, so it never reports
 * ASSET_LOAD_ERROR. Each failure sets model.ready to false and reports a code through
 * model.initListener. Success reports NO_ERROR and leaves ready unchanged.
 */
package app.face.workflow;

import android.content.Context;
import android.util.Log;

import com.belvaza.face_liveness.api.FaceLiveness.InitializationError;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.preface.PrefaceJNI;

import face.quality.ImagingException;

/**
 * Async utility class that initializes the Preface library with the legacy classifier data.
 */
public class PrefaceLegacyInit implements Runnable {
    private static final String TAG = "face_capture_lab_tag";

    public final FaceCaptureModel model;
    public final Context context;

    public PrefaceLegacyInit(FaceCaptureModel model, Context context) {
        this.model = model;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            PrefaceJNI prefaceJNI;
            try {
                prefaceJNI = new PrefaceJNI();
            } catch (ImagingException ex) {
                // A library failure at construction time is reported as an expired licence
                model.initListener.onInitializationResult(InitializationError.LICENSE_EXPIRATION_ERROR);
                model.ready = false;
                return;
            } catch (Exception ex) {
                // Catches any other exceptions
                model.initListener.onInitializationResult(InitializationError.INTERNAL_INIT_ERROR);
                model.ready = false;
                return;
            }
            try {
                PrefaceJNI.getVersionStringNative();

                // Passes the fixed name "legacy" where PrefaceFileInit passes a copied file path;
                // the pool size is 3 in both.
                prefaceJNI.setClassifierDataFile("legacy");
                prefaceJNI.initClassifierPool(3);
            } finally {
                // This runs whether or not setup threw, so the native instance is released in both
                // cases. A setup ImagingException then reaches the catch below and is reported as
                // INTERNAL_INIT_ERROR.
                prefaceJNI.destroy();
            }
        } catch (ImagingException ex) {
            Log.e(TAG, "PrefaceJNI library failure: " + ex.getMessage());
            model.ready = false;
            model.initListener.onInitializationResult(InitializationError.INTERNAL_INIT_ERROR);
            return;
        }

        //Calling onInitializationResult with NO_ERROR when everything goes sucessfully
        if (model.initListener != null)
        model.initListener.onInitializationResult(InitializationError.NO_ERROR);
    }
}
