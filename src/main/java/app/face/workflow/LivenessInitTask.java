/*
 * Runs a one-time check that the native liveness library can be loaded and set up, and reports the
 * result through the capture model's initListener. It builds a PrefaceJNI object, loads the
 * "mobile" classifier data and a pool of classifiers, and then destroys the object again. Each
 * failure sets model.ready to false and reports an InitializationError. Only the full success path
 * reports NO_ERROR.
 */
package app.face.workflow;

import android.content.Context;
import android.util.Log;

import com.belvaza.face_liveness.api.FaceLiveness;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.preface.PrefaceJNI;

import app.face.metadata.LivenessSession;
import face.quality.ImagingException;

/**
 * Класс задачи инициализации алгоритмов.
 */
public class LivenessInitTask implements Runnable 
{
    /**
     * Контекст
     */
    final public Context context;

    /**
     * Модель захвата
     */
    final public FaceCaptureModel model;

    /**
     * Конструктор задачи инициализации
     *
     * @param model Обратная ссылка на модель, использующая задачу
     * @param context Контекст
     */
    public LivenessInitTask(FaceCaptureModel model, Context context) {
        // Both fields are final and public, so run() reads the model's initListener and writes its
        // ready flag straight through this reference.
        this.model = model;
        this.context = context;
    }

    @Override
    public void run() {
        // Exceptions thrown by the listener casts or by destroy() inside the inner handlers are
        // caught by the outer handler below rather than escaping the task.
        try
        {
            PrefaceJNI libObject;

            try
            {
                // A constructor ImagingException is reported as LICENSE_EXPIRATION_ERROR and any
                // other exception as INTERNAL_INIT_ERROR. Both paths return before the library is
                // used.
                libObject = new PrefaceJNI();
            }
            catch (ImagingException e)
            {
                ((LivenessSession.InitializationTask) model.initListener).onInitializationResult(FaceLiveness.InitializationError.LICENSE_EXPIRATION_ERROR);
                model.ready = false;
                return;
            }
            catch (Exception err)
            {
                // other type of initialization error
                ((LivenessSession.InitializationTask) model.initListener).onInitializationResult(FaceLiveness.InitializationError.INTERNAL_INIT_ERROR);
                model.ready = false;
                return;
            }

            try
            {
                PrefaceJNI.getVersionStringNative();
                // Initialize liveness model
                libObject.setClassifierDataFile("mobile");
                // Initialize classifier pool
                int poolSize = 3;
                // The pool size is fixed at three here and is not taken from the model or the
                // context.
                libObject.initClassifierPool(poolSize);
            }
            catch (Exception err)
            {
                ((LivenessSession.InitializationTask) model.initListener).onInitializationResult(FaceLiveness.InitializationError.INTERNAL_INIT_ERROR);
                // The library object exists by this point, so it is released before returning. The
                // constructor failure paths have nothing to release.
                libObject.destroy();
                model.ready = false;
                return;
            }

            // Clean up
            libObject.destroy();
        }
        catch (Exception e)
        {
            // failure while reporting or releasing the library
            Log.e("face_capture_lab_tag", "PrefaceJNI library failure: " + e.getMessage());
            model.ready = false;
            ((LivenessSession.InitializationTask) model.initListener).onInitializationResult(FaceLiveness.InitializationError.INTERNAL_INIT_ERROR);
            // Returning here skips the NO_ERROR report below, so a caller never gets both an error
            // and a success.
            return;
        }

        // If you got so far, that means that everything passed successfully
        if (model.initListener != null) 
            ((LivenessSession.InitializationTask) model.initListener).onInitializationResult(FaceLiveness.InitializationError.NO_ERROR);
    }
}
