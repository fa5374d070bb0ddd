/*
 * Turns a JSON workflow description into settings on the CaptureConfig singleton. parseWorkflow
 * first splits optional profile texts off a Server-mode payload and picks the config object. It
 * then reads keys one by one into the shared instance, changing it in place. Most keys have their
 * own try block, so a missing or mistyped one is logged and the field keeps its earlier value or a
 * fixed fallback. The face detection settings and profile names are required, and losing any of
 * them makes the method return false. readAsset supplies profile text from the app's assets when
 * the payload has none.
 */
package app.face.workflow;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.belvaza.video.FaceDetectionMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowParser {
    private static final String TAG = "fetch_workflow_tag";

    /**
     * Returns false only when the text is not JSON, the mode object is absent, a required key is
     * missing or mistyped, or face_detection_mode names no constant. Fields written before such a
     * failure keep their new values, because the singleton changes as parsing goes.
     */
    public final boolean parseWorkflow(Context context, String workflowConfigAsText, String mode) {
        String clientProfile = null;
        String serverProfile = null;
        // Server workflows carry the client and server profiles after the workflow, separated by "####"
        if (mode.equals("Server")) {
            // String.split drops trailing empty parts. So "{...}####c####s" gives three parts,
            // while "{...}####" gives one and leaves both profiles null; the profiles are then
            // read from assets below.
            String[] profiles = workflowConfigAsText.split("####");
            workflowConfigAsText = profiles[0];
            if (profiles.length > 1) {
                clientProfile = profiles[1];
            }
            if (profiles.length > 2) {
                serverProfile = profiles[2];
            }
        }

        CaptureConfig captureConfig = CaptureConfig.getInstance();
        // This is assigned before the JSON is parsed, so it changes even when the method later
        // returns false.
        captureConfig.profileType = mode;
        try {
            JSONObject config = new JSONObject(workflowConfigAsText);
            // Outside Server mode the text holds one object per mode: with {"Active":{...}} and
            // mode Active, the inner object is read. A missing mode key throws to the outer catch,
            // which returns false.
            if (!mode.equals("Server")) {
                config = config.getJSONObject(mode);
            }

            try {
                // getInt accepts any numeric value and drops the fraction, so 2.5 becomes 2. On
                // failure the fallback 0 replaces the constructor default of 3.
                captureConfig.collectionDuration = config.getInt("collection_duration");
            } catch (Exception e) {
                captureConfig.collectionDuration = 0;
                Log.e(TAG,"Failed to parse Active "+e.getMessage());
            }

            try {
                // The fallback here is 0, not the constructor's 0.2. Below, preface_enabled falls
                // back to true and direction is reset the same way.
                captureConfig.imageInterval = config.getDouble("image_interval");
            } catch (Exception e) {
                captureConfig.imageInterval = 0;
                Log.e(TAG,"Failed to parse Active "+e.getMessage());
            }

            try {
                captureConfig.prefaceEnabled = config.getBoolean("preface_enabled");
            } catch (Exception e) {
                captureConfig.prefaceEnabled = true;
                Log.e(TAG,"Failed to parse Active "+e.getMessage());
            }

            try {
                captureConfig.direction = config.getString("direction");
            } catch (Exception e) {
                captureConfig.direction = "";
                Log.e(TAG,"Failed to parse Active "+e.getMessage());
            }

            try {
                JSONObject data_categories = new JSONObject();
                data_categories.put("capture_workflow", config.getString("data_category_capture_workflow"));
                data_categories.put("lighting_color", config.getString("data_category_lighting_color"));
                data_categories.put("lighting_intensity", config.getString("data_category_lighting_intensity"));
                data_categories.put("live", config.getString("data_category_live"));
                data_categories.put("spoof_type", config.getString("data_category_spoof_type"));
                data_categories.toString();
            } catch (Exception e) {
                Log.e(TAG,"Failed to parse data_category "+e.getMessage());
            }

            try {
                // The list is cleared only after the array is found, so a missing key keeps the
                // earlier events. Duplicates are dropped and first-seen order is kept, so
                // ["a","b","a"] gives [a, b].
                JSONArray arr = config.getJSONArray("client_face_events");
                captureConfig.clearClientFaceEvents();
                for (int i = 0; i < arr.length(); i++) {
                    String fe = arr.getString(i);
                    if (!captureConfig.clientFaceEvents.contains(fe)) {
                        captureConfig.clientFaceEvents.add(fe);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to parse client_face_events "+e.getMessage());
            }


            try {
                // These three collections are cleared before the key is read, so a missing or bad
                // array leaves them empty, unlike the face events above. An entry that fails
                // mid-array stops the loop, and the entries before it stay. realtimeAlgorithms is
                // not cleared here.
                captureConfig.clientAlgorithmThresholds.clear();
                captureConfig.thresholdMessages.clear();
                captureConfig.videoAlgorithms.clear();
                JSONArray camArr = config.getJSONArray("client_algorithms_threshold");
                for (int i = 0; i < camArr.length(); i++) {

                    JSONObject thr_obj = camArr.getJSONObject(i);
                    JSONObject msgs = thr_obj.getJSONObject("messages");

                    String algo = thr_obj.getString("algorithm");
                    String low = msgs.getString("low");
                    String high = msgs.getString("high");
                    String minus = msgs.getString("minus1");
                    // optInt returns 0 when threshold is absent or not numeric, so a bad threshold
                    // does not drop the entry. A missing algorithm name or messages object does
                    // throw and stops the loop.
                    int thr = thr_obj.optInt("threshold", 0);

                    captureConfig.addClientAlgorithm(algo, low, high, minus, thr);
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to parse client_algorithms_threshold "+e.getMessage());
            }

            try {
                // This runs after the clears above, so video entries from an earlier parse are
                // gone. addVideoAlgorithm skips names already added as client algorithms, and it
                // also appends accepted names to clientAlgorithmThresholds.
                JSONArray camArr = config.getJSONArray("video_algorithms");
                for (int i = 0; i < camArr.length(); i++) {

                    JSONObject thr_obj = camArr.getJSONObject(i);

                    String algo = thr_obj.getString("name");
                    int thr = thr_obj.optInt("threshold", 0);

                    captureConfig.addVideoAlgorithm(algo, thr);
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to parse video_algorithms: "+e.getMessage());
            }

            // The inner try blocks catch only JSONException, for optional keys. The required reads
            // from face_detection_min_size to server_profile_name have no inner catch and end the
            // method through the catch at the end of this block.
            try {
                try {
                    config.getBoolean("enable_liveness_on_device");
                } catch (JSONException e) {
                    Log.e(TAG,"Failed to parse diag workflow: "+e.getMessage());
                }
                try {
                    captureConfig.sensorDataCollection = config.getBoolean("sensor_data_collection");
                } catch (JSONException e) {
                    Log.e(TAG,"Failed to parse diag workflow: "+e.getMessage());
                }

                try {
                    JSONArray camArr = config.getJSONArray("realtime_algorithms");
                    // The list is cleared only once the array is found, so a missing key keeps the
                    // earlier realtime entries. There is no duplicate check here.
                    captureConfig.realtimeAlgorithms.clear();
                    for (int i = 0; i < camArr.length(); i++) {

                        JSONObject thr_obj = camArr.getJSONObject(i);

                        String algo = thr_obj.getString("name");
                        int thr = thr_obj.optInt("threshold", 0);

                        captureConfig.realtimeAlgorithms.add(captureConfig.new RealtimeAlgorithm(algo, thr));
                    }
                } catch (JSONException e) {
                    Log.e(TAG,"Failed to parse Realtime workflow: "+e.getMessage());
                }

                // These values are required. A missing or non-numeric one jumps to the closing
                // catch and returns false, and any sizes already assigned in this run keep their
                // new values.
                captureConfig.faceDetectionMinSize = config.getDouble("face_detection_min_size");
                captureConfig.faceDetectionMaxSize = config.getDouble("face_detection_max_size");
                captureConfig.faceDetectionGranularity = config.getDouble("face_detection_granularity");
                captureConfig.faceDetectionSensitivity = config.getDouble("face_detection_sensitivity");
                // The value must name a FaceDetectionMode constant. Any other name throws
                // IllegalArgumentException, and the method returns false.
                captureConfig.faceDetectionMode = FaceDetectionMode.valueOf(config.getString("face_detection_mode"));
                config.getString("client_preface_mode");
                captureConfig.clientProfileName = config.getString("client_profile_name");
                // Uses the profile text split off a Server payload when there is one. Otherwise it
                // reads profiles/<name> from assets, with lines joined without newlines. readAsset
                // logs a read failure and returns what it read instead of throwing, so a missing
                // asset does not fail parsing.
                captureConfig.clientProfile = clientProfile != null ? clientProfile : readAsset(context, "profiles/"+captureConfig.clientProfileName, false);
                captureConfig.serverProfileName = config.getString("server_profile_name");
                captureConfig.serverProfile = serverProfile != null ? serverProfile : readAsset(context, "profiles/"+captureConfig.serverProfileName, false);

                try {
                    config.getBoolean("show_algorithm_feedback");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get evaluation_time_before_collection or compliance_time_before_collection: " + e.getMessage());
                }

                try {
                    // Each of these optional numbers keeps its previous value when its key is
                    // missing or not numeric. If there was no earlier assignment, that is the
                    // field's initial value, such as 75 for jpegQualityLevel.
                    captureConfig.streamDuration = config.getDouble("stream_duration");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get evaluation_time_before_collection or compliance_time_before_collection: " + e.getMessage());
                }

                try {
                    captureConfig.compliantFramesBeforeCollection = config.getInt("compliant_frames_before_collection");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get evaluation_time_before_collection or compliance_time_before_collection: " + e.getMessage());
                }

                try {
                    captureConfig.maxTransmittedFrames = config.getInt("max_transmitted_frames");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get evaluation_time_before_collection or compliance_time_before_collection: " + e.getMessage());
                }

                try {
                    captureConfig.serverAutocaptureMinimumFrameCount = config.getInt("server_autocapture_minimum_frame_count");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get evaluation_time_before_collection or compliance_time_before_collection: " + e.getMessage());
                }


                try {
                    captureConfig.jpegQualityLevel = config.getInt("jpeg_quality_level");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get evaluation_time_before_collection or compliance_time_before_collection: " + e.getMessage());
                }

                try {
                    // Both values share one try. If the first read succeeds and the second fails,
                    // evaluationTimeBeforeCollection is updated while
                    // complianceTimeBeforeCollection keeps its previous value. security_level and
                    // detection_sensitivity below behave the same way.
                    captureConfig.evaluationTimeBeforeCollection = config.getDouble("evaluation_time_before_collection");
                    captureConfig.complianceTimeBeforeCollection = config.getDouble("compliance_time_before_collection");
                } catch (JSONException e) {
                    Log.e(TAG,"Failed to get evaluation_time_before_collection or compliance_time_before_collection: "+e.getMessage());
                }

                try {
                    captureConfig.securityLevel = config.getDouble("security_level");
                    captureConfig.detectionSensitivity = config.getDouble("detection_sensitivity");
                } catch (JSONException e) {
                    Log.e(TAG,"Failed to get security_level or detection_sensitivity: "+e.getMessage());
                }

                try {
                    // Order matters here. A missing client_zoom skips the other two reads, and
                    // when useBackCamera is true but camera_zoom is missing, cameraZoom becomes
                    // 1.75. For example, {"client_zoom":1.2,"use_back_camera":true} gives
                    // clientZoom 1.2, useBackCamera true and cameraZoom 1.75.
                    captureConfig.clientZoom = (float)config.getDouble("client_zoom");
                    captureConfig.useBackCamera = config.getBoolean("use_back_camera");
                    captureConfig.cameraZoom = (float)config.getDouble("camera_zoom");
                } catch (JSONException e) {
                    if (captureConfig.useBackCamera) {
                        captureConfig.cameraZoom = 1.75f;
                    }
                }


                try {
                    // The list is cleared only once the array is found; each name is added once.
                    JSONArray arr = config.getJSONArray("algorithms_do_not_fuse");
                    captureConfig.algorithmsDoNotFuse.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        String fe = arr.getString(i);
                        if (!captureConfig.algorithmsDoNotFuse.contains(fe)) {
                            captureConfig.algorithmsDoNotFuse.add(fe);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG,"Failed to parse do_not_fuse "+e.getMessage());
                }

                try {
                    // Same rule as algorithms_do_not_fuse: the earlier list survives a missing
                    // key, and repeated names are kept once.
                    JSONArray arr = config.getJSONArray("supported_models");
                    captureConfig.supportedModels.clear();
                    for (int i = 0; i < arr.length(); i++) {
                        String fe = arr.getString(i);
                        if (!captureConfig.supportedModels.contains(fe)) {
                            captureConfig.supportedModels.add(fe);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse supported_models " + e.getMessage());
                }

                try {
                    // These last optional values keep their prior value when the key is missing;
                    // the constructor sets them to false and 0.0.
                    captureConfig.faceLivenessFusionScoreEnabled = config.getBoolean("enable_face_liveness_fusion_score");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse enable_face_liveness_fusion_score " + e.getMessage());
                }

                try {
                    captureConfig.likelyToBeLiveThreshold = config.getDouble("likely_to_be_live_threshold");
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse likely_to_be_live_threshold " + e.getMessage());
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, "Failed to parse Video workflow: " + workflowConfigAsText);
                Log.e(TAG, "Failed to parse Video workflow: " + e.getMessage());
                return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse Video workflow: " + workflowConfigAsText);
            Log.e(TAG, "Failed to parse Video workflow: " + e.getMessage());
            return false;
        }

        return true;
    }

    public WorkflowParser(String s) {}

    /**
     * Opens the asset through the application context and reads it as UTF-8 line by line. readLine
     * strips line endings, so "a\nb" gives "ab" when addNewlines is false and "a\nb\n" when it is
     * true. An IOException is printed, and whatever was read so far is returned.
     */
    public static String readAsset(Context context, String filename, boolean addNewlines)
    {
        StringBuilder buf = new StringBuilder();
        try
        {
            AssetManager am = context.getApplicationContext().getAssets();
            InputStream is = am.open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null)
            {
                buf.append(str);
                if (addNewlines) {
                    buf.append('\n');
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        String s = buf.toString();

        return s;
    }


}
