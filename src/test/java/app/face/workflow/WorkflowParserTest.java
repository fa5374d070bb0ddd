package app.face.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belvaza.video.FaceDetectionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkflowParserTest {

    @Test
    public void readsNamedWorkflowAndItsProfilesFromAssets() {
        Context context = RuntimeEnvironment.getApplication();
        WorkflowParser parser = new WorkflowParser("workflows/workflows.json");
        String workflows = WorkflowParser.readAsset(context, "workflows/workflows.json", false);

        assertTrue(parser.parseWorkflow(context, workflows, "Charlie4"));
        CaptureConfig config = CaptureConfig.getInstance();
        assertEquals("Charlie4", config.profileType);
        assertEquals(4, config.maxTransmittedFrames);
        assertEquals(3, config.compliantFramesBeforeCollection);
        assertEquals(FaceDetectionMode.DOMINANT_FACE_BY_SIZE, config.faceDetectionMode);
        assertTrue(config.supportedModels.contains("mobile"));
        assertTrue(config.clientProfile.startsWith("<profile name=\"client_face\">"));
    }

    @Test
    public void rejectsUnknownWorkflowAndServerTextThatIsNoJson() {
        Context context = RuntimeEnvironment.getApplication();
        WorkflowParser parser = new WorkflowParser("workflows/workflows.json");
        String workflows = WorkflowParser.readAsset(context, "workflows/workflows.json", false);

        assertFalse(parser.parseWorkflow(context, workflows, "Golf"));
        assertFalse(parser.parseWorkflow(context, "not json####<profile name=\"c\"/>", "Server"));
    }
}
