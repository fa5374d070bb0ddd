/*
 * Wraps a native video and face-detection library behind the IVideo interface. Every operation
 * passes the library handle held in mVideoJNI, plus a per-object handle for the nested Results,
 * Camera and ExternalCameraConfig wrappers, to a static native method. Failures come back in one
 * of two ways: setters return an int code that is turned into an ErrorCode, while getters and void
 * calls are followed by a getLastError query on the owning VideoJNI. Any code above zero becomes a
 * VideoException. Nested wrappers keep a reference to their VideoJNI and become inert once that
 * object has been destroyed.
 */
package com.belvaza.video;

import com.belvaza.preface.PrefaceJNI;

import face.quality.Markers;

/**
 * The constructor must succeed before any other method is used, because every call passes
 * mVideoJNI and the nested wrappers copy it when they are built.
 */
public class VideoJNI implements IVideo {

  /**
   * Static natives take the library handle explicitly rather than reading an instance field, so
   * each Java wrapper supplies whichever handle it holds.
   */
  private static native long createNative(Object ownerThreadGroup);
  private static native int getVersionNative();
  private static native String getVersionStringNative();
  private static native int getLastErrorNative(long videoHandle);
  private static native String getLastErrorDetailsNative(long videoHandle);
  /**
   * The three callback registrations pass this object, or null, as the target; the native side is
   * expected to call the matching public *CallbackTarget method on it.
   */
  private static native int setPreviewCallbackNative(long videoHandle, VideoJNI callbackTarget);
  private static native int setCaptureCallbackNative(long videoHandle, VideoJNI callbackTarget);
  private static native int setDeviceStatusCallbackNative(long videoHandle, VideoJNI callbackTarget);
  /**
   * Works from raw profile bytes without needing a camera, unlike Camera.readAutocaptureProfile.
   */
  private static native int[] getAutocaptureFeedbackFromProfileNative(long videoHandle, byte[] profileData);
  private static native void destroyNative(long videoHandle);
  private static native int refreshCameraListNative(long videoHandle);
  private static native int setFaceDetectionModeNative(long videoHandle, int mode);
  private static native int getFaceDetectionModeNative(long videoHandle);
  private static native int setFaceDetectionSizeNative(long videoHandle, double minimumSize, double maximumSize);
  private static native double getFaceDetectionMinSizeNative(long videoHandle);
  private static native double getFaceDetectionMaxSizeNative(long videoHandle);
  private static native int setFaceDetectionSensitivityNative(long videoHandle, double sensitivity);
  private static native double getFaceDetectionSensitivityNative(long videoHandle);
  private static native int setFaceDetectionGranularityNative(long videoHandle, double granularity);
  private static native double getFaceDetectionGranularityNative(long videoHandle);
  private static native long createExternalCameraConfigNative(long videoHandle);
  private static native long createExternalCameraFromConfigNative(long videoHandle, long configHandle);
  /**
   * Returns one raw camera handle per element; getCameraList turns each element into a Camera.
   */
  private static native long[] getCameraListNative(long videoHandle);

  /**
   * Native library handle; zero means not created or already destroyed. Nested wrappers read this
   * field in destroy to detect that the library is gone.
   */
  private long mVideoJNI = 0;
  /**
   * Decides whether destroy frees the native object; it starts true and nothing shown here changes
   * it.
   */
  private boolean mOwner = true;

  /**
   * Holds one frame's analysis results, as delivered to the preview and capture callbacks or
   * returned by getCaptureFrame and getPreviewFrame.
   */
  public static class Results implements IResults {
    private static native void resultsDestroyNative(long videoHandle, long resultsHandle);
    private static native long resultsGetPrefaceNative(long videoHandle, long resultsHandle);
    private static native int[] resultsGetAutocaptureFeedbackNative(long videoHandle, long resultsHandle);
    private static native int resultsGetAutocaptureStatusNative(long videoHandle, long resultsHandle);

    /**
     * Kept so that destroy can check whether the library is still alive and so that getters can
     * read its last error.
     */
    public VideoJNI parent_;
    public long mHandle;
    /**
     * Copied from the parent when the object is built, so a Results created after the parent was
     * destroyed carries a zero library handle.
     */
    public long mVideoJNI;
    public boolean mOwner;

    /**
     * Private, so only VideoJNI code creates Results; owner decides whether destroy frees the
     * native results.
     */
    private Results(VideoJNI parent, long handle, boolean owner) {
      parent_ = parent;
      mHandle = handle;
      mVideoJNI = parent.mVideoJNI;
      mOwner = owner;
    }

    @Override
    public void destroy()
      throws VideoException
    {
      // Each guard makes destroy a no-op: an already released or empty handle, a destroyed parent
      // library (freeing into it could touch freed memory), or a handle this wrapper does not own.
      if (mHandle == 0)
        return;
      if (parent_.mVideoJNI == 0)
        return;
      if (!mOwner)
        return;
      resultsDestroyNative(mVideoJNI, mHandle);
      // Zeroing the handle makes a second destroy, or the later finalize, return early instead of
      // freeing twice.
      mHandle = 0;
    }

    /**
     * Safety net for results the caller never destroyed; exceptions from destroy propagate, but
     * super.finalize still runs because of the finally block.
     */
    @Override
    public void finalize()
      throws Throwable
    {
      try
      {
        if (mHandle != 0)
          destroy();
      }
      finally
      {
        super.finalize();
      }
    }

    @Override
    public Markers getPreface()
      throws VideoException
    {
      long val = resultsGetPrefaceNative(mVideoJNI, mHandle);
      // The native getter has no status result, so the error is read from the parent straight
      // after the call, before another wrapper call can overwrite it.
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      // Wraps the returned marker handle in a PrefaceJNI, passing false as its second argument.
      return new PrefaceJNI(val, false);
    }

    @Override
    public AutocaptureFeedback[] getAutocaptureFeedback()
      throws VideoException
    {
      int[] val = resultsGetAutocaptureFeedbackNative(mVideoJNI, mHandle);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      // Maps each native code to an enum in the same order; a native array of length zero yields
      // an empty Java array, not null.
      AutocaptureFeedback[] nval = new AutocaptureFeedback[val.length];
      for (int i = 0; i < val.length; ++i)
        nval[i] = AutocaptureFeedback.fromValue(val[i]);
      return nval;
    }

    @Override
    public int getAutocaptureStatus()
      throws VideoException
    {
      // Returned as a plain int with no enum conversion, unlike the feedback array.
      int val = resultsGetAutocaptureStatusNative(mVideoJNI, mHandle);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      return val;
    }
  }

  /**
   * Called with raw handles; the camera wrapper is non-owning, so destroying it in the callback
   * leaves the native camera alone, while the Results wrapper owns its handle and frees it on
   * destroy or finalization. With no preview target registered, nothing is wrapped and the results
   * handle is not freed here.
   */
  public void previewCallbackTarget(long cameraHandle, long resultsHandle, int errorValue) {
    if (mIPreviewCallbackTarget != null) {
      Camera camera = new Camera(this, cameraHandle, false);
      Results results = new Results(this, resultsHandle, true);
      // An errorValue with no matching constant depends on how ErrorCode.fromValue handles unknown
      // values.
      ErrorCode errorCode = ErrorCode.fromValue(errorValue);
      mIPreviewCallbackTarget.previewCallback(camera, results, errorCode);
    }
  }

  /**
   * Same wrapping and ownership rules as previewCallbackTarget, routed to the capture target.
   */
  public void captureCallbackTarget(long cameraHandle, long resultsHandle, int errorValue) {
    if (mICaptureCallbackTarget != null) {
      Camera camera = new Camera(this, cameraHandle, false);
      Results results = new Results(this, resultsHandle, true);
      ErrorCode errorCode = ErrorCode.fromValue(errorValue);
      mICaptureCallbackTarget.captureCallback(camera, results, errorCode);
    }
  }

  /**
   * Device status events carry no results, only a non-owning camera and the status mapped through
   * DeviceStatus.fromValue.
   */
  public void deviceStatusCallbackTarget(long cameraHandle, int status) {
    if (mIDeviceStatusCallbackTarget != null) {
      Camera camera = new Camera(this, cameraHandle, false);
      DeviceStatus deviceStatus = DeviceStatus.fromValue(status);
      mIDeviceStatusCallbackTarget.deviceStatusCallback(camera, deviceStatus);
    }
  }

  /**
   * One physical or external camera, identified by a native handle scoped to the parent library
   * handle.
   */
  public static class Camera implements ICamera {
    private static native int cameraAnalyzeFrameRawNative(long videoHandle, long cameraHandle, byte[] frameData, int imageFormat, int width, int height);
    private static native int cameraAnalyzeFrameNative(long videoHandle, long cameraHandle, byte[] frameData);
    private static native long cameraGetCaptureFrameNative(long videoHandle, long cameraHandle);
    private static native long cameraGetPreviewFrameNative(long videoHandle, long cameraHandle);
    private static native void cameraStartCaptureNative(long videoHandle, long cameraHandle);

    public VideoJNI parent_;
    public long mHandle;
    public long mVideoJNI;
    public boolean mOwner;

    /**
     * owner is true for cameras from getCameraList and createExternalCameraFromConfig, and false
     * for those built inside callbacks.
     */
    private Camera(VideoJNI parent, long handle, boolean owner) {
      parent_ = parent;
      mHandle = handle;
      mVideoJNI = parent.mVideoJNI;
      mOwner = owner;
    }

    private static native void cameraDestroyNative(long videoHandle, long cameraHandle);

    @Override
    public void destroy()
      throws VideoException
    {
      // Same three guards as Results.destroy: a zero handle, a destroyed parent, or a non-owning
      // wrapper all skip the native free.
      if (mHandle == 0)
        return;
      if (parent_.mVideoJNI == 0)
        return;
      if (!mOwner)
        return;
      cameraDestroyNative(mVideoJNI, mHandle);
      mHandle = 0;
    }

    /**
     * Frees an owned camera the caller forgot to destroy; non-owning callback cameras pass through
     * destroy without freeing anything.
     */
    @Override
    public void finalize()
      throws Throwable
    {
      try
      {
        if (mHandle != 0)
          destroy();
      }
      finally
      {
        super.finalize();
      }
    }



    private static native int cameraSetTimestampNative(long videoHandle, long cameraHandle, double timestamp);

    @Override
    public void setTimestamp(double timestamp)
      throws VideoException
    {
      // Setters get their status as the native return value, so no getLastError round trip is
      // needed; for example a returned 0 maps to a code that is not above zero and nothing is
      // thrown.
      ErrorCode ec = ErrorCode.fromValue(cameraSetTimestampNative(mVideoJNI, mHandle, timestamp));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraOpenNative(long videoHandle, long cameraHandle);

    /**
     * open, startPreview, endPreview and close share one pattern: pass both handles, convert the
     * int result and throw on any value above zero. No call order is enforced on the Java side;
     * any ordering rule is up to the native library.
     */
    @Override
    public void open()
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraOpenNative(mVideoJNI, mHandle));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraStartPreviewNative(long videoHandle, long cameraHandle);

    @Override
    public void startPreview()
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraStartPreviewNative(mVideoJNI, mHandle));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraEndPreviewNative(long videoHandle, long cameraHandle);

    @Override
    public void endPreview()
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraEndPreviewNative(mVideoJNI, mHandle));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraCloseNative(long videoHandle, long cameraHandle);

    @Override
    public void close()
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraCloseNative(mVideoJNI, mHandle));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native String cameraGetNameNative(long videoHandle, long cameraHandle);

    @Override
    public String getName()
      throws VideoException
    {
      String val = cameraGetNameNative(mVideoJNI, mHandle);
      // A null name from native is returned as is when the last error is not above zero.
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      return val;
    }
    private static native int cameraGetStatusNative(long videoHandle, long cameraHandle);

    @Override
    public DeviceStatus getStatus()
      throws VideoException
    {
      int val = cameraGetStatusNative(mVideoJNI, mHandle);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      return DeviceStatus.fromValue(val);
    }
    private static native int cameraGetTypeNative(long videoHandle, long cameraHandle);

    @Override
    public CameraType getType()
      throws VideoException
    {
      int val = cameraGetTypeNative(mVideoJNI, mHandle);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      return CameraType.fromValue(val);
    }
    private static native int[] cameraGetPropertyValuesNative(long videoHandle, long cameraHandle, int type);

    @Override
    public int[] getPropertyValues(CameraProperty type)
      throws VideoException
    {
      // type must not be null, because getValue is called on it before the native call.
      int ntype = type.getValue();
      int[] val = cameraGetPropertyValuesNative(mVideoJNI, mHandle, ntype);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      // The native array is returned directly without conversion to enum values.
      return val;
    }
    private static native int cameraGetPropertyIndexNative(long videoHandle, long cameraHandle, int type);

    @Override
    public int getPropertyIndex(CameraProperty type)
      throws VideoException
    {
      int ntype = type.getValue();
      int val = cameraGetPropertyIndexNative(mVideoJNI, mHandle, ntype);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      return val;
    }
    private static native int cameraSetPropertyIndexNative(long videoHandle, long cameraHandle, int type, int value);

    @Override
    public void setPropertyIndex(CameraProperty type, int value)
      throws VideoException
    {
      int ntype = type.getValue();
      // value goes to the native side as is; range checks, if any, happen there and come back as
      // the error code.
      ErrorCode ec = ErrorCode.fromValue(cameraSetPropertyIndexNative(mVideoJNI, mHandle, ntype, value));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraReadAutocaptureProfileNative(long videoHandle, long cameraHandle, byte[] profileData);

    @Override
    public void readAutocaptureProfile(byte[] profileData)
      throws VideoException
    {
      // The profile bytes are handed over unchanged; the camera applies them, and a rejected
      // profile surfaces as an error code above zero.
      ErrorCode ec = ErrorCode.fromValue(cameraReadAutocaptureProfileNative(mVideoJNI, mHandle, profileData));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraSetAutocaptureModeNative(long videoHandle, long cameraHandle, int autocaptureMode);

    @Override
    public void setAutocaptureMode(AutocaptureMode autocaptureMode)
      throws VideoException
    {
      // The enum is reduced to its int value, so a null autocaptureMode throws
      // NullPointerException before reaching native code.
      int nautocaptureMode = autocaptureMode.getValue();
      ErrorCode ec = ErrorCode.fromValue(cameraSetAutocaptureModeNative(mVideoJNI, mHandle, nautocaptureMode));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraSetAutocaptureMinimumFrameCountNative(long videoHandle, long cameraHandle, int minimumFrameCount);

    @Override
    public void setAutocaptureMinimumFrameCount(int minimumFrameCount)
      throws VideoException
    {
      // Frame counts and, below, the evaluation and compliance times are forwarded without
      // Java-side validation.
      ErrorCode ec = ErrorCode.fromValue(cameraSetAutocaptureMinimumFrameCountNative(mVideoJNI, mHandle, minimumFrameCount));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraSetAutocaptureLenientFrameCountNative(long videoHandle, long cameraHandle, int lenientFrameCount);

    @Override
    public void setAutocaptureLenientFrameCount(int lenientFrameCount)
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraSetAutocaptureLenientFrameCountNative(mVideoJNI, mHandle, lenientFrameCount));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraSetAutocaptureMinimumEvaluationTimeNative(long videoHandle, long cameraHandle, double minimumEvaluationTime);

    @Override
    public void setAutocaptureMinimumEvaluationTime(double minimumEvaluationTime)
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraSetAutocaptureMinimumEvaluationTimeNative(mVideoJNI, mHandle, minimumEvaluationTime));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    private static native int cameraSetAutocaptureMinimumComplianceTimeNative(long videoHandle, long cameraHandle, double minimumComplianceTime);

    @Override
    public void setAutocaptureMinimumComplianceTime(double minimumComplianceTime)
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraSetAutocaptureMinimumComplianceTimeNative(mVideoJNI, mHandle, minimumComplianceTime));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }

    @Override
    public void startCapture()
      throws VideoException
    {
      // The native start call returns nothing, so success is judged only from the parent's last
      // error.
      cameraStartCaptureNative(mVideoJNI, mHandle);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    @Override
    public IResults getCaptureFrame()
      throws VideoException
    {
      // The returned handle is wrapped as owning, so the caller should destroy each Results it
      // gets; when an error is thrown, no wrapper is created.
      long val = cameraGetCaptureFrameNative(mVideoJNI, mHandle);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      return new Results(parent_, val, true);
    }

    @Override
    public IResults getPreviewFrame()
      throws VideoException
    {
      // Same ownership rule as getCaptureFrame: the returned Results owns its native handle.
      long val = cameraGetPreviewFrameNative(mVideoJNI, mHandle);
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      return new Results(parent_, val, true);
    }

    @Override
    public void analyzeFrameRaw(byte[] frameData, ImageFormat imageFormat, int width, int height)
      throws VideoException
    {
      // The width, height and format describe the raw buffer layout; analyzeFrame instead passes
      // only the bytes and leaves the decoding to the native side.
      int nimageFormat = imageFormat.getValue();
      ErrorCode ec = ErrorCode.fromValue(cameraAnalyzeFrameRawNative(mVideoJNI, mHandle, frameData, nimageFormat, width, height));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
    @Override
    public void analyzeFrame(byte[] frameData)
      throws VideoException
    {
      ErrorCode ec = ErrorCode.fromValue(cameraAnalyzeFrameNative(mVideoJNI, mHandle, frameData));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
  }

  /**
   * Collects settings for an external camera before createExternalCameraFromConfig builds the
   * camera from it.
   */
  public static class ExternalCameraConfig implements IExternalCameraConfig {
    private static native void externalCameraConfigDestroyNative(long videoHandle, long configHandle);
    private static native int externalCameraConfigAddResolutionNative(long videoHandle, long configHandle, int width, int height);
    private static native int externalCameraConfigEnableSynchronousAnalysisNative(long videoHandle, long configHandle, int enable);

    public VideoJNI parent_;
    public long mHandle;
    public long mVideoJNI;
    public boolean mOwner;

    /**
     * Creates a fresh native config that this wrapper always owns.
     */
    private ExternalCameraConfig(VideoJNI parent)
      throws VideoException
    {
      parent_ = parent;
      mVideoJNI = parent.mVideoJNI;
      mOwner = true;
      long handle = createExternalCameraConfigNative(mVideoJNI);
      // The creation call returns only a handle, so failure is read from the parent's last error;
      // on failure the exception leaves mHandle at zero and the object is never returned.
      ErrorCode ec = parent_.getLastError(); 
      if (ec.getValue() > 0)
        throw new VideoException(ec);
      mHandle = handle;
    }

    /**
     * Wraps an existing config handle with the given ownership, without any native creation call.
     */
    private ExternalCameraConfig(VideoJNI parent, long handle, boolean owner) {
      parent_ = parent;
      mHandle = handle;
      mVideoJNI = parent.mVideoJNI;
      mOwner = owner;
    }

    @Override
    public void destroy()
      throws VideoException
    {
      // Same guards as the other nested destroy methods, so configs become inert once the parent
      // library is destroyed.
      if (mHandle == 0)
        return;
      if (parent_.mVideoJNI == 0)
        return;
      if (!mOwner)
        return;
      externalCameraConfigDestroyNative(mVideoJNI, mHandle);
      mHandle = 0;
    }

    /**
     * Frees an owned config that the caller forgot to destroy, while super.finalize still runs
     * through the finally block.
     */
    @Override
    public void finalize()
      throws Throwable
    {
      try
      {
        if (mHandle != 0)
          destroy();
      }
      finally
      {
        super.finalize();
      }
    }

    @Override
    public void addResolution(int width, int height)
      throws VideoException
    {
      // Each call adds one width and height pair to the config.
      ErrorCode ec = ErrorCode.fromValue(externalCameraConfigAddResolutionNative(mVideoJNI, mHandle, width, height));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }

    @Override
    public void enableSynchronousAnalysis(boolean enable)
      throws VideoException
    {
      // The native side takes an int flag: true is sent as 1 and false as 0.
      ErrorCode ec = ErrorCode.fromValue(externalCameraConfigEnableSynchronousAnalysisNative(mVideoJNI, mHandle, enable ? 1 : 0));
      if (ec.getValue() > 0)
        throw new VideoException(ec);
    }
  }


  /**
   * Loads two native libraries, the core library before its JNI bridge, then creates the library
   * object. Each can be overridden with an absolute path through a system property; otherwise the
   * name is resolved through java.library.path.
   */
  public VideoJNI()
    throws VideoException
  {
    // System.load needs an absolute file path, whereas System.loadLibrary takes a bare library
    // name.
    String libPath = System.getProperty("com.belvaza.video.VideoJNI.libPath");
    if (libPath != null)
      System.load(libPath);
    else
      System.loadLibrary("aw_video");
    libPath = System.getProperty("com.belvaza.video.VideoJNI.jniLibPath");
    if (libPath != null)
      System.load(libPath);
    else
      System.loadLibrary("aw_video_jni");
    // The calling thread's group is passed to the native side when the library object is created.
    mVideoJNI = createNative(Thread.currentThread().getThreadGroup());
    // getLastError is queried with the new handle, which may still be zero at this point.
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    // A zero handle without an error code above zero is still fatal, but it is reported as an
    // unchecked RuntimeException instead of a VideoException.
    if (mVideoJNI == 0)
      throw new RuntimeException("Could not create library object");
  }

  @Override
  public int getVersion()
    throws VideoException
  {
    // Neither version query needs the handle or checks the last error.
    int val = getVersionNative();
    return val;
  }

  @Override
  public String getVersionString()
    throws VideoException
  {
    String val = getVersionStringNative();
    return val;
  }

  @Override
  public ErrorCode getLastError()
    throws VideoException
  {
    // Shared error source for every getter-style call in this file, including those made by the
    // nested wrappers through parent_.
    int nval = getLastErrorNative(mVideoJNI);
    ErrorCode val = ErrorCode.fromValue(nval);
    return val;
  }

  @Override
  public String getLastErrorDetails()
    throws VideoException
  {
    // The details are read before the error code, and the method throws if that code is above
    // zero.
    String val = getLastErrorDetailsNative(mVideoJNI);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    return val;
  }

  /**
   * Kept in Java so the callback entry points can forward events; null means no preview events are
   * forwarded.
   */
  private IPreviewCallbackTarget mIPreviewCallbackTarget = null;
  @Override
  public void setPreviewCallback(IPreviewCallbackTarget callbackTarget)
    throws VideoException
  {
    // The field is set before native registration, so a callback arriving during registration
    // already finds the target.
    mIPreviewCallbackTarget = callbackTarget;
    // Passing null unregisters on the native side; any non-null target registers this object as
    // the receiver.
    setPreviewCallbackNative(mVideoJNI, callbackTarget == null ? null : this);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  /**
   * Capture counterpart of the preview target, with the same register and unregister behaviour.
   */
  private ICaptureCallbackTarget mICaptureCallbackTarget = null;
  @Override
  public void setCaptureCallback(ICaptureCallbackTarget callbackTarget)
    throws VideoException
  {
    mICaptureCallbackTarget = callbackTarget;
    setCaptureCallbackNative(mVideoJNI, callbackTarget == null ? null : this);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  /**
   * Device status counterpart, with the same register and unregister behaviour.
   */
  private IDeviceStatusCallbackTarget mIDeviceStatusCallbackTarget = null;
  @Override
  public void setDeviceStatusCallback(IDeviceStatusCallbackTarget callbackTarget)
    throws VideoException
  {
    mIDeviceStatusCallbackTarget = callbackTarget;
    setDeviceStatusCallbackNative(mVideoJNI, callbackTarget == null ? null : this);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  @Override
  public AutocaptureFeedback[] getAutocaptureFeedbackFromProfile(byte[] profileData)
    throws VideoException
  {
    int[] nval = getAutocaptureFeedbackFromProfileNative(mVideoJNI, profileData);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    // Converts codes to enum values one for one; for example a two-element native array gives a
    // two-element feedback array.
    AutocaptureFeedback[] val = new AutocaptureFeedback[nval.length];
    for (int i = 0; i < nval.length; ++i)
      val[i] = AutocaptureFeedback.fromValue(nval[i]);
    return val;
  }

  /**
   * Once the handle is zeroed, all nested wrappers skip their native frees, so destroy owned
   * cameras, results and configs before this call.
   */
  @Override
  public void destroy() {
    if (mVideoJNI != 0 && mOwner) {
      destroyNative(mVideoJNI);
    }
    // Cleared even when not owner, so later calls pass a zero handle and finalize does nothing.
    mVideoJNI = 0;
  }

  /**
   * Destroys the library if the caller did not; super.finalize still runs in the finally block.
   */
  @Override
  public void finalize()
    throws Throwable
  {
    try
    {
      if (mVideoJNI != 0)
        destroy();
    }
    finally
    {
      super.finalize();
    }
  }

  @Override
  public void refreshCameraList()
    throws VideoException
  {
    // The returned status code is checked directly, with no getLastError query.
    ErrorCode ec = ErrorCode.fromValue(refreshCameraListNative(mVideoJNI));
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  @Override
  public void setFaceDetectionMode(FaceDetectionMode mode)
    throws VideoException
  {
    // The mode enum is reduced to its int value; a null mode fails before the native call.
    int nmode = mode.getValue();
    ErrorCode ec = ErrorCode.fromValue(setFaceDetectionModeNative(mVideoJNI, nmode));
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  /**
   * The int from native is checked against the last error before being mapped back to a
   * FaceDetectionMode.
   */
  @Override
  public FaceDetectionMode getFaceDetectionMode()
    throws VideoException
  {
    int nval = getFaceDetectionModeNative(mVideoJNI);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    FaceDetectionMode val = FaceDetectionMode.fromValue(nval);
    return val;
  }

  @Override
  public void setFaceDetectionSize(double minimumSize, double maximumSize)
    throws VideoException
  {
    // Both bounds go in one call; any check that the minimum does not exceed the maximum is done
    // natively.
    ErrorCode ec = ErrorCode.fromValue(setFaceDetectionSizeNative(mVideoJNI, minimumSize, maximumSize));
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  @Override
  public double getFaceDetectionMinSize()
    throws VideoException
  {
    // The minimum and maximum are read by separate native calls, each followed by its own error
    // check.
    double val = getFaceDetectionMinSizeNative(mVideoJNI);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    return val;
  }

  @Override
  public double getFaceDetectionMaxSize()
    throws VideoException
  {
    double val = getFaceDetectionMaxSizeNative(mVideoJNI);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    return val;
  }

  @Override
  public void setFaceDetectionSensitivity(double sensitivity)
    throws VideoException
  {
    // Sensitivity and granularity use the same set and get pattern as the size bounds.
    ErrorCode ec = ErrorCode.fromValue(setFaceDetectionSensitivityNative(mVideoJNI, sensitivity));
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  @Override
  public double getFaceDetectionSensitivity()
    throws VideoException
  {
    double val = getFaceDetectionSensitivityNative(mVideoJNI);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    return val;
  }

  @Override
  public void setFaceDetectionGranularity(double granularity)
    throws VideoException
  {
    ErrorCode ec = ErrorCode.fromValue(setFaceDetectionGranularityNative(mVideoJNI, granularity));
    if (ec.getValue() > 0)
      throw new VideoException(ec);
  }

  @Override
  public double getFaceDetectionGranularity()
    throws VideoException
  {
    double val = getFaceDetectionGranularityNative(mVideoJNI);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    return val;
  }

  @Override
  public IExternalCameraConfig createExternalCameraConfig()
    throws VideoException
  {
    // The config constructor creates the native config and may throw VideoException.
    return new ExternalCameraConfig(this);
  }

  @Override
  public ICamera createExternalCameraFromConfig(IExternalCameraConfig config)
    throws VideoException
  {
    // A null config is sent as handle zero; any IExternalCameraConfig not created by this class
    // fails the cast with ClassCastException.
    long handle = (config == null) ? 0 : ((ExternalCameraConfig)config).mHandle;
    long val = createExternalCameraFromConfigNative(mVideoJNI, handle);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    // The new camera owns its handle, so destroying it frees the native camera.
    return new Camera(this, val, true);
  }

  @Override
  public ICamera[] getCameraList()
    throws VideoException
  {
    // The list is whatever the native side holds at this point; refreshCameraList can be called
    // first to update it.
    long[] val = getCameraListNative(mVideoJNI);
    ErrorCode ec = getLastError(); 
    if (ec.getValue() > 0)
      throw new VideoException(ec);
    // An empty list returns null instead of an empty array, so callers must check for null.
    if (val.length == 0)
      return null;
    Camera[] nval = new Camera[val.length];
    // Every camera from the list is wrapped as owning, so each must be destroyed separately.
    for (int i = 0; i < val.length; ++i)
      nval[i] = new Camera(this, val[i], true);
    return nval;
  }

}
