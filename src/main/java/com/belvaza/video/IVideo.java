package com.belvaza.video;

import face.quality.Markers;

/**
 * Main video components.
 */
public interface IVideo {

    /**
     * Exposes various methods related to the results of a capture and analysis operation.
     * <p>
     * The object <b>must</b> be destroyed when no longer needed via the <i>destroy</i> method.
     */
    public interface IResults {

        /**
         * Gets auto capture feedback from a capture operation
         *
         * @return Feedback information for a given capture frame.
         */
        public AutocaptureFeedback[] getAutocaptureFeedback() throws VideoException;

        /**
         * Get the auto capture status from the current capture result.
         *
         * @return status Capture feedback that resulted from the associated frame analysis operation.
         */
        public int getAutocaptureStatus() throws VideoException;
 

        /**
         * Gets the markers that resulted from the associated frame analysis operation.
         *
         * @return marker information for the current frame.
         */
        public Markers getPreface() throws VideoException;

        /**
         * Destroys the associated native handle. After this object has been freed any attempt to access its methods or properties
         * will result in an exception.
         */
        public void destroy() throws VideoException;
    }

    /**
     * Exposes several configuration options of an external camera.
     */
    public interface IExternalCameraConfig {

        /**
         * Adds an image resolution that is supported by the camera.
         *
         * @param width Specifies the width of the camera in pixels.
         * @param height Specifies the height of the camera in pixels.
         */
        public void addResolution(int width, int height) throws VideoException;

        /**
         * Indicates whether the camera uses synchronous analysis rather than asynchronous analysis.
         *
         * @param allow Specify true to enable synchronous analysis.
         */
        public void enableSynchronousAnalysis(boolean allow) throws VideoException;


        /**
         * Destroys the associated native handle for this object. After this object has been freed any attempt to access its methods
         * or properties will result in an exception.
         */
        public void destroy() throws VideoException;
    }

    /**
     * Represents a camera or other peripheral video source.
     */
    public interface ICamera {

        /**
         * Gets the type of camera, such as EOS.
         */
        public CameraType getType() throws VideoException;


        /**
         * Gets the camera's text identifier or name.
         */
        public String getName() throws VideoException;

        /**
         * Opens the camera for use. This method should be called prior to all other methods on this camera device.
         */
        public void open() throws VideoException;

        /**
         * Closes the camera. Other than destroy, this method signals there will be no more function calls on this camera object and
         * that all resources can be freed.
         * <p>
         * <b>Note:</b> This should be called only when you will no longer be using the camera in the current session.
         */
        public void close() throws VideoException;


        /**
         * Starts the preview process on the camera. Use getPreviewFrame results to get the analysis of the preview frames.
         */
        public void startPreview() throws VideoException;
        
        /**
         * Ends the camera preview process.
         */
        public void endPreview() throws VideoException;

        /**
         * Starts the capture process on the camera.
         */
        public void startCapture() throws VideoException;
        
        /**
         * Gets the next result from the capture process.
         *
         * @return results
         */
        public IResults getCaptureFrame() throws VideoException;
        
        /**
         * Gets the next result from the preview process.
         *
         * @return results
         */
        public IResults getPreviewFrame() throws VideoException;
        
        /**
         * Sets the timestamp to be used when analyzing the next frame.
         *
         * @param epochTimeMs The epoch time to be set.
         */
        public void setTimestamp(double epochTimeMs) throws VideoException;

        /**
         * Sets the auto capture mode used for future autocapture frame analysis.
         *
         * @param mode The capture mode.
         */ 
        public void setAutocaptureMode(AutocaptureMode mode) throws VideoException;
         
        /**
         * Set the minimum frame count of consecutive compliant frames required for successful capture. Frame rate is highly
         * dependent on the configured camera and available system resources.
         *
         * @param minimumComplianceCount The minimum frame compliance count.
         */
        public void setAutocaptureMinimumFrameCount(int minimumComplianceCount) throws VideoException;
        
        /**
         * Set the minimum capture interval used before we declare a success. This is the sampling time used to evaluate the frames.
         *
         * @param minimumEvaluationTime The minimum frame evaluation time.
         */
        public void setAutocaptureMinimumEvaluationTime(double minimumEvaluationTime) throws VideoException;
        
         
        /**
         * Set the minimum time a member must meet the compliance requirement before capture is declared a success.
         * 
         * @param minimumComplianceTime The minimum compliance time.
         */
        public void setAutocaptureMinimumComplianceTime(double minimumComplianceTime) throws VideoException; 

        /**
         * Sets the number of lenient frames allowed to be non-compliant during capture.
         */
        public void setAutocaptureLenientFrameCount(int maximumLenientFrameCount) throws VideoException;

        /**
         * Read the autocapture feedback parameters from the given binary profile.
         */
        public void readAutocaptureProfile(byte[] profile) throws VideoException;

        /**
         * Runs frame analysis for the given frame.
         *
         * @param imageData Image data to be analyzed.
         */
        public void analyzeFrame(byte[] imageData) throws VideoException;

        /**
         * Runs frame analysis for the given raw frame.
         *
         * @param inputArray A byte array containing image data to be analyzed.
         * @param imageFormat The image format of the data to be analyzed.
         * @param width The width of the image to be analyzed.
         * @param height The height of the image to be analyzed.
         */
        public void analyzeFrameRaw(byte[] inputArray, ImageFormat imageFormat, int width, int height) throws VideoException;

        /**
         * Gets information about the state of the camera. Useful for device instantiation and/or removal.
         */
        public DeviceStatus getStatus() throws VideoException;
        
        /**
         * Gets the current value index of a camera property.
         *
         * @param property An instance of the CameraProperty enumerable.
         */
        public int getPropertyIndex(CameraProperty property) throws VideoException;

        /**
         * Gets the possible values of a camera property.
         *
         * @param property An instance of the CameraProperty enumerable.
         */
        public int[] getPropertyValues(CameraProperty property) throws VideoException;

        /**
         * Sets the value index for a camera property.
         *
         * @param property An instance of the CameraProperty enumerable.
         */
        public void setPropertyIndex(CameraProperty property, int value) throws VideoException;

        /**
         * Destroys the associated native handle for this object. After this object has been freed any attempt to access its methods
         * or properties will result in an exception.
         */
        public void destroy() throws VideoException; 
    }

    /**
     * Sets the minimum and maximum face sizes used by face detection.
     *
     * @param minimumSize The smallest size, in pixels, of the face image that will be detected during processing.
     * @param maximumSize The largest size, in pixels, of the face image that will be detected during processing.
     */
     public void setFaceDetectionSize(double minimumSize, double maximumSize) throws VideoException;


    /**
     * Gets the minimum face size used by face detection.
     *
     * @return The smallest size, in pixels, of the face image that will be detected during processing.
     */
    public double getFaceDetectionMinSize() throws VideoException;
    
    /**
     * Gets the maximum face size used by face detection.
     *
     * @return The largest size, in pixels, of the face image that will be detected during processing.
     */
    public double getFaceDetectionMaxSize() throws VideoException;

    /**
     * Sets the face detection granularity.
     *
     * @param granularityValue The desired granularity.
     */

    public void setFaceDetectionGranularity(double granularityValue) throws VideoException;

    /**
     * Get the face detection granularity.
     *
     * @return Returns the face detection granularity value.
     */
    public double getFaceDetectionGranularity() throws VideoException;

    /**
     * Sets the face detection sensitivity.
     *
     * @param sensitivityValue The desired sensitivity.
     */
     public void setFaceDetectionSensitivity(double sensitivityValue) throws VideoException;

    /**
     * Gets the face detection sensitivity.
     *
     * @return The face detection sensitivity value.
     */
     public double getFaceDetectionSensitivity() throws VideoException;

    /**
     * Sets the face detection mode.
     *
     * @param mode The desired face detection mode.
     */ 
    public void setFaceDetectionMode(FaceDetectionMode mode) throws VideoException; 

    /**
     * Gets the mode of the face detection component.
     *
     * @return The face detection mode.
     */
    public FaceDetectionMode getFaceDetectionMode() throws VideoException;

    /**
     * Sets the callback function to receive device status changes. Components that implement the <i>IDeviceStatusCallbackTarget</i>
     * interface can be registered to receive status callbacks.
     *
     * @param target The target object implementing the <i>IDeviceStatusCallbackTarget</i> interface.
     */
    public void setDeviceStatusCallback(IDeviceStatusCallbackTarget target) throws VideoException;

    /**
     * Gets the Video version as an integer.
     *
     * @return Integer representing the Video version.
     */
    public int getVersion() throws VideoException;

    /**
     * Gets the Video version as a string.
     *
     * @return String representing the Video version.
     */
    public String getVersionString() throws VideoException;

    /**
     * Populates the camera list with freshly found cameras.
     */
    public void refreshCameraList() throws VideoException;

    /**
     * Gets a list of camera devices.
     *
     * @return Array of ICamera objects.
     */
    public ICamera[] getCameraList() throws VideoException;

    /**
     * Sets the callback to receive results during the preview operation. Components that implement the <i>IPreviewCallbackTarget</i>
     * interface can be registered to receive preview callbacks.
     *
     * @param target The target object implementing the <i>IPreviewCallbackTarget</i> interface.
     */
    public void setPreviewCallback(IPreviewCallbackTarget target) throws VideoException;

    /**
     * Sets the callback to receive results during capture operations. Components that implement the <i>ICaptureCallbackTarget</i>
     * interface can be registered to receive capture callbacks.
     *
     * @param target The target object implementing the <i>ICaptureCallbackTarget</i> interface.
     */
    public void setCaptureCallback(ICaptureCallbackTarget target) throws VideoException;

     

    /**
     * Creates an {@link IExternalCameraConfig} that is used for configuring an external camera in a Video session. Once it is
     * configured, the method {@link #createExternalCameraFromConfig(IExternalCameraConfig)} is able to create an ICamera object
     * from it.
     *
     * @see #createExternalCameraFromConfig(IExternalCameraConfig)
     */
    public IExternalCameraConfig createExternalCameraConfig() throws VideoException;

    /**
     * Creates a camera from the given {@link IExternalCameraConfig} configuration.
     *
     * @return A camera representation of the source configured by the given {@link IExternalCameraConfig} object.
     * @param config The {@link IExternalCameraConfig} that was used to configure an external camera.
     * @see #createExternalCameraConfig()
     */
    public ICamera createExternalCameraFromConfig(IExternalCameraConfig config) throws VideoException;

    /**
     * Destroys the current Video session. Should be called on the Video object when it is no longer needed.
     */
    public void destroy();

    /**
     * Gets the autocapture feedbacks from a given binary profile.
     *
     * @param profile The profile bytes.
     * @return feedbacks array.
     */ 
    public AutocaptureFeedback[] getAutocaptureFeedbackFromProfile(byte[] profile) throws VideoException; 

    /**
     * Gets error code of most recently failed operation.
     *
     * @return Error code of the most recent Video operation that failed.
     */
    public ErrorCode getLastError() throws VideoException;

    /**
     * Gets error description of most recently failed operation.
     *
     * @return Text description of the most recent Video operation that failed.
     */
    public String getLastErrorDetails() throws VideoException;  
}
