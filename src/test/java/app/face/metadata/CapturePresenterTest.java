/*
 * Runs two Robolectric tests of CapturePresenter. One checks how autocapture feedback codes map to
 * API feedback values, including the fallback code and null. The other builds a liveness session
 * for the Charlie4 workflow with the camera permission granted. It then checks that creating the
 * view with no usable front camera throws CameraInUse, and that teardown afterwards still returns
 * within ten seconds.
 */
package app.face.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.belvaza.face_liveness.api.FaceLiveness;
import com.belvaza.face_liveness.api.exceptions.FaceLivenessException;
import com.belvaza.video.AutocaptureFeedback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CapturePresenterTest {

    @Test
    public void mapsAutocaptureFeedbackToTheApiFeedback() {
        // The activity is only built, not set up, so it goes through no lifecycle callbacks before
        // the mapping calls.
        CapturePresenter presenter = new CapturePresenter(Robolectric.buildActivity(Activity.class).get());
        assertEquals(FaceLiveness.AutoFeedback.COMPLIANT_IMAGE,
                presenter.toFeedbackResult(AutocaptureFeedback.COMPLIANT_IMAGE).getFeedback());
        assertEquals(FaceLiveness.AutoFeedback.TOO_MUCH_BLUR,
                presenter.toFeedbackResult(AutocaptureFeedback.TOO_MUCH_BLUR).getFeedback());
        assertEquals(FaceLiveness.AutoFeedback.FACIAL_SHADOWING,
                presenter.toFeedbackResult(AutocaptureFeedback.FACIAL_SHADOWING).getFeedback());
        assertEquals(FaceLiveness.AutoFeedback.UNNATURAL_LIGHTING_COLOR,
                presenter.toFeedbackResult(AutocaptureFeedback.UNNATURAL_LIGHTING_COLOR).getFeedback());
        // codes with no API counterpart are reported as no face
        assertEquals(FaceLiveness.AutoFeedback.NO_FACE_DETECTED,
                presenter.toFeedbackResult(AutocaptureFeedback.CAPTURE_IMAGE).getFeedback());
        // A null code gives a null result rather than a default feedback.
        assertNull(presenter.toFeedbackResult(null));
    }

    @Test
    public void createViewWithoutUsableFrontCameraThrowsCameraInUse() throws Exception {
        // setup() takes this activity through create, start and resume, unlike the bare activity
        // in the first test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The face model is a static property set before the session exists; the Charlie4 workflow
        // lists "mobile" among its supported models.
        FaceLiveness.setStaticProperty(FaceLiveness.StaticPropertyTag.FACE_MODEL, "mobile");
        LivenessSession session = new LivenessSession(activity.getApplication());
        // Both callbacks are no-ops set ahead of setWorkflow and bind.
        session.feedbackCallback = result -> { };
        session.workflowStateCallback = (state, message) -> { };
        session.setWorkflow(activity, "Charlie4", "");
        CapturePresenter presenter = new CapturePresenter(activity);
        presenter.bind(session, activity);
        try {
            // The Robolectric environment supplies no usable front camera here, so this call must
            // throw.
            presenter.onCreateView(activity);
            fail("no camera was available");
        } catch (FaceLivenessException e) {
            // Only CameraInUse passes: another error code fails the assert, and another exception
            // type escapes and fails the test.
            assertEquals(FaceLivenessException.ErrorCode.CameraInUse, e.getErrorCode());
        }
        // Teardown goes ahead after the failed view creation. It runs on a thread of its own, so
        // that a teardown waiting for good fails the test.
        FutureTask<Void> teardown = new FutureTask<>(presenter::onDestroy, null);
        // FutureTask wraps onDestroy with a null result so that get can wait on it with a timeout.
        Thread thread = new Thread(teardown);
        // As a daemon, the thread cannot keep the test JVM alive if onDestroy never returns.
        thread.setDaemon(true);
        thread.start();
        // After ten seconds get throws TimeoutException and fails the test; an exception from
        // onDestroy arrives as ExecutionException.
        teardown.get(10, TimeUnit.SECONDS);
    }
}
