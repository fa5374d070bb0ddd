/*
 * Copies the classifier data asset named by model.pendingLabel from the config_data asset folder
 * into app-private storage. It then loads that file into a temporary Preface library instance and
 * releases the instance. The outcome goes to model.initListener: NO_ERROR on success, or an
 * InitializationError code otherwise. Each failure path sets model.ready to false; success leaves
 * ready unchanged.
 */
package app.face.workflow;

import android.content.Context;
import android.util.Log;

import com.belvaza.face_liveness.api.FaceLiveness.InitializationError;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.preface.PrefaceJNI;

import face.quality.ImagingException;

import java.io.File;

public class PrefaceFileInit implements Runnable {
    private static final String TAG = "face_capture_lab_tag";

    public final FaceCaptureModel model;
    public final Context context;

    public PrefaceFileInit(FaceCaptureModel model, Context context) {
        this.model = model;
        this.context = context;
    }

    @Override
    public void run() {
        String prefaceConfigData;
        String modelFileLocation = "config_data" + File.separator;

        modelFileLocation += model.pendingLabel;

        try {
            // Source and destination share the label, so label x copies config_data/x to
            // filesDir/x. Any exception while building this path is reported as ASSET_LOAD_ERROR.
            prefaceConfigData = context.getFilesDir() + File.separator + model.pendingLabel;
        } catch (Exception e) {
            model.initListener.onInitializationResult(InitializationError.ASSET_LOAD_ERROR);
            model.ready = false;
            return;
        }
        if (!FaceCaptureModel.copyAssetToFile(context, modelFileLocation, prefaceConfigData)) {
            Log.e(TAG, "Failed to find ERT file: " + prefaceConfigData);
            model.initListener.onInitializationResult(InitializationError.ASSET_LOAD_ERROR);
            model.ready = false;
            return;
        }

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

                prefaceJNI.setClassifierDataFile(prefaceConfigData);
                // These steps sit in their own try so the finally below destroys the native
                // instance even when setup throws. The outer catch then maps a setup
                // ImagingException to INTERNAL_INIT_ERROR, unlike the licence error used when
                // construction itself fails.
                prefaceJNI.initClassifierPool(3);
            } finally {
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
