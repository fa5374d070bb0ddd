package app.face.workflow;

import com.belvaza.face_liveness.api.FaceLiveness;
import com.belvaza.face_liveness.api.exceptions.FaceLivenessException;

/**
 * Liveness check configuration class
 *
 */
public class LivenessConfig
{
  /* Singleton */
  public static LivenessConfig instance;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized LivenessConfig getInstance()
  {
    if (instance == null)
    {
      instance = new LivenessConfig();
    }

    return instance;
  }

  /* Public members */
  public double captureTimeoutSeconds;

  public boolean textureCheckEnabled = true;  // Texture check
  public double overExposureTime = 0.5;
  public boolean overExposureEnabled = true;    // Over-exposure phase
  public double underExposureTime = 0.5;
  public boolean underExposureEnabled = true;    // Under-exposure phase
  public boolean smileCheckEnabled = true;    // Smile check
  public String licenseKey = "";              // Liveness license key
  public boolean motionCheckEnabled = false;  // Motion check
  public boolean sensorCheckEnabled = false;  // Sensor fusion check
  public boolean livenessEnabled = true;
  public double eyeSeparation = -1;

  public int maxRecordedVideoLength = 0;
  public double previewZoom = 0;
  public boolean includeFaceImage = false;  // deliver the face still with the capture

  /* Public methods */

  /**
   * Check if property is enabled
   *
   * @param tag Liveness property tag
   * @return true - enabled, otherwise disabled
   * @throws FaceLivenessException if the property is not supported
   */
  public boolean isEnabled(FaceLiveness.PropertyTag tag) throws FaceLivenessException
  {
    boolean result;

    // Select by the tag's position in the property enum
    switch (tag.ordinal())
    {
      // Case values are PropertyTag ordinals, so they follow that enum's declaration order.
      // Ordinals 0, 2, 5 and above 6 throw InvalidProperty, and the depth, blink and smile flags
      // are never read here.
      case 1:
        result = motionCheckEnabled;
        break;
      case 6:
        result = textureCheckEnabled;
        break;
      case 3:
        result = sensorCheckEnabled;
        break;
      case 4:
        result = livenessEnabled;
        break;
      default:
        throw new FaceLivenessException(FaceLivenessException.ErrorCode.InvalidProperty);
    }

    return result;
  }

}
