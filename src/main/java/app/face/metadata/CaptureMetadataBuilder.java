/*
 * Builds one JSON analysis payload for a face capture. The payload has three top-level keys:
 * meta_data with device, camera and memory details; workflow_data with per-frame images, algorithm
 * settings and single-letter flag fields; and sensorBlock with frame summaries and Base64-packed
 * sensor samples. The constructor records memory figures, the package manager and the app version.
 * Callers set the public sensor, camera and timeout fields, then call buildAnalysisPayload, which
 * sends every frame through processFrame before adding the flag fields. Frame checks and
 * checkEnvironmentIntegrity can only clear the shared integrityPassed field, and addDetectionData2
 * reads it afterwards, so this order decides what that flag reports.
 */
package app.face.metadata;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.belvaza.face_liveness.component.Utility;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.preface.PrefaceJNI;

import face.quality.CompressionParameter;
import face.quality.EncodingFormat;
import face.quality.ImagingException;
import face.quality.PixelFormat;
import app.face.workflow.CaptureConfig;
import app.face.workflow.LivenessConfig;
import app.face.workflow.SensorMonitor;
import camera.preview.CameraUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * After construction, integrityPassed can only go from true to false. Each buildAnalysisPayload
 * call overwrites referenceValue, exposureEnabled, jpegQualityLevel, frames and emulatorData, so
 * one instance reflects only its latest capture.
 */
public class CaptureMetadataBuilder
{
    /**
     * Stays -2.0 until buildAnalysisPayload copies in the batch score; buildMetadataBytes then
     * packs it as a 4-byte float into field "7" of every frame's metadata.
     */
    public double referenceValue = -2.0;
    /**
     * Read from the CaptureConfig singleton when the object is created, before the constructor
     * body runs, so later config changes are not seen here.
     */
    public String profileName = CaptureConfig.getInstance().getServerProfileName();
    public int jpegQualityLevel;
    /**
     * Set once by the constructor and passed to processFrame for every frame.
     */
    public final int frameRotation;
    public boolean isCameraOne;
    public String cameraSettings;
    /**
     * Stored in mebibytes; see the constructor for the division.
     */
    public long totalMemory;
    public String proximitySensorInfo;
    public String gyroscopeSensorInfo;
    public String accelerometerInfo;
    public String linearAccelerometerInfo;
    public String gravitySensorInfo;
    public String magneticFieldSensorInfo;
    public String rotationVectorSensorInfo;
    public String lightSensorInfo;
    /**
     * Sent as "light_sensor_mean"; a NaN or infinite value makes JSONObject.put throw, and that
     * handler leaves out the rest of the sensor parameters.
     */
    public float lightSensorMean;
    public boolean proximityTriggeredClose;
    public PackageManager aPackageManager;
    public String clientVersion;
    /**
     * Taken from the config's settings base path when the object is created, and sent as
     * "username" in both meta_data and sensorBlock.
     */
    public String userName = CaptureConfig.getInstance().getSettingsBasePath();
    public String appVersion;
    /**
     * Holds the float encoding from encodeSensorReadings after a build; the sensor block sends it
     * as "emulator_data".
     */
    public String emulatorData;
    public String runtimeStatistics;
    public long availableMemory;
    /**
     * The most recent frames array; the sensor block reads it back to build its frame summaries.
     */
    public JSONArray frames;
    public boolean timedOut = false;
    public boolean integrityPassed = true;
    /**
     * Sized for five bytes; checkEnvironmentIntegrity copies the native result in here one byte at
     * a time.
     */
    public byte[] integrityBytes = new byte[5];
    public boolean noFridaDetected;
    public boolean exposureEnabled;


    /**
     * Packs the readings big-endian, 4 bytes each when isFloat is true or 8 when false, followed
     * by a 4-byte mask of the first six flags, and returns the buffer as Base64 without line
     * breaks. For example, three readings with isFloat false give 3*8+4 = 28 bytes, or 40 Base64
     * characters. A null reading fails when it is unboxed.
     */
    public String encodeSensorReadings(ArrayList<Float> sensorReadings, ArrayList<Boolean> spoofFlags, boolean isFloat)
    {
        int numBytes = isFloat ? 4 : 8;
        // The extra 4 bytes hold the flag mask written after the loop, so the mask is always the
        // final four bytes.
        ByteBuffer buffer = ByteBuffer.allocate(numBytes * sensorReadings.size() + 4);

        // ByteBuffer.allocate already defaults to big-endian; setting the order here keeps the
        // byte layout fixed on purpose.
        buffer.order(ByteOrder.BIG_ENDIAN);

        for (int i = 0; i < sensorReadings.size(); i++)
        {
            if (isFloat)
                buffer.putFloat(sensorReadings.get(i));

            else
                buffer.putDouble(sensorReadings.get(i));
        }


        // Bit i is set when spoof flag i is set
        String binaryStr = "";
        int binarySensors = 0;
        // spoofFlags needs at least 6 entries. For example, flags 0 and 2 set give a
        // mask of 5.
        for (int i = 0; i < 6; i++)
        {
            // Reading index 5 throws IndexOutOfBoundsException if spoofFlags has fewer than six
            // entries; entries past index 5 are ignored.
            if (spoofFlags.get(i))
                binarySensors += 1 << i;

            binaryStr = spoofFlags.get(i) ? binaryStr + "1" : binaryStr + 0;
        }
        buffer.putInt(binarySensors);

        // Stays empty if Base64 encoding throws, so callers get "" rather than null.
        String encoded = "";
        try
        {
            // Encode data using Base64 without line wrapping
            encoded = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
        }
        catch (Exception e){ e.printStackTrace();}


        return encoded;
    }

    /**
     * Returns "" for an empty batch and otherwise returns the serialized payload. frameBatch is
     * dereferenced many times, so its referent must stay reachable for the whole call. The
     * exposure flag and the batch score are stored in fields before the frames are processed,
     * because buildMetadataBytes reads them for each frame.
     */
    public String buildAnalysisPayload(WeakReference<FaceCaptureModel.FrameBatch> frameBatch, ArrayList<SensorMonitor.AccelReading> accelReadings, ArrayList<SensorMonitor.RotationReading> rotationVectorReadings, ArrayList<SensorMonitor.RotationReading> sensorReadings2, ArrayList<SensorMonitor.MagneticReading> magneticReadings, ArrayList<SensorMonitor.GyroReading> gyroReadings, ArrayList<SensorMonitor.LightReading> lightReadings, ArrayList<SensorMonitor.LinearReading> linearReadings, ArrayList<SensorMonitor.GravityReading> gravityReadings, boolean spoofed, ArrayList<Float> features, ArrayList<Boolean> spoofFlags, boolean exposureEnabled)
    {
        int numFrames = frameBatch.get().frames.size();
        // This early return happens before any field is changed.
        if (frameBatch.get().frames.size() <= 0)
            return "";

        int numAccelSamples = 0;
        if (accelReadings != null)
            numAccelSamples = accelReadings.size();
        // Must be set before the frame loop, because buildMetadataBytes embeds this value in each
        // frame.
        referenceValue = frameBatch.get().score;
        // Read later by buildMetadataBytes (field "6") and addDetectionData4.
        this.exposureEnabled = exposureEnabled;


        CaptureConfig config = CaptureConfig.getInstance();

        LivenessConfig livenessConfig = LivenessConfig.getInstance();

        // processFrame compresses with this field, so the config value must be copied in before
        // the frames are built.
        jpegQualityLevel = config.jpegQualityLevel;

        String randomFaceDir = null;
        try
        {
            // If the direction is null, the exception is swallowed and randomFaceDir stays null.
            // That changes how timestamp1 is chosen below.
            randomFaceDir = config.direction.toUpperCase();
        }
        catch (Exception e) {}


        JSONObject sensorParams = new JSONObject();
        JSONObject metaData, workflowData, finalWorkflowData;
        finalWorkflowData = new JSONObject();
        JSONArray framesArray = null;
        String clientDeviceBrand = Build.BRAND;
        String clientDeviceModel = Build.MODEL;


        try
        {
            // Android's JSONObject.put removes the key when the value is null, so any sensor
            // description the caller never set is left out rather than sent as null.
            sensorParams.put("accelerameter_sensor_info", accelerometerInfo);
            sensorParams.put("linear_accelerameter_sensor_info", linearAccelerometerInfo);
            sensorParams.put("gravity_sensor_info", gravitySensorInfo);
            sensorParams.put("gyroscope_sensor_info", gyroscopeSensorInfo);
            sensorParams.put("magnetic_field_sensor_info", magneticFieldSensorInfo);
            sensorParams.put("rotation_vector_sensor_info", rotationVectorSensorInfo);
            sensorParams.put("light_sensor_info", lightSensorInfo);
            sensorParams.put("proximity_sensor_info", proximitySensorInfo);
            sensorParams.put("proximity_sensor_triggered_close", proximityTriggeredClose);
            sensorParams.put("light_sensor_mean", lightSensorMean);
        }
        catch(JSONException e)
        {
            Log.e("package_generator_tag", "JSONException loading sensor parameters: " + e.getMessage());
        }

        // Sensor Readings
        JSONObject sensorData = new JSONObject();

        String accelReadingsStr = null, gyroReadingsStr = null;

        if (accelReadings != null)
        {
            // 8 bytes for timestamp + 4 bytes for x + 4 bytes for y + 4 bytes for z
            int numBytes = (accelReadings.size() * 8 + accelReadings.size() * 12);
            ByteBuffer buffer = ByteBuffer.allocate(numBytes);

            for (int i = 0; i < accelReadings.size(); i++)
            {
                float xVal = (float)accelReadings.get(i).x;
                float yVal = (float)accelReadings.get(i).y;
                float zVal = (float)accelReadings.get(i).z;
                double timestamp = accelReadings.get(i).timestamp;

                // The record order is timestamp first, then x, y and z, all big-endian
                // (ByteBuffer's default).
                buffer.putDouble(accelReadings.get(i).timestamp);
                buffer.putFloat(xVal);
                buffer.putFloat(yVal);
                buffer.putFloat(zVal);
            }

            byte[] accelReadingsBytes = buffer.array();

            accelReadingsStr = Base64.encodeToString(accelReadingsBytes, Base64.NO_WRAP);
        }


        if (magneticReadings != null)
        {
            // 8 bytes for timestamp + 4 bytes for x + 4 bytes for y + 4 bytes for z
            int numBytes = (magneticReadings.size() * 8 + magneticReadings.size() * 12);
            ByteBuffer buffer = ByteBuffer.allocate(numBytes);

            for (int i = 0; i < magneticReadings.size(); i++)
            {
                float xVal = (float)magneticReadings.get(i).x;
                float yVal = (float)magneticReadings.get(i).y;
                float zVal = (float)magneticReadings.get(i).z;

                buffer.putDouble(magneticReadings.get(i).timestamp);
                buffer.putFloat(xVal);
                buffer.putFloat(yVal);
                buffer.putFloat(zVal);
            }

            byte[] gyroReadingsBytes = buffer.array();

            gyroReadingsStr = Base64.encodeToString(gyroReadingsBytes, Base64.NO_WRAP);
        }

        try
        {
            // A sensor list that was null is left out, so sensor_data can be an empty object.
            if (accelReadingsStr != null)
                sensorData.put("accel_list", accelReadingsStr);

            if (gyroReadingsStr != null)
                sensorData.put("gyroscope_list", gyroReadingsStr);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            // Any JSONException in this block or the next two sets metaData to null. The later
            // blocks are then skipped, and meta_data is dropped from the final object because a
            // null put removes the key.
            metaData = new JSONObject();

            metaData.put("username", userName);
            metaData.put("client_version", clientVersion);
            metaData.put("client_device_brand", clientDeviceBrand);
            metaData.put("client_device_model", clientDeviceModel);
            metaData.put("client_os_version", Build.VERSION.RELEASE);
            // For example, SDK 33 with release "13" gives "API33 13".
            metaData.put("programming_language_version", "API" + Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE);
            metaData.put("localization", Locale.getDefault().toString());
            metaData.put("classifier_name", FaceCaptureModel.getInstance().pendingLabel);
        }
        catch(JSONException e)
        {
            Log.e("package_generator_tag", "JSONException loading camera parameters: " + e.getMessage());
            metaData = null;
        }

        if (metaData != null)
        {
            try
            {
                JSONObject camera_info = new JSONObject();
                camera_info.put("is_camera_one", isCameraOne);
                camera_info.put("camera_settings", cameraSettings);
                metaData.put("camera_info", camera_info);
            }
            catch(JSONException e)
            {
                Log.e("package_generator_tag", "JSONException loading camera parameters: " + e.getMessage());
                metaData = null;
            }
        }

        if (metaData != null)
        {
            try
            {
                JSONObject runtime_info = new JSONObject();
                runtime_info.put("runtime_collection_statistics", runtimeStatistics);
                // Both memory figures are in mebibytes, as computed in the constructor.
                runtime_info.put("available_usable_ram", availableMemory);
                runtime_info.put("total_ram", totalMemory);
                metaData.put("runtime_data", runtime_info);
            }
            catch(JSONException e)
            {
                Log.e("package_generator_tag", "JSONException loading runtime parameters: " + e.getMessage());
                metaData = null;
            }
        }


        // timestamp1 becomes the date field "4" in each frame's metadata. Without a direction it
        // comes from the first accelerometer sample, so accelReadings must then be non-null and
        // non-empty. With a direction it comes from the first frame.
        double timestamp1 = 0;
        if (randomFaceDir == null)
            timestamp1 = accelReadings.get(0).timestamp;

        else
            timestamp1 = frameBatch.get().frames.get(0).timestamp;


        workflowData = new JSONObject();
        if (config.clientAlgorithmThresholds.size() > 0)
        {
            for (String aString : config.clientAlgorithmThresholds)
            {
                if (aString.contains("B2") || aString.contains("B3") || aString.contains("N4")) {
                    break;
                }
            }
        }



        // Frames
        {
            // Stays "" when the config direction is null; the exception from toUpperCase is
            // swallowed.
            String face_model_direction = "";

            try {
                face_model_direction = CaptureConfig.getInstance().direction.toUpperCase();
            }
            catch (Exception e) {}

            boolean goodEnough = false;
            int retries = 0;
            framesArray = null;
            // Each attempt rebuilds the whole array from scratch. Only a non-JSON exception counts
            // as a retry and waits 10 ms. After three such failures, framesArray keeps the partial
            // array from the last attempt.
            while (! goodEnough && retries < 3)
            {
                framesArray = new JSONArray();
                try
                {
                    for (FaceCaptureModel.FrameData aFrame : frameBatch.get().frames)
                    {
                        JSONObject frame = new JSONObject();

                        String frameTag = aFrame.tag;
                        byte[] frameData = null;

                        // processFrame returns null on failure. Base64.encodeToString then throws
                        // NullPointerException, which the generic handler counts as a retry.
                        frameData = processFrame(aFrame.data, aFrame.width, aFrame.height, frameRotation, aFrame.source, timestamp1, frameTag);

                        frame.put("data", Base64.encodeToString(frameData, Base64.NO_WRAP));
                        frame.put("timestamp", (double)aFrame.timestamp);

                        JSONArray frameTags = null;

                        // When a direction is present it replaces the frame's own tag, so each
                        // frame carries at most one tag.
                        if (face_model_direction != "")
                        {
                            frameTags = new JSONArray();
                            frameTags.put(face_model_direction);
                        }

                        else if (frameTag != "")
                        {
                            frameTags = new JSONArray();
                            frameTags.put(frameTag);
                        }

                        if (frameTags != null)
                            frame.put("tags", frameTags);

                        framesArray.put(frame);
                    }

                    goodEnough = true;
                }

                catch(JSONException e)
                {
                    Log.e("package_generator_tag", "JSONException in loading frames: " + e.getMessage());
                }

                catch(Exception e)
                {
                    retries++;
                    String errorV = e.getMessage();
                    e.printStackTrace();
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (Exception e1) { e1.printStackTrace(); }
                }
            }
        }

        // The loop runs at least once, so frames is never null here; the sensor block relies on
        // this.
        frames = framesArray;

        // A failure here skips the remaining workflow fields
        boolean workflowLoaded = true;
        try
        {
            // Only non-server profiles send a "workflow" name; server profiles get the profile
            // block further down instead.
            if (! config.profileType.toLowerCase().equals("server"))
                workflowData.put("workflow", config.profileType.toLowerCase());

            workflowData.put("frames", framesArray);
            // Order matters here. addDetectionData2 runs after every frame has been through
            // processFrame, so its flag includes the frame similarity checks. addDetectionData4
            // reads the exposureEnabled value set at the start of this method.
            addDetectionData1(workflowData, frameBatch.get().flag);
            addDetectionData2(workflowData);
            addDetectionData4(workflowData);
            addDetectionArray1(workflowData, frameBatch.get().frameStats);
        }
        catch(JSONException e)
        {
            Log.e("package_generator_tag", "JSONException in loading algorithms: " + e.getMessage());
            workflowLoaded = false;
        }


        if (workflowLoaded && config.profileType.toLowerCase().equals("server"))
        {
            JSONObject profileInfo = new JSONObject();
            JSONArray algorithms = new JSONArray();
            JSONArray faceEvents = new JSONArray();

            String autocaptureType = FaceCaptureModel.getInstance().autocaptureType;

            // Adds only configured events equal to the current autocapture type, so the array
            // holds zero or more copies of that single value.
            if (config.clientFaceEvents.size() > 0)
            {
                for (String clientFaceEvent : config.clientFaceEvents)
                {
                    if (autocaptureType.equals(clientFaceEvent))
                        faceEvents.put(clientFaceEvent);
                }
            }

            {
                try
                {
                    ArrayList<CaptureConfig.VideoAlgorithm> videoList = config.videoAlgorithms;
                    ArrayList<CaptureConfig.RealtimeAlgorithm> realtimeList = config.realtimeAlgorithms;
                    ArrayList<String> algsNotToBeFused = config.algorithmsDoNotFuse;

                    // Each realtime algorithm is reported with continue_analysis set to true when
                    // a video algorithm has the same name, and with a score of 0.
                    if (realtimeList.size() > 0) {
                        for (CaptureConfig.RealtimeAlgorithm aRealtimeAlg : realtimeList) {
                            JSONObject aVideoAlg = new JSONObject();
                            String algorithmName = aRealtimeAlg.name;

                            // C1 is reported as C1A
                            if (algorithmName.equals("C1"))
                                algorithmName = "C1A";

                            aVideoAlg.put("name", algorithmName);
                            aVideoAlg.put("threshold", aRealtimeAlg.threshold);
                            boolean isVideo = false;
                            for (CaptureConfig.VideoAlgorithm aVideoAlgorithm : videoList) {
                                if (aVideoAlgorithm.name.equals(aRealtimeAlg.name)) {
                                    isVideo = true;
                                    break;
                                }
                            }

                            aVideoAlg.put("continue_analysis", isVideo);

                            // The lookup uses the unrenamed name, so "C1" is looked up as "C1"
                            // even though it is reported as "C1A".
                            String algName = aRealtimeAlg.name.toString();
                            // Fails when no frame-level result exists for the algorithm
                            frameBatch.get().metadataMap.get(algName).getClass();
                            double realtimeScore = 0;
                            aVideoAlg.put("score", realtimeScore);

                            if (algsNotToBeFused.contains(aRealtimeAlg.name))
                                aVideoAlg.put("do_not_fuse", true);

                            algorithms.put(aVideoAlg);
                        }
                    }
                }
                catch(JSONException e)
                {
                    Log.e("package_generator_tag", "JSONException in loading algorithms: " + e.getMessage());
                }

                try
                {
                    ArrayList<CaptureConfig.VideoAlgorithm> videoList = config.videoAlgorithms;

                    // Video algorithms are added after the realtime ones, so a name in both lists
                    // appears twice: once with continue_analysis and a score, and once without
                    // them.
                    if (videoList.size() > 0) {
                        for (CaptureConfig.VideoAlgorithm aVideoAlg : videoList) {
                            JSONObject aVideoAlgJson = new JSONObject();
                            aVideoAlgJson.put("name", aVideoAlg.name);
                            aVideoAlgJson.put("threshold", aVideoAlg.threshold);

                            ArrayList<String> algsNotToBeFused = config.algorithmsDoNotFuse;
                            if (algsNotToBeFused.contains(aVideoAlg.name))
                                aVideoAlgJson.put("do_not_fuse", true);

                            algorithms.put(aVideoAlgJson);
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e("package_generator_tag", "JSONException in loading algorithms: " + e.getMessage());
                }
            }

            try
            {
                profileInfo.put("name", profileName);
                // The whole server profile is sent under "xml" next to its name.
                profileInfo.put("xml", CaptureConfig.getInstance().serverProfile);

                workflowData.put("profile", profileInfo);
                workflowData.put("face_events", faceEvents);
                workflowData.put("algorithms", algorithms);
            }
            catch(JSONException e)
            {
                Log.e("package_generator_tag", "JSONException in loading algorithms: " + e.getMessage());
                workflowLoaded = false;
            }
        }

        // Runs for every profile type unless an earlier workflow step failed.
        if (workflowLoaded)
        {
            try
            {
                workflowData.put("autocapture_minimum_frame_count", config.serverAutocaptureMinimumFrameCount);

                workflowData.put("face_detection_min_size", config.faceDetectionMinSize);
                workflowData.put("face_detection_max_size", config.faceDetectionMaxSize);
                workflowData.put("face_detection_granularity", config.faceDetectionGranularity);
                workflowData.put("face_detection_sensitivity", config.faceDetectionSensitivity);
                workflowData.put("face_detection_mode", config.faceDetectionMode);
                workflowData.put("jpeg_quality_level", config.jpegQualityLevel);
                workflowData.put("security_level", config.securityLevel);
                workflowData.put("detection_sensitivity", config.detectionSensitivity);

                workflowData.put("perform_construction", livenessConfig.motionCheckEnabled);

                workflowData.put("timeout", timedOut);

                workflowData.put("rotation", 0);

                workflowData.put("enable_face_liveness_fusion_score", config.faceLivenessFusionScoreEnabled);
                workflowData.put("likely_to_be_live_threshold", config.likelyToBeLiveThreshold);
                // Sent in seconds, taken at build time; it is separate from the per-frame
                // timestamps.
                workflowData.put("timestamp", System.currentTimeMillis() / 1000);

                // The same features are encoded twice. The 8-byte-per-value form is sent as
                // "sensorReading", and the field is then overwritten with the 4-byte form that the
                // sensor block sends. For example, 3 features give 28 bytes for the first and 16
                // bytes for the second.
                this.emulatorData = encodeSensorReadings(features, spoofFlags, false);
                workflowData.put("sensorReading", emulatorData);
                emulatorData = encodeSensorReadings(features, spoofFlags, true);
            } catch (JSONException e) {
                Log.e("package_generator_tag", "JSONException in loading algorithms: " + e.getMessage());
            }
        }


        // Sensor block: frame timestamps and tags, emulator data and sensor readings
        String emulatorDataString = this.emulatorData;
        String sensorBlock = null;
        JSONObject sensorBlockData = new JSONObject();
        try
        {
            sensorBlockData.put("username", userName);
            sensorBlockData.put("client_version", clientVersion);
            sensorBlockData.put("client_device_brand", clientDeviceBrand);
            sensorBlockData.put("client_device_model", clientDeviceModel);

            JSONArray frameSummaries = new JSONArray();
            for (int i = 0; i < frames.length(); i++)
            {
                // getLong truncates the double timestamp; for example, 1234.7 becomes 1234.
                long frameTimestamp = frames.getJSONObject(i).getLong("timestamp");
                JSONObject frameSummary = new JSONObject();
                frameSummary.put("timestamp", frameTimestamp);

                if (frames.getJSONObject(i).has("tags"))
                {
                    // Only the first tag is copied into the summary.
                    String firstTag = frames.getJSONObject(i).getJSONArray("tags").getString(0);
                    JSONArray summaryTags = new JSONArray();
                    summaryTags.put(firstTag);
                    frameSummary.put("tags", summaryTags);
                }

                frameSummaries.put(frameSummary);
            }

            sensorBlockData.put("frames", frameSummaries);
            sensorBlockData.put("emulator_data", emulatorDataString);
            sensorBlockData.put("sensor_data", sensorData);
            // Serialized to a string, so sensorBlock is nested as a JSON string and not as an
            // object.
            sensorBlock = sensorBlockData.toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }


        String payLoad = null;
        try
        {
            // A null metaData or sensorBlock removes that key from the final object instead of
            // sending null.
            finalWorkflowData.put("meta_data", metaData);
            finalWorkflowData.put("workflow_data", workflowData);
            finalWorkflowData.put("sensorBlock", sensorBlock);

        }
        catch(JSONException e)
        {
            Log.e("package_generator_tag", "JSONException in loading frames: " + e.getMessage());
        }

        // finalWorkflowData is never null at this point, so a serialized string is returned
        // whenever the batch had frames.
        if(finalWorkflowData != null)
            payLoad = finalWorkflowData.toString();

        return payLoad;
    }

    /**
     * CAMERA_DIRECT frames are converted from NV21 to 3-byte pixels, JPEG-compressed by the native
     * library and compared with the source. The compressed bytes are split into two halves, each
     * half is passed through rotateBytes, and utility.a combines them with buildMetadataBytes
     * output into result[0], which is returned. Frames from other sources are returned unchanged.
     * Any exception in the main block returns null. A similarity score at or below the threshold
     * clears integrityPassed.
     */
    public final byte[] processFrame(byte[] frameData, int frameWidth, int frameHeight, int frameRotation, FaceCaptureModel.FrameSource frameSource, double timeStamp, String inputTimestampString) {
        final int numPixels = frameWidth * frameHeight;
        byte[] preprocessedPicture = null;
        int[] mImageBackingIntBuffer = new int[numPixels];
        // The buffer uses 3 bytes per pixel; for example, 640x480 is 307200 pixels, or 921600
        // bytes.
        byte[] mCameraFrameRGBBytes = new byte[numPixels * 3];
        // These are single-element out-parameters that utility.a fills with the combined bytes and
        // a length.
        byte[][] result = new byte[1][];
        int[] result2 = new int[1];

        double imageCompareScore = 1.0;

        if (frameSource == FaceCaptureModel.FrameSource.CAMERA_DIRECT)
        {
            if (isCameraOne)
            {
                // The camera-one path goes through a YuvImage and reads back its data, while the
                // other path converts frameData directly. Both assume NV21 layout.
                YuvImage aYUVImage = new YuvImage(frameData, ImageFormat.NV21, frameWidth, frameHeight, null);
                byte[] yuvData = aYUVImage.getYuvData();
                CameraUtils.convertNv21ToRgb(mCameraFrameRGBBytes, mImageBackingIntBuffer, yuvData, frameWidth, frameHeight);
            }
            else
                CameraUtils.convertNv21ToRgb(mCameraFrameRGBBytes, mImageBackingIntBuffer, frameData, frameWidth, frameHeight);


            try
            {
                PrefaceJNI prefaceJNI = new PrefaceJNI();

                byte[] compressedImage = null;
                try
                {
                    // The row stride is frameWidth*3 bytes, which matches the 3-byte pixels in the
                    // converted buffer.
                    prefaceJNI.setImageRaw(mCameraFrameRGBBytes, PixelFormat.BGR24, frameWidth, frameHeight, frameWidth * 3, frameRotation);
                    imageCompareScore = computeImageSimilarity(frameData, mCameraFrameRGBBytes, frameWidth, frameHeight);
                    prefaceJNI.setImageProperty(CompressionParameter.JPEG_QUALITY_LEVEL, jpegQualityLevel);
                    compressedImage = prefaceJNI.getImageFormatted(EncodingFormat.JPEG, false);

                    // Always raised; the compressed image is kept by the handler below
                    throw new Exception("-999");
                }

                catch(Exception e)
                {
                    String exception_m = e.getMessage();
                    if (exception_m.equals("-999"))
                    {
                        StackTraceElement[] elem = e.getStackTrace();
                        for (StackTraceElement el : elem)
                            el.toString();
                    }

                    // If a native step threw before compression, compressedImage is still null.
                    // The length read below then throws, and the outer handler turns that into a
                    // null return.
                    preprocessedPicture = compressedImage;
                }

                // Compares the converted pixels with the JPEG bytes, taking frameRotation into
                // account.
                ImageComparator ic = new ImageComparator(mCameraFrameRGBBytes, preprocessedPicture, frameRotation, frameWidth, frameHeight);
                double avengrCompareVal = ic.computeSimilarity();

                // Break the compressed frame into two byte arrays
                Utility utility = new Utility();
                // For an 11-byte JPEG, firstArraySize is 5 and secondArraySize is 6, so any odd
                // byte goes to the second array.
                int firstArraySize = preprocessedPicture.length / 2;
                int secondArraySize = firstArraySize + preprocessedPicture.length % 2;
                byte[] firstCompressionFrameContent = new byte[firstArraySize];
                byte[] secondCompressionFrameContent = new byte[secondArraySize];
                System.arraycopy(preprocessedPicture, 0, firstCompressionFrameContent, 0, firstArraySize);
                System.arraycopy(preprocessedPicture, firstArraySize - 1, secondCompressionFrameContent, 0, secondArraySize);

                // Both halves are changed in place before being handed to utility.a; see
                // rotateBytes for the mapping.
                rotateBytes(secondCompressionFrameContent);
                rotateBytes(firstCompressionFrameContent);

                // Place the camera configurations in the frame metadata
                long timestamp = System.currentTimeMillis() / 1000; // This is in seconds
                // A null return from buildMetadataBytes makes the length read below throw, which
                // ends in a null return from this method.
                byte[] metadataBytes = buildMetadataBytes(timeStamp, inputTimestampString);

                try
                {
                    // Any exception here is swallowed, and result[0] keeps its null default.
                    utility.a(secondCompressionFrameContent, secondArraySize, firstCompressionFrameContent, firstArraySize, 0, metadataBytes, metadataBytes.length, result, result2);

                } catch(Exception e) { }

                ic = new ImageComparator(mCameraFrameRGBBytes, result[0], frameRotation, frameWidth, frameHeight);
                double finalCompareVal = ic.computeSimilarity();

                double threshold = 0.988;
                // Each of the three scores must be above 0.988. For example, scores of 0.99, 0.985
                // and 1.0 clear integrityPassed because of 0.985. Nothing here ever sets it back
                // to true.
                if ((avengrCompareVal <= threshold) || (finalCompareVal <= threshold) || (imageCompareScore <= threshold))
                    integrityPassed = false;

                prefaceJNI.destroy();


            } catch (ImagingException e) {
                e.printStackTrace();
                return null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }

            // The returned bytes are the combined output of utility.a, not the plain JPEG.
            preprocessedPicture = result[0];
        }

        else
            preprocessedPicture = frameData;

        return preprocessedPicture;
    }

    /**
     * Builds a compact JSON object with numeric-string keys "1" to "8" plus "timestamp", aimed at
     * staying under 140 characters, and returns its default-charset bytes, or null on a
     * JSONException. dateMillis is cast to long before dividing, so 5432.9 becomes 5432 and then
     * 5.
     */
    public final byte[] buildMetadataBytes(double dateMillis, String inputDataString)
    {
        JSONObject cameraParameters = new JSONObject();
        int is_camera_one = 0;
        long date = (long)dateMillis / 1000;
        long timestamp = System.currentTimeMillis() / 1000;
        boolean dirFace = CaptureConfig.getInstance().useBackCamera;
        float imageCompareScore = (float)this.referenceValue;
        String clientDeviceModel = Build.MODEL;
        String clientDeviceBrand = Build.BRAND;
        String osVersion = Build.VERSION.RELEASE;
        // Two fixed prefixes are stripped from the version. replace removes every occurrence of
        // the first one, while replaceFirst removes only the first occurrence of the second.
        String clientVersion = this.clientVersion.replace("Knomi-S-Face-", "");
        clientVersion = clientVersion.contains("KnomiDebugVersion-") ? clientVersion.replaceFirst("KnomiDebugVersion-", "") : clientVersion;

        try
        {
            int didHRA = 0;

            if (exposureEnabled)
                didHRA = 1;

            // The frame tag picks field "5": "DARKENED" gives 1, "BRIGHTENED" gives 2, and
            // anything else gives 0. A null tag throws NullPointerException, which this handler
            // does not catch.
            if (inputDataString.equals("DARKENED"))
                is_camera_one = 1;

            else if (inputDataString.equals("BRIGHTENED"))
                is_camera_one = 2;

            float imageCompareScore1 = imageCompareScore;
            // The score becomes 4 big-endian float bytes, which encode to 8 Base64 characters.
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putFloat(imageCompareScore1);
            byte[] b = bb.array();
            byte[] imageCompareScore1ToBytes = b;
            String detectCheckDataString = Base64.encodeToString(imageCompareScore1ToBytes, Base64.NO_WRAP);
            String localDeviceModel = clientDeviceModel;

            cameraParameters.put("timestamp", timestamp);
            cameraParameters.put("1", osVersion);
            cameraParameters.put("2", "KSF-3.4");
            cameraParameters.put("3", dirFace ? 1 : 0);
            cameraParameters.put("4", date);
            cameraParameters.put("5", is_camera_one);
            cameraParameters.put("6", didHRA);


            // The device model is truncated so the metadata stays under 140 characters
            int metaFieldsLength = cameraParameters.toString().length() + clientDeviceModel.length() + clientDeviceBrand.length() + 13;
            if ((metaFieldsLength) < 140)
            {
                cameraParameters.put("7", detectCheckDataString);
                cameraParameters.put("8", localDeviceModel);
            } else {
                int curLen = metaFieldsLength;
                int maxLen = 140;
                int excess = curLen - maxLen;
                // If the excess is larger than the model length, the end index is negative.
                // substring then throws StringIndexOutOfBoundsException, which the JSONException
                // handler does not catch.
                int truncatePoint = clientDeviceModel.length() - excess;

                localDeviceModel = clientDeviceModel.substring(0, truncatePoint);
                cameraParameters.put("7", detectCheckDataString);
                cameraParameters.put("8", localDeviceModel);
            }


            return cameraParameters.toString().getBytes();
        }
        catch(JSONException e)
        {
            Log.e("package_generator_tag", "JSONException loading camera parameters: " + e.getMessage());
            return null;
        }
    }

    /**
     * Clears integrityPassed when any byte returned by utility.b is not 'B', or when an installed
     * package name or source directory contains "frida" in any letter case. Exceptions from
     * utility.b are swallowed; if value[0] is left null, the length read throws out of this
     * method. The package manager must come from the constructor.
     */
    public final void checkEnvironmentIntegrity() {
        byte[][] value = new byte[1][];
        int[] result_length = new int[1];

        Utility utility = new Utility();

        try {
            utility.b(value, result_length);
        } catch (Exception e) {
        }

        for (int i = 0; i < value[0].length; i++) {
            integrityBytes[i] = value[0][i];
            if (value[0][i] != 'B')
                integrityPassed = false;
        }

        List<ApplicationInfo> packages;

        // On Android 11 and later, package visibility rules in the manifest limit which
        // applications this list contains.
        packages = aPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        noFridaDetected = true;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.toLowerCase().contains("frida") || packageInfo.sourceDir.toLowerCase().contains("frida"))
                noFridaDetected = false;
        }

        // This only ever clears the flag, so a failure from the byte check is kept even when no
        // matching package is found.
        if (!noFridaDetected)
            integrityPassed = false;
    }

    /**
     * Shifts each printable ASCII byte from '!' to '~' by 47 places within those 94 characters, in
     * place. For example, '!' (33) becomes (47 % 94) + 33 = 80, which is 'P', and '~' (126)
     * becomes 'O'. Applying it twice restores the input. Other bytes, including negative ones
     * above 127, are left unchanged.
     */
    public final void rotateBytes(byte[] byteArray)
    {
        for (int i = 0; i < byteArray.length; i++)
        {
            byte aByte = byteArray[i];
            if (aByte >= '!' && aByte <= '~')
                byteArray[i] = (byte) (((aByte + 14) % 94) + 33);

            else
                byteArray[i] = (byte) aByte;
        }
    }

    /**
     * Collects memory figures, the package manager and the app version string. If the
     * ActivityManager is null, MemoryInfo keeps its zero defaults and both memory figures are 0.
     */
    public CaptureMetadataBuilder(Context ctx, double startTime, int rotation)
    {
        frameRotation = rotation;
        integrityPassed = true;
        ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        if (actManager != null)
            actManager.getMemoryInfo(memInfo);

        aPackageManager = ctx.getPackageManager();
        // Divides by 0x100000 to convert bytes to mebibytes; for example, 4294967296 bytes gives
        // 4096.
        totalMemory = memInfo.totalMem / 0x100000L;
        availableMemory = memInfo.availMem / 0x100000L;
        Log.e("package_generator_tag", "totalMemory=" + totalMemory + ", availableMemory=" + availableMemory);

        // Both fields get the same string, in "versionName-versionCode" form.
        clientVersion = appVersion = getAppVersionString(ctx);
    }


    /**
     * Converts the raw NV21 frame to 3-byte pixels again and compares it with the second array,
     * without rotation. processFrame passes its already converted buffer as jpegImage, so there
     * the score compares two conversions of the same frame.
     */
    public final double computeImageSimilarity(byte[] inputImageWrapped, byte[] jpegImage, int frameWidth, int frameHeight)
    {
        final int pixelCount = frameWidth * frameHeight;
        double imageCompareScore = 1;
        // Create the necessary arrays
        byte[] inputImage = new byte[pixelCount * 3];

        int[] mImageBackingIntBuffer = new int[pixelCount];

        if (isCameraOne)
        {
            YuvImage aYUVImage = new YuvImage(inputImageWrapped, ImageFormat.NV21, frameWidth, frameHeight, null);
            byte[] yuvData = aYUVImage.getYuvData();

            CameraUtils.convertNv21ToRgb(inputImage, mImageBackingIntBuffer, yuvData, frameWidth, frameHeight);
        }
        else
        {
            // Create an RGB array of the input image wrapped byte array
            CameraUtils.convertNv21ToRgb(inputImage, mImageBackingIntBuffer, inputImageWrapped, frameWidth, frameHeight);
        }

        ImageComparator comparator = new ImageComparator(inputImage, jpegImage, frameWidth, frameHeight);
        imageCompareScore = comparator.computeSimilarity();
        return imageCompareScore;
    }

    /**
     * Returns "versionName-versionCode", for example "2.1-45", or "" when the package lookup
     * fails.
     */
    public String getAppVersionString(Context context) {
        String appVersionString = "";
        try {
            PackageInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionString = appInfo.versionName + "-" + appInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionString;
    }

    /**
     * Draws a random letter from 'A' to 'Y' (nextInt(25) gives 0 to 24) and moves it up by one if
     * needed so its code is odd when integrityPassed is true and even when it is false. For
     * example, a pass with 'B' (66) becomes 'C'; a failure with 'Y' (89) becomes 'Z'. The
     * environment check runs only while the flag is still true.
     */
    public final void addDetectionData2 (JSONObject jsonObject)
    {
        SecureRandom random = new SecureRandom();
        char detectCheckData2 = (char) (random.nextInt(25) + 'A');
        Log.e("package_generator_tag", "Image compare random value: " + detectCheckData2);
        try
        {
            if (integrityPassed)
                checkEnvironmentIntegrity();

            if ((integrityPassed && detectCheckData2 % 2 == 0)
                    || (!integrityPassed && detectCheckData2 % 2 != 0))
            {
                detectCheckData2++;
            }
            jsonObject.put("detectionData2", Character.toString(detectCheckData2));
        }
        catch(JSONException e){ e.printStackTrace();}
    }

    /**
     * Writes one object per frame stat with four short keys, wrapped as {"data": [...]} and stored
     * as a string. An empty list removes the key, because putting null does that. A null list
     * fails in the generic handler, and the key is not added.
     */
    public final void addDetectionArray1(JSONObject jsonObject, ArrayList<FaceCaptureModel.FrameStats> aFrameStats)
    {
        try
        {
            if (aFrameStats.size() > 0)
            {
                JSONArray arrObj = new JSONArray();
                for (int i = 0; i < aFrameStats.size(); i++)
                {
                    JSONObject obj = new JSONObject();
                    obj.put("da1a", aFrameStats.get(i).mean);
                    obj.put("da1s", aFrameStats.get(i).stdDev);
                    obj.put("da1ts", aFrameStats.get(i).time);
                    obj.put("da1d", aFrameStats.get(i).flag);

                    arrObj.put(obj);
                }
                JSONObject finalObj = new JSONObject();
                finalObj.put("data", arrObj);

                jsonObject.put("detectionArray1", finalObj.toString());

                // This is only a hint to the runtime; the payload does not depend on it.
                System.gc();
            }
            else
                jsonObject.put("detectionArray1", null);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
        catch(Exception e) { e.printStackTrace(); }

    }

    /**
     * Draws a letter from 'A' to 'Y' and adjusts its parity: the code is even when darkcase is
     * true and odd when it is false. For example, darkcase with 'A' (65) becomes 'B' (66).
     */
    public final void addDetectionData1(JSONObject jsonObject, boolean darkcase)
    {
        SecureRandom random1 = new SecureRandom();
        char vc = (char) (random1.nextInt(25) + 'A');
        Log.e("package_generator_tag", "addVC: " + vc);
        try
        {
            if((darkcase && (vc % 2 != 0)) || (!darkcase && (vc % 2 == 0)))
               vc++;
            jsonObject.put("detectionData1", Character.toString(vc));
        }
        catch(JSONException e){ e.printStackTrace();}
    }

    /**
     * Uses the same scheme as addDetectionData2, keyed on exposureEnabled: the code is odd when
     * exposure is enabled and even when it is not. For example, enabled with 'D' (68) becomes 'E'
     * (69).
     */
    public final void addDetectionData4(JSONObject jsonObject)
    {
        SecureRandom random3 = new SecureRandom();
        char possExp = (char) (random3.nextInt(25) + 'A');
        Log.e("package_generator_tag", "Exposure random value: " + possExp);
        try
        {
            if ((exposureEnabled && (possExp % 2 == 0)) || (!exposureEnabled && (possExp % 2 != 0)))
                possExp++;

            jsonObject.put("detectionData4", Character.toString(possExp));
        }
        catch(JSONException e) { e.printStackTrace(); }
    }

}
