/*
 * Shows a camera preview from the older android.hardware.Camera API on a texture view and passes
 * each NV21 preview frame to a frame-processing model. Frames can also go to an optional
 * VideoEncoder recording. Setup runs from open() or from the surface listener. openCamera() starts
 * a handler thread, posts a CameraOpenTask and waits on handlerLock before it reads the camera
 * field. applyParamsAndStartPreview() then picks orientation, size, fps, focus and exposure, and
 * resumeCapture() registers a reused pool of callback buffers. Two ConditionVariables order these
 * steps: resumeCapture waits until configurePreview has chosen a size, and setConfig waits until
 * buffered callbacks are installed. onPreviewFrame hands the model a copy of each frame and
 * returns the buffer to the camera, while switchCamera and stopPreview take the camera down.
 */
package camera.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import app.liveness.camera.PreviewController;
import app.liveness.callback.FrameProcessor;

import com.belvaza.cameracommon.views.AspectTextureView;
import com.belvaza.face_liveness.model.FaceCaptureModel;
import com.belvaza.video.VideoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

@SuppressWarnings("deprecation")
public class CameraPreview extends PreviewController implements Camera.PreviewCallback {
  /**
   * Returns -1 when no camera of the requested facing exists, 1 when looking it up or opening it
   * throws a RuntimeException, and 0 when it opened; the camera is released at once, so this only
   * tests that it can be opened.
   */
  public static int probeCamera(boolean isFacingFront){
    Camera camera;
    try{
      int camId = isFacingFront? CameraUtils.findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT) : CameraUtils.findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
      if(camId == -1) return -1;
      camera = Camera.open(camId);
    }catch(RuntimeException ex){
      return 1;
    }
    if (camera != null){camera.release();}
    return 0;
  }

  /**
   * Closing cameraSurfaceCondition here makes the first resumeCapture block until configurePreview
   * has chosen a preview size. If no front camera is found, camera 0 is used.
   */
  public CameraPreview(Context context){

    cameraSurfaceCondition.close();
    this.context = context;
    display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    cameraId = CameraUtils.findFrontCameraId();
    if (cameraId == -1) cameraId = 0;
    try{
      previewSizes = new ArrayList<>();
      callbackBuffers = new ArrayList<>();
      handlerLock = new Object();
    }catch (Exception e){
      if (listener != null) listener.presentError(1001,"Could not allocate necessary creation data");
    }
  }

  /**
   * Returns the preview rotation in degrees (0, 90, 180 or 270) computed by
   * applyParamsAndStartPreview, not a camera id.
   */
  @Override
  public int getCameraIndex(){return displayRotation;}

  /**
   * Maps dir to exposure compensation: 100 picks the maximum if it is positive, -100 picks the
   * minimum if it is nonzero, and any other value resets to 0. For example, with a range of
   * -12..12, dir 100 sets 12. The camera must be open, because getParameters runs outside the try.
   */
  @Override
  public void setCameraIndex(int dir){
    Camera.Parameters params = camera.getParameters();
    int minExposureCompensation = params.getMinExposureCompensation();
    int maxExposureCompensation = params.getMaxExposureCompensation();
    // Equal bounds mean the device offers no compensation range, so nothing is changed.
    if (minExposureCompensation == maxExposureCompensation) return;
    try{
      if (dir == 100 && maxExposureCompensation > 0){
        params.setExposureCompensation(maxExposureCompensation);
      }else if (dir == -100 && minExposureCompensation != 0){
        params.setExposureCompensation(minExposureCompensation);
      }else{
        params.setExposureCompensation(0);
      }
      camera.setParameters(params);
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  @Override
  public void setFrameCallback(FrameProcessor callback){this.model = callback;}

  /**
   * The listener drives openCamera, applyParamsAndStartPreview and resumeCapture once the texture
   * becomes available.
   */
  @Override
  public void setPreviewView(AspectTextureView textureView){
    previewView = textureView;
    previewView.setSurfaceTextureListener(surfaceListener);
  }

  /**
   * Only drops references and buffer lists; the camera itself is stopped and released by
   * stopPreview.
   */
  @Override
  public void releaseCamera(){
    context = null;
    model = null;
    listener = null;
    clearPreviewBuffers();
    callbackBuffers.clear();
    previewSizes.clear();
  }

  /**
   * This flag is fpsRangeEnabled, which decides whether configurePreview searches for a 15–30 fps
   * range.
   */
  @Override
  public void setFlipped(Boolean enabled){this.fpsRangeEnabled = enabled;}

  @Override
  public void init(Context aContext) {this.context = aContext;}

  /**
   * Closing previewLatch makes setConfig wait until resumeCapture has installed the new buffers.
   * If the texture is not ready yet, the same sequence runs later from onSurfaceTextureAvailable.
   */
  @Override
  public void open(Activity activity,int whichCam){
    previewLatch.close();
    this.cameraId = whichCam;
    // Detaches the old callback so that no frames arrive on the previous registration while the
    // camera is reconfigured.
    if (camera != null) camera.setPreviewCallback(null);
    if(previewView.isAvailable()){
      previewView.getWidth();
      previewView.getHeight();
      openCamera();
      applyParamsAndStartPreview();
      resumeCapture();
    } else{
      if (previewView.getSurfaceTextureListener() == null) previewView.setSurfaceTextureListener(surfaceListener);
    }
  }

  /**
   * switchCamera runs first, so capture flags are cleared and the buffered callback is removed
   * before release. The handler thread is quit under handlerLock and nulled, so the next
   * openCamera builds a new one. When camera is already null, nothing here runs.
   */
  @Override
  public void stopPreview(){
    if (camera == null) return;
    switchCamera();
    camera.stopPreview();
    camera.release();
    camera = null;
    clearPreviewBuffers();
    synchronized (handlerLock){handlerThread.quitSafely();}
    handlerThread = null;
  }

  /**
   * Reconfigures and restarts the preview without registering frame callbacks. configurePreview
   * reopens cameraSurfaceCondition, so a later resumeCapture does not block.
   */
  @Override
  public void pauseCapture(){
    if(previewView.isAvailable()){
      cameraSurfaceCondition.close();
      previewView.getWidth();
      previewView.getHeight();
      openCamera();
      applyParamsAndStartPreview();
    }
  }

  /**
   * Blocks until configurePreview has opened cameraSurfaceCondition. It then rebuilds the pool of
   * 5 buffers for the current previewSize, queues them and opens previewLatch. It makes up to 3
   * attempts 10 ms apart, and error 1014 is reported only after the third failure.
   */
  @Override
  public void resumeCapture(){
    cameraSurfaceCondition.block();
    if(camera == null) return;
    boolean setCall = false;
    int tries = 0;
    while(!setCall && tries < 3){
      try{
        clearPreviewBuffers();
        setPreviewBuffers();
        for(byte[] callbackBuffer:callbackBuffers) camera.addCallbackBuffer(callbackBuffer);
        camera.setPreviewCallbackWithBuffer(this);
        previewLatch.open();
        setCall = true;
      }catch(Exception e){
        tries++;
        e.getMessage();
        e.printStackTrace();
        try{
          Thread.sleep(10);
        } catch (Exception ex){
          ex.printStackTrace();
        }
        if(tries >= 3){
          if (this.listener != null) this.listener.presentError(1014,String.format("startPreviewCallback: %s", e.getMessage()));
        }
      }
    }
  }

  /**
   * Recording only starts when frameCount is positive; after that, onPreviewFrame queues every
   * preview frame into the encoder.
   */
  @Override
  public void takePicture(){
    if (frameCount > 0){
      frameProcessor = new VideoEncoder(context, frameCount);
      frameProcessor.startRecording();
    }
  }

  /**
   * Returns null when frameCount is zero or when reading the recorded file throws.
   */
  @Override
  public byte[] captureFrame() {
    if (frameCount > 0) {
      try {
        return frameProcessor.readRecordedFile();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * encodeFrame(true) runs before stopRecording; if either throws, stopRecording is still
   * attempted in the catch.
   */
  @Override
  public void closeCamera(){
    try {
      if (frameCount > 0) {
        frameProcessor.encodeFrame(true);
        frameProcessor.stopRecording();
      }
    }
    catch (Exception e){
      frameProcessor.stopRecording();
    }
  }

  /**
   * Triggers a single autofocus pass on a centred 300x300 area. It only proceeds when
   * applyParamsAndStartPreview marked autoFocusSupported, the AUTO focus mode exists and the
   * device accepts focus areas. autoFocusStartTime records when the pass began, and any exception
   * is dropped.
   */
  @Override
  public void startPreview(){
    try{
    if (!autoFocusSupported) return;
    Camera.Parameters params = camera.getParameters();
    List<String> supportedAreas = params.getSupportedFocusModes();
    if (!supportedAreas.contains(Camera.Parameters.FOCUS_MODE_AUTO)) return;
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      if (setFocusArea(params, 300, 300)){
        camera.setParameters(params);
        autoFocusCallback = new AutoFocusAdapter(this);
        autoFocusMoveCallback = new AutoFocusMoveAdapter(this);
        camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
        autoFocusStartTime = System.currentTimeMillis();
        camera.autoFocus(autoFocusCallback);
      }
    }
    catch (Exception e){ e.getMessage();}
  }

  /**
   * offlinePreview is true for every mode except "offline_preview". For example, mode
   * "offline_preview" with v false leaves both flags false and returns false without calling the
   * model. The method waits on previewLatch first, so the preview size it passes is the one
   * resumeCapture set up. It is synchronized with switchCamera, so a stop cannot interleave with
   * it.
   */
  @Override
  public synchronized boolean setConfig(String mode, boolean v){
    int s = callbackBuffers.size();
    usable = v;
    offlinePreview = !mode.equals("offline_preview");
    previewLatch.block();
    if(usable || offlinePreview){
      if (!model.configureOutput(previewSize.width, previewSize.height, displayRotation, mode, context)){
        frameCapturing = false;
        if (listener != null)  this.listener.updateVideoState(false);
        return false;
      }
      // frameCapturing is what lets onPreviewFrame forward frames to the model.
      frameCapturing = true;
      if (listener != null) this.listener.updateVideoState(true);
      setPreviewBuffers();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Despite the name, this switches the torch on or off; it does nothing without an open camera.
   */
  @Override
  public void setFrontFacing(boolean on){
    if (camera == null) return;
    Camera.Parameters params = camera.getParameters();
    params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    camera.setParameters(params);
  }

  /**
   * Locks or unlocks auto-exposure where supported; any failure, including a null camera, is
   * silently dropped.
   */
  @Override
  public void setReady(boolean val){
    try{
      Camera.Parameters params = camera.getParameters();
      if (params.isAutoExposureLockSupported()) params.setAutoExposureLock(val);
      camera.setParameters(params);
    }
    catch (Exception e){}
  }

  /**
   * Returns the parameter dump with one key=value per line, taken at the end of the last
   * applyParamsAndStartPreview.
   */
  @Override
  public String getName(){
    if (camera == null) return "";
    return paramsDump;
  }

  /**
   * Every path with a non-null buffer hands it back through addCallbackBuffer, because only the 5
   * pooled buffers circulate and a buffer that is not returned is lost to the pool. model must be
   * a FaceCaptureModel, since it is cast without a check.
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera){
    // The recorder sees every frame, before any of the model checks.
    if (frameCount > 0){
      frameProcessor.queueFrame(data);
      frameProcessor.encodeFrame(false);
    }
    if(model == null){
      if(this.camera != null && data != null)this.camera.addCallbackBuffer(data);
      return;
    }
    if(!((FaceCaptureModel) model).running.get()){
      if(this.camera != null && data!= null)this.camera.addCallbackBuffer(data);
      return;
    }
    // A null frame has no buffer to return, so it is simply skipped.
    if(data == null){
      Camera.Size size = this.camera.getParameters().getPreviewSize();
      final int ll = size.width;
      final int ww = size.height;
      return;
    }
    if(frameCapturing){
      if(model != null){
        // The model gets its own copy because the original buffer goes back to the camera and will
        // be overwritten by a later frame.
        int bufferLength = data.length;
        byte[] dataToUse = new byte[bufferLength];
        System.arraycopy(data, 0, dataToUse, 0, bufferLength);
        if(frameCapturing) model.processFrame(dataToUse,context, previewWidth, previewHeight);
        if (frameCapturing){
          model.decodeFrame(dataToUse, previewWidth, previewHeight, context);
        }
        if(this.camera != null){ this.camera.addCallbackBuffer(data); }
      }
      long frameTime = System.currentTimeMillis();
    } else {
      if(this.camera != null) this.camera.addCallbackBuffer(data);
    }
  }

  /**
   * Clearing frameCapturing and usable stops forwarding to the model, and setConfig must run again
   * to restart it. Removing the buffered callback stops frame delivery. The model's isAvailable is
   * called with the context.
   */
  @Override
  public synchronized void switchCamera(){
    frameCapturing = false;
    usable = false;
    if(camera == null) return;
    camera.setPreviewCallbackWithBuffer(null);
    if (model != null) model.isAvailable(context);
  }

  /**
   * The preview is stopped first so that size, format and orientation can be changed before the
   * restart at the end.
   */
  public void applyParamsAndStartPreview(){
    try{
      camera.stopPreview();
    }catch(Exception e){
      e.getMessage();
    }
    int rotation = display.getRotation();
    // Makes the next onSurfaceTextureUpdated report the new camera fields and sizes to the
    // listener once.
    orientationPending = true;
    int degrees = 0;
    switch (rotation){
      case Surface.ROTATION_0: degrees = 0; break;
      case Surface.ROTATION_90: degrees = 90; break;
      case Surface.ROTATION_180: degrees = 180; break;
      case Surface.ROTATION_270: degrees = 270; break;
      default: break;
    }
    try{
      Camera.Parameters params = camera.getParameters();
      // ready becomes true only on devices whose exposure compensation can go above 0.
      ready = false;
      int maxExposureCompensation = params.getMaxExposureCompensation();
      if (maxExposureCompensation > 0) ready = true;
      String str = params.flatten();
      StringTokenizer tokenizer = new StringTokenizer(str, ";");
      while (tokenizer.hasMoreElements())
        tokenizer.nextToken();

      // Vendor keys are only overwritten when the device already reports them, so no unknown keys
      // are added. The two brands differ only in contrast and saturation.
      if (Build.BRAND.toLowerCase().contains("lg")){
        if(params.get("fb-extreme-beauty") != null) params.set("fb-extreme-beauty", "false");
        if(params.get("zsd-mode") != null) params.set("zsd-mode", "off");
        if(params.get("eng-mfll-s") != null) params.set("eng-mfll-s", "false");
        if(params.get("luminance-condition-for-video") != null) params.set("luminance-condition-for-video", "low");
        if(params.get("brightness") != null) params.set("brightness", "low");
        if(params.get("contrast") != null) params.set("contrast", "low");
        if(params.get("saturation") != null) params.set("saturation", "low");
      }

      if (Build.BRAND.toLowerCase().contains("zte")) {
        if(params.get("fb-extreme-beauty") != null) params.set("fb-extreme-beauty", "false");
        if(params.get("zsd-mode") != null) params.set("zsd-mode", "off");
        if(params.get("eng-mfll-s") != null) params.set("eng-mfll-s", "false");
        if(params.get("luminance-condition-for-video") != null) params.set("luminance-condition-for-video", "low");
        if(params.get("brightness") != null) params.set("brightness", "low");
        if(params.get("contrast") != null) params.set("contrast", "high");
        if(params.get("saturation") != null) params.set("saturation", "middle");
      }

      android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
      android.hardware.Camera.getCameraInfo(cameraId, info);
      int orientation = 0;
      // Front camera example: sensor orientation 270 with the display at 0 gives 270, then
      // (360-270)%360 = 90, so displayRotation is 270. With the display at 90 it gives 0, then 0,
      // so displayRotation is 360 and is folded to 0.
      if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
        orientation = (info.orientation + degrees) % 360;
        orientation = (360 - orientation) % 360;
        displayRotation = 360 - orientation;
        if (displayRotation == 360) displayRotation = 0;
      }
      else {
        // Back camera example: sensor 90 with the display at 90 gives (90-90+360)%360 = 0.
        orientation = (info.orientation - degrees + 360) % 360;
        displayRotation = orientation;
      }
      previewView.setRotationAngle(displayRotation);

      // configurePreview runs before the other settings. It sets format, size and fps, and it
      // opens cameraSurfaceCondition.
      configurePreview(params);

      // Exposure and white balance are unlocked so they adapt automatically; setReady can lock
      // exposure later.
      if (params.isAutoExposureLockSupported()) params.setAutoExposureLock(false);
      if (params.getAutoWhiteBalanceLock()) params.setAutoWhiteBalanceLock(false);

      List<String> whiteBalanceModes = params.getSupportedWhiteBalance();
      if(whiteBalanceModes != null){
        for (String wb:whiteBalanceModes){ }
        if(whiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
      }
      // AUTO scene mode is preferred. Otherwise NIGHT, then NIGHT_PORTRAIT, then PORTRAIT is
      // tried, and a null list leaves the scene mode untouched.
      List<String> sceneModes = params.getSupportedSceneModes();
      if(sceneModes != null && sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
      if(sceneModes != null && !sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)){
        if(sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) params.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
        else if(sceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT)) params.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
        else if(sceneModes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT)) params.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
      }
      List<String> focusModes = params.getSupportedFocusModes();
      // When paused, this records whether one-shot AUTO focus exists, which enables startPreview,
      // yet continuous-picture focus is still chosen when it is available.
      if(paused){
        if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) autoFocusSupported = true;
        if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      }
      else if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      // Resets compensation to neutral whenever the device has a nonzero range.
      if(params.getMaxExposureCompensation() != 0) params.setExposureCompensation(0);
      str = params.flatten();
      tokenizer = new StringTokenizer(str, ";");
      while (tokenizer.hasMoreElements()) tokenizer.nextToken();
      // Zoom by the factor offset is applied only when flipped is set.
      if(flipped) applyZoom(params, offset);
      if(paused){
        // This branch only runs when the focus mode is still AUTO, meaning continuous-picture
        // focus was not applied above.
        if(Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())){
          if (setFocusArea(params, 300, 300)){
            autoFocusCallback = new AutoFocusAdapter(this);
            autoFocusMoveCallback = new AutoFocusMoveAdapter(this);
            camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
          }
        }
      }
      // Meters a centred 200x200 area on the -1000..1000 sensor grid at the highest weight, 1000.
      if(params.getMaxNumMeteringAreas() > 0){
        try{
          List<Camera.Area> meteringAreaList = new ArrayList<>();
          Rect meteringRect = new Rect(-100, -100, 100, 100);
          meteringAreaList.add(new Camera.Area(meteringRect, 1000));
          params.setMeteringAreas(meteringAreaList);
        } catch (Exception ignored){}
      }
      // Still-picture rotation and display orientation both use the same orientation value, while
      // the texture view was given displayRotation.
      params.setRotation(orientation);
      camera.setParameters(params);
      camera.setDisplayOrientation(orientation);
    }catch (Exception e){
      if (listener != null) this.listener.presentError(1009,"Could not set camera display features");
      Log.e("camera_preview_tag", "Could not orient display: "+e.getMessage());
    }

    // previewSize must already be set by configurePreview. Width and height are swapped for the
    // view: a 640x480 camera size makes the view 480 wide and 640 high.
    AspectTextureView view = previewView;
    int height = previewSize.height;
    int width = previewSize.width;
    if (height < 0 || width < 0) {
      throw new IllegalArgumentException("Size cannot be negative.");
    }
    view.previewWidth = height;
    view.previewHeight = width;
    view.requestLayout();
    // Kept for getName.
    paramsDump = (camera == null)? "" : camera.getParameters().flatten().replaceAll(";", ";\n");
    try {
      // Binds the view's texture before starting; a failure is reported as 1007.
      camera.setPreviewTexture(previewView.getSurfaceTexture());
      camera.startPreview();
    } catch (Exception ioe) {
      if (listener != null) this.listener.presentError(1007,"Could not start camera");
      Log.e("camera_preview_tag", "Error re-starting camera preview: "+ioe.getMessage());
    }
  }

  /**
   * Forces NV21 and stores its bits per pixel, which sizes the callback buffers. previewSizes must
   * be non-empty and sorted largest first, as updatePreviewSizes leaves it. Buffers are rebuilt
   * only when the chosen size differs from the previous one.
   */
  public final void configurePreview(Camera.Parameters params){
    Camera.Size cameraPreviewSize = params.getPreviewSize();
    int previewWidth = cameraPreviewSize.width;
    int previewHeight = cameraPreviewSize.height;
    int[] cFps = new int[2];
    params.getPreviewFpsRange(cFps);
    int minFps = cFps[0];
    int maxFps = cFps[1];
    int camFmt = params.getPreviewFormat();
    params.setPreviewFormat(ImageFormat.NV21);
    camFmt = params.getPreviewFormat();
    bitsPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());

    sortPreviewSizes();
    // Holds the previous choice so a size change can be detected; Camera.Size equality compares
    // width and height.
    Camera.Size workingSize = previewSize;
    previewSize = previewSizes.get(0);
    int savedArea = previewSize.width * previewSize.height;
    // smallest size that is still at least 600 pixels wide
    for (Camera.Size size : previewSizes){
      if ((size.width * size.height) < savedArea){
        int w = size.width;
        if (w >= 600 ){
          previewSize = size;
          savedArea = previewSize.width * previewSize.height;
        }
      }
    }
    if(workingSize != null){
      int oldw = workingSize.width;
      int oldh = workingSize.height;
    }
    if(workingSize == null || !workingSize.equals(previewSize)){
      clearPreviewBuffers();
      setPreviewBuffers();
    }
    previewWidth = previewSize.width;
    previewHeight = previewSize.height;
    params.setPreviewSize(previewWidth, previewHeight);
    Point screenParams = new Point();
    display.getSize(screenParams);
    int screenWidth = screenParams.x;
    int screenHeight = screenParams.y;

    // Frame rates are in thousandths of fps. A range qualifies when its max is at least 30000, its
    // min is between 15000 and 30000, and it does not lower the max chosen so far; among those,
    // the lowest min wins. For example, [15000,15000], [15000,30000], [30000,30000] and
    // [7500,30000] yield [15000,30000]. If none qualifies, the last listed range is used.
    if(fpsRangeEnabled){
      List<int[]> fpses = params.getSupportedPreviewFpsRange();
      if(fpses != null && fpses.size() > 0){
        int[] maxFps15to30 = fpses.get(fpses.size() - 1);
        int supFpses = fpses.size();
        minFps = 500000;
        maxFps = 0;
        for (int[] fps:fpses){
          if (fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= 30000 && fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= maxFps){
            if (fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= 30000 && fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] >= 15000){
              if (fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] < minFps){
                maxFps15to30 = fps;
                minFps = fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                maxFps = fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
              }
            }
          }
        }
        // With only one range on offer, that entry is overwritten with the camera's current range,
        // which is then applied.
        if (fpses.size() == 1){
          params.getPreviewFpsRange(maxFps15to30);
        }
        params.setPreviewFpsRange(maxFps15to30[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], maxFps15to30[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        params.setRecordingHint(false);
        minFps = maxFps15to30[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
        maxFps = maxFps15to30[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
      }
    }
    // Releases resumeCapture now that previewSize and the buffers match; this happens whether or
    // not the fps search ran.
    cameraSurfaceCondition.open();
  }

  /**
   * Builds a centred rectangle on the -1000..1000 focus grid: 300x300 gives (-150,-150,150,150)
   * with weight 1000. It returns false without changing params when the device allows no focus
   * areas.
   */
  public final boolean setFocusArea(Camera.Parameters params, int sizeX, int sizeY){
    if (params.getMaxNumFocusAreas() == 0) return false;
    int left = 0 - (sizeX / 2);
    int top = 0 - (sizeY / 2);
    int right = sizeX / 2;
    int bottom = sizeY / 2;
    Rect centerRect = new Rect(left, top, right, bottom);
    List<Camera.Area> focusRectList = new ArrayList<>();
    int meteringWeight = 1000;
    focusRectList.add(new Camera.Area(centerRect, meteringWeight));
    params.setFocusAreas(focusRectList);
    return true;
  }

  /**
   * zoomRatios are percentages indexed by zoom level (100 means 1x), and the target is the current
   * ratio times zoomScale. For example, with ratios [100,150,200,300] at level 1 and a scale of
   * 1.5, the target is 2.25, and the first level at or above it is 3. With a scale of 0.9 the
   * target is 1.35, and the last level at or below it is 0.
   */
  public final void applyZoom(Camera.Parameters params,float zoomScale){
    zoomSupported = params.isZoomSupported();
    if (!zoomSupported) return;

    int currentZoom = params.getZoom();
    int maxZoom = params.getMaxZoom();

    zoomRatios = params.getZoomRatios();
    float desiredZoom = zoomRatios.get(currentZoom) / 100f * zoomScale;

    int newZoom = currentZoom;

    // Targets at or below 1x snap to level 0, and targets at or above the largest ratio snap to
    // maxZoom.
    if (desiredZoom <= 1f) {
      newZoom = 0;
    } else if (desiredZoom >= zoomRatios.get(maxZoom)/100f) {
      newZoom = maxZoom;
    } else {
      if (zoomScale > 1f) {
        for (int i = 1; i < zoomRatios.size(); i++) {
          if (zoomRatios.get(i)/100f >= desiredZoom) {
            newZoom = i;
            break;
          }
        }
      }
      else {
        for (int i = zoomRatios.size() - 1; i >= 0; i--) {
          if (zoomRatios.get(i)/100f <= desiredZoom) {
            newZoom = i;
            break;
          }
        }
      }
    }
    params.setZoom(newZoom);
  }

  /**
   * Tops the pool up to 5 buffers of width*height*bitsPerPixel/8 bytes each, for example
   * 640*480*12/8 = 460800 bytes for NV21. Buffers already in the pool are kept, so callers clear
   * it first when the size changes. It returns early while no size has been chosen.
   */
  public final void setPreviewBuffers(){
    if (previewSize == null){ return; }
    boolean callbackBufferCreation = false; int posttry = 0;
    while (!callbackBufferCreation && posttry < 3){
      try{
        while (callbackBuffers.size() < 5){
          byte[] cb = new byte[previewSize.height * previewSize.width * bitsPerPixel / 8];
          callbackBuffers.add(cb);
        }
        callbackBufferCreation = true;
      } catch (Exception ioe){
        posttry++;
        ioe.getMessage();
        ioe.printStackTrace();
        try{
          Thread.sleep(10);
        } catch (Exception ex){
          ex.printStackTrace();
        }
        if(posttry >= 3) {
          if (listener != null) this.listener.presentError(1014,String.format("setPreviewBuffers: %s",ioe.getMessage()));
        }
      }
    }
    previewHeight = previewSize.height;
    previewWidth = previewSize.width;
  }

  /**
   * The handler thread is created only once and reused until stopPreview quits it. waitForHandler
   * must be called while holding handlerLock, because it waits on that same object. The camera
   * field is read after the handshake, and a null camera is reported as 1005.
   */
  public final void openCamera(){
    if (handlerThread == null) {
      try {
        handlerThread = new CameraHandlerThread("CameraHandlerThread", handlerLock);
        handlerThread.start();
      } catch (Exception e) { if (listener != null) this.listener.presentError(1005,"Could not start camera handler thread"); }
    }

    synchronized (handlerLock) {
      handlerThread.waitForHandler();
      try {
        // Waits again only if the camera is still null after the handshake; it resumes on a notify
        // on handlerLock.
        if (camera == null) handlerLock.wait();
      } catch (InterruptedException e) { e.printStackTrace(); }
      updatePreviewSizes(false, false);
      Camera cameraObject = camera;

      if(cameraObject == null) {
        if (listener != null) this.listener.presentError(1005,"Could not start camera handler thread");
        return;
      }
      Camera.Parameters params = cameraObject.getParameters();
      List<String> focusModes = params.getSupportedFocusModes();
      if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      camera.setParameters(params);
    }
  }

  /**
   * A size counts as 4:3 when its longer side times 0.75 equals its shorter side. For example,
   * 640x480 gives 480 = 480 and is kept, while 1280x720 gives 960, not 720, and is dropped. If no
   * size is 4:3, every supported size is used.
   */
  public void updatePreviewSizes(boolean allSizes, boolean restrictToPictureSize){
    Camera.Parameters params = camera.getParameters();
    List<Camera.Size> platformSizes = params.getSupportedPreviewSizes();
    List<Camera.Size> pictureSizes = null;
    previewSizes.clear();
    if (!allSizes){
      pictureSizes = params.getSupportedPictureSizes();
      // keep 4:3 sizes, optionally only those also offered as picture sizes
      for (Camera.Size sz:platformSizes){
        int w = sz.width;
        int h = sz.height;
        boolean possibleSize = (w > h) ? (w * 0.75f == h) : (h * 0.75f == w);
        if (possibleSize && (!restrictToPictureSize || pictureSizes.contains(sz))) previewSizes.add(sz);
      }
      if (previewSizes.size() == 0) previewSizes.addAll(platformSizes);
    }
    else previewSizes.addAll(platformSizes);
    sortPreviewSizes();
    // The model's external camera config is created only once, so it lists the sizes found on the
    // first call; a failure is only logged.
    if(model != null){
      FaceCaptureModel captureModel = (FaceCaptureModel) model;
      if (captureModel.externalConfig == null){
        try{
          captureModel.externalConfig = captureModel.videoJni.createExternalCameraConfig();
          for (Camera.Size sz:previewSizes){
            captureModel.externalConfig.addResolution(sz.width, sz.height);
          }
        } catch (VideoException e){
          Log.e("face_capture_lab_tag", "ExternalCameraConfig failure: " + e.getMessage());
        }
      }
    }
  }

  /**
   * Sorts in place; configurePreview relies on index 0 being the largest. For example, 1280x720
   * (921600) comes before 1024x768 (786432), and on equal area 1200x800 comes before 960x1000.
   */
  public final void sortPreviewSizes() {
    for (Camera.Size sz:previewSizes){   }
    // largest area first, then widest first
    Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
      @Override
      public int compare(Camera.Size lhs, Camera.Size rhs){
        int lhsSize = lhs.width * lhs.height;
        int rhsSize = rhs.width * rhs.height;
        if (lhsSize < rhsSize) return 1;
        if (lhsSize > rhsSize) return -1;
        if (lhs.width > rhs.width) return -1;
        if (lhs.width < rhs.width) return 1;
        return 0;
      }
    };
    Collections.sort(previewSizes, sizeComparator);
    for (Camera.Size sz:previewSizes){}
  }

  /**
   * Empties the pool, making up to 3 attempts 10 ms apart and reporting 1014 after the third
   * failure.
   */
  public final void clearPreviewBuffers(){
    boolean callbackBufferReset = false; int posttry = 0;
    while (!callbackBufferReset && posttry < 3){
      try{
        int bufferCount = callbackBuffers.size();
        callbackBuffers.clear();
        callbackBufferReset = true;
      }
      catch (Exception ioe){
        posttry++;
        ioe.getMessage();
        ioe.printStackTrace();
        try{
          Thread.sleep(10);
        } catch (Exception ex){
          ex.printStackTrace();
        }
        if(posttry >= 3){
          if (listener != null) this.listener.presentError(1014,String.format("clearPreviewBuffers: %s",ioe.getMessage()));
        }
      }
    }
    int s = callbackBuffers.size();
  }

  /**
   * Drives the camera lifecycle from the texture's lifecycle.
   */
  public final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
      if(previewView != null) {
        previewView.lastMeasuredHeight = 0;
        previewView.lastMeasuredWidth = 0;
      } else {
        if (listener != null) listener.presentError(1003,"Could not start preview");
      }
      try{
        cameraSurfaceCondition.close();
        openCamera();
        applyParamsAndStartPreview();
        resumeCapture();
      } catch (Exception e){
        if (listener != null) listener.presentError(1004,"Could not start camera");
      }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
      if(previewView != null){
        previewView.setScaleFactor(zoom);
        previewView.updateTransform(i, i1);
      }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture){
      surfaceTexture.release();
      switchCamera();
      clearPreviewBuffers();
      // previewView is nulled here, so setPreviewView must run again before the next open or
      // pauseCapture.
      previewView = null;
      stopPreview();
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture){
      // Fires once after each applyParamsAndStartPreview, after a frame has been drawn with the
      // new orientation.
      if(orientationPending && listener != null){
        orientationPending = false;
        listener.configureCameraFields();
        listener.setPreviewSize(previewView.getWidth(), previewView.getHeight(), previewSize.width, previewSize.height);
      }
    }
  };

  /**
   * Owns the looper on which a CameraOpenTask is posted; handler is created on this thread once
   * its looper is prepared.
   */
  public class CameraHandlerThread extends HandlerThread {
    public Handler handler;
    public Object lock;

    @Override
    public void onLooperPrepared() {
      super.onLooperPrepared();
      try{
        handler = new Handler(getLooper());
      }catch (Exception e){
        if (listener != null) listener.presentError(1012,"Could not allocate camera handler");
      }
    }

    public CameraHandlerThread(String name, Object lock) {
      super(name);
      this.lock = lock;
    }

    /**
     * Lets the posted task reach the enclosing preview.
     */
    public CameraPreview owner() {
      return CameraPreview.this;
    }

    /**
     * The caller must hold lock. Nothing signals that the handler exists, so the loop polls in 500
     * ms waits until handler is set. It then posts the open task and waits with no timeout for a
     * notify on lock.
     */
    public void waitForHandler() {
      while (handler == null) {
        try {
          lock.wait(500);
        } catch (InterruptedException e) {
          e.getMessage();
        }
      }
      handler.post(new CameraOpenTask(this));
      try {
        lock.wait();
      } catch (InterruptedException e1) {
        e1.getMessage();
      }
    }
  }

  /**
   * Null whenever no camera is open; stopPreview nulls it after release.
   */
  public Camera camera;

  public CameraHandlerThread handlerThread;
  public VideoEncoder frameProcessor;
  public Context context;
  public Object handlerLock;

  public String paramsDump;
  /**
   * Candidate preview sizes sorted largest first, filled by updatePreviewSizes.
   */
  public ArrayList<Camera.Size> previewSizes;
  /**
   * Pool of up to 5 frame buffers that circulates between the camera and onPreviewFrame.
   */
  public ArrayList<byte[]> callbackBuffers;
  /**
   * The size chosen by configurePreview; null until the first configuration.
   */
  public Camera.Size previewSize;
  public AspectTextureView previewView;
  public Display display;
  public FrameProcessor model;
  public Camera.AutoFocusCallback autoFocusCallback = null;
  public Camera.AutoFocusMoveCallback autoFocusMoveCallback = null;
  /**
   * Mirror previewSize and are the dimensions passed to the model with each frame.
   */
  public int previewWidth;
  public int previewHeight;
  public int displayRotation;
  /**
   * Set from the forced NV21 format and used to size the callback buffers.
   */
  public int bitsPerPixel;
  public Boolean fpsRangeEnabled = Boolean.TRUE;
  public boolean autoFocusSupported = false;
  /**
   * Set by applyParamsAndStartPreview and cleared by the first texture update that reports sizes
   * to the listener.
   */
  public boolean orientationPending;
  public boolean zoomSupported = false;
  /**
   * Gate for forwarding frames to the model; set only by a successful setConfig.
   */
  public boolean frameCapturing;
  public boolean usable;
  public boolean offlinePreview;
  /**
   * -1 until startPreview starts an autofocus pass.
   */
  public long autoFocusStartTime = -1;
  public int cameraId;
  public List<Integer> zoomRatios;

  public ConditionVariable previewLatch = new ConditionVariable(); // opened when the preview rendering configuration has completed.
  public ConditionVariable cameraSurfaceCondition = new ConditionVariable(); // opened when the preferred camera configuration has been applied (while stopped).
}
