/*
 * Tests WorkflowParser against the bundled workflows/workflows.json asset. Parsing a named
 * workflow fills the shared CaptureConfig singleton. Unknown names and non-JSON server text are
 * rejected. A server workflow brings its own client thresholds. Every parse overwrites what the
 * previous one left in the singleton, and the last test depends on this order.
 */
package app.face.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.belvaza.video.FaceDetectionMode;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkflowParserTest {

    @Test
    public void readsNamedWorkflowAndItsProfilesFromAssets() {
        Context context = RuntimeEnvironment.getApplication();
        WorkflowParser parser = new WorkflowParser("workflows/workflows.json");
        // The asset text is read once and reused for every parse in the test.
        String workflows = WorkflowParser.readAsset(context, "workflows/workflows.json", false);

        // parseWorkflow returns true on success and leaves its result in
        // CaptureConfig.getInstance(), which the asserts below read.
        assertTrue(parser.parseWorkflow(context, workflows, "Charlie4"));
        CaptureConfig config = CaptureConfig.getInstance();
        assertEquals("Charlie4", config.profileType);
        // These expected values are those of the Charlie4 entry in the asset, so editing the asset
        // means editing them too.
        assertEquals(4, config.maxTransmittedFrames);
        assertEquals(3, config.compliantFramesBeforeCollection);
        assertEquals(FaceDetectionMode.DOMINANT_FACE_BY_SIZE, config.faceDetectionMode);
        assertTrue(config.supportedModels.contains("mobile"));
        // The client profile is kept as XML text that starts with the client_face profile element.
        assertTrue(config.clientProfile.startsWith("<profile name=\"client_face\">"));
    }

    @Test
    public void rejectsUnknownWorkflowAndServerTextThatIsNoJson() {
        Context context = RuntimeEnvironment.getApplication();
        WorkflowParser parser = new WorkflowParser("workflows/workflows.json");
        String workflows = WorkflowParser.readAsset(context, "workflows/workflows.json", false);

        // Golf is no key in the asset, so the parse returns false.
        assertFalse(parser.parseWorkflow(context, workflows, "Golf"));
        // Under the name "Server" the given text is parsed as the workflow itself, so text that is
        // not JSON returns false.
        assertFalse(parser.parseWorkflow(context, "not json####<profile name=\"c\"/>", "Server"));
    }

    @Test
    public void serverWorkflowKeepsItsClientThresholdsAndRejectsAnUnknownDetectionMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkflowParser parser = new WorkflowParser("workflows/workflows.json");
        String workflows = WorkflowParser.readAsset(context, "workflows/workflows.json", false);
        // The Charlie4 entry is copied out of the asset JSON and edited, then passed as server
        // text.
        JSONObject workflow = new JSONObject(workflows).getJSONObject("Charlie4");
        JSONObject messages = new JSONObject().put("low", "Too dark").put("high", "Too bright").put("minus1", "No face");
        // One threshold entry is added, for algorithm B2, with low, high and minus1 messages.
        workflow.put("client_algorithms_threshold", new JSONArray().put(new JSONObject().put("algorithm", "B2").put("messages", messages)));

        assertTrue(parser.parseWorkflow(context, workflow.toString(), "Server"));
        // The added B2 comes first and C1 follows; C1 is what the asset's Charlie4 alone gives, as
        // the last check shows.
        assertEquals(Arrays.asList("B2", "C1"), CaptureConfig.getInstance().clientAlgorithmThresholds);

        workflow.put("face_detection_mode", "NO_SUCH_MODE");
        // An unknown face_detection_mode name makes the whole parse fail.
        assertFalse(parser.parseWorkflow(context, workflow.toString(), "Server"));

        // A workflow without client thresholds drops those of the one before.
        assertTrue(parser.parseWorkflow(context, workflows, "Charlie4"));
        // Only C1 remains after the asset is parsed again, so B2 from the server workflow does not
        // carry over in the singleton.
        assertEquals(Arrays.asList("C1"), CaptureConfig.getInstance().clientAlgorithmThresholds);
    }
}
