/*
 * Process-wide face capture settings held in one lazily created singleton with public fields:
 * timings, face detection parameters, camera options, profile names and texts, and algorithm
 * lists. WorkflowParser fills the instance from getInstance in place. Algorithm entries come in
 * through addClientAlgorithm and addVideoAlgorithm. Both register each accepted name in
 * clientAlgorithmThresholds as well as in their own map or list. The inner classes are non-static,
 * so creating one needs an enclosing instance, as in captureConfig.new RealtimeAlgorithm(...).
 */
package app.face.workflow;

import com.belvaza.video.FaceDetectionMode;

import java.util.ArrayList;
import java.util.HashMap;

public class CaptureConfig {

    /**
     * This field is public and non-final. getInstance creates an instance only while it is null,
     * so assigning this field replaces the shared configuration for every later caller.
     */
    public static CaptureConfig instance;
    public String getSettingsBasePath() { return LivenessConfig.getInstance().licenseKey; }
    public boolean livenessEnabled = false;
    public boolean sensorDataCollection = false;
    public boolean faceLivenessFusionScoreEnabled = false;
    public boolean prefaceEnabled = true;
    public double collectionDuration,imageInterval,streamDuration;
    public int compliantFramesBeforeCollection, jpegQualityLevel = 75, maxTransmittedFrames, serverAutocaptureMinimumFrameCount;
    public String clientProfileName,serverProfileName = "mobile_auth_server_1.0.xml",direction,clientProfile,serverProfile;
    public double faceDetectionMinSize = 0.3, faceDetectionMaxSize = 1.0, faceDetectionGranularity = 0.2, faceDetectionSensitivity = 0.7;
    public float clientZoom = 1.0f, cameraZoom = 1.0f;
    public boolean useBackCamera;
    public String profileType;
    public FaceDetectionMode faceDetectionMode = FaceDetectionMode.LOCKED_FACE_BY_SIZE;
    /**
     * The list is created here and not in the constructor because field initializers run before
     * the constructor body, and the body starts by calling clearClientFaceEvents on it.
     */
    public ArrayList<String> clientFaceEvents = new ArrayList<>();
    public ArrayList<String> clientAlgorithmThresholds;
    public HashMap<String, AlgorithmMessages>thresholdMessages;
    public ArrayList<VideoAlgorithm>videoAlgorithms;
    public ArrayList<RealtimeAlgorithm>realtimeAlgorithms;
    public double evaluationTimeBeforeCollection, complianceTimeBeforeCollection;
    public double securityLevel, detectionSensitivity;
    public ArrayList<String> algorithmsDoNotFuse;
    public ArrayList<String> supportedModels;
    public double likelyToBeLiveThreshold;

    public void clearClientFaceEvents() {
        clientFaceEvents.clear();
    }
    /**
     * These are the defaults until a parse runs. parseWorkflow may replace some of them with its
     * own fallbacks; for example, a missing collection_duration sets collectionDuration to 0
     * instead of 3.
     */
    public CaptureConfig() {
        clearClientFaceEvents();
        clientAlgorithmThresholds = new ArrayList<>();
        thresholdMessages = new HashMap<String, AlgorithmMessages>();
        videoAlgorithms = new ArrayList<>();
        realtimeAlgorithms = new ArrayList<>();
        useBackCamera = false;
        profileType = "unset";
        evaluationTimeBeforeCollection = 1.5;
        complianceTimeBeforeCollection = 0.0;
        securityLevel = 42.0;
        detectionSensitivity = 21.0;
        algorithmsDoNotFuse = new ArrayList<>();
        supportedModels = new ArrayList<>();
        sensorDataCollection = false;
        faceLivenessFusionScoreEnabled = false;
        likelyToBeLiveThreshold = 0.0;
        collectionDuration = 3;
        imageInterval = 0.2;
        prefaceEnabled = true;
        direction = "";
    }

    public static synchronized CaptureConfig getInstance() {
        if (instance == null) {
            instance = new CaptureConfig();
        }
        return instance;
    }
    public class AlgorithmMessages {
        public AlgorithmMessages(String low, String high, String minus1, int thriesh) {
            high.equalsIgnoreCase("Spoof");
        }
    }
    public class VideoAlgorithm {
        public String name;
        public double threshold;

        public VideoAlgorithm(String name, double threshold) {
            this.name = name;
            this.threshold = threshold;
        }
    }

    public class RealtimeAlgorithm {
        public String name;
        public double threshold;
        public RealtimeAlgorithm(String algo, double thr) {
            name = algo;
            threshold = thr;
        }
    }

    /**
     * The guard checks thresholdMessages, not videoAlgorithms, so a name already added through
     * addClientAlgorithm is skipped here. The int threshold widens to the double field, so 5
     * becomes 5.0.
     */
    public void addVideoAlgorithm(String algo, int thr) {
        if (!thresholdMessages.containsKey(algo)) {
            clientAlgorithmThresholds.add(algo);
            videoAlgorithms.add(new VideoAlgorithm(algo, thr));
        }
    }
    /**
     * The first entry for a name wins. Adding "blink" twice leaves one key in thresholdMessages
     * and one "blink" in clientAlgorithmThresholds.
     */
    public void addClientAlgorithm(String algo, String low, String high, String minus1, int thr) {
        if (!thresholdMessages.containsKey(algo)) {
            clientAlgorithmThresholds.add(algo);
            thresholdMessages.put(algo, new AlgorithmMessages(low, high, minus1, thr));
        }
    }

    public String getServerProfileName() {
        return serverProfileName;
    }
}
