/*
 * Gathers Android sensor data for a capture session. initSensors looks up each default sensor,
 * stores its description in a SensorInfo, and links reading objects back to this monitor through
 * their owner field. Most reading objects are their own SensorEventListeners: each event
 * overwrites their x/y/z and appends a copy to one of the monitor's history lists. Accelerometer
 * samples go through recordAccel, which caps history at two minutes and forwards positions and
 * errors to a CapturePresenter. The monitor itself handles light and proximity events. initSensors
 * must run before any events arrive, because it creates the readings and lists that the handlers
 * use. shutdown unregisters listeners and drops owner links.
 */
package app.face.workflow;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;

import app.face.metadata.CapturePresenter;
import app.face.metadata.LivenessCaptureController;

public class SensorMonitor implements SensorEventListener
{
	/**
	 * getSensorInfo maps each constant to one of the SensorInfo fields filled by initSensors.
	 */
	public enum SensorType
	{
		ACCELERAMETER
		, GYROSCOPE
		, MAGNETIC_FIELD
		, ROTATION_VECTOR
		, LIGHT_METER
		, PROXIMITY
		, LINEAR_ACCELERATER
		, GRAVITY
	}

	public int sensorDelay = 3;
	public Activity activity;

	public class SensorInfo
	{
		public String name;
		public String vendor;
		public String version;
		public String maxRange;
		public String minRange;
		public String resolution;
		public String power;

		/**
		 * Joins the fields into one semicolon-terminated string, for example "Name: A;Vendor:
		 * B;...;Power: 0.5;". Unset fields print as "null".
		 */
		public String describe()
		{

			String str = "" +
					"Name: " + name + ";" +
					"Vendor: " + vendor + ";" +
					"Version: " + version + ";" +
					"MaxRange: " + maxRange + ";" +
					"MinRange: " + minRange + ";" +
					"Resolution: " + resolution + ";" +
					"Power: " + power + ";";
			return str;
		}
	};

	public ProximityReading proximityReading;
	public LightReading lightReading;
	public MagneticReading magneticReading;
	public AccelReading accelReading;
	public LinearReading linearReading;
	public GravityReading gravityReading;
	public RotationReading rotationReading;
	public GyroReading gyroReading;

	/**
	 * Each field stays null when its sensor lookup returns null or throws. getSensorInfo then
	 * returns null for that type.
	 */
	public SensorInfo lightInfo, proximityInfo, magneticInfo, accelInfo, linearAccelInfo, gravityInfo, rotationInfo, gyroInfo;
	public SensorManager sensorManager;

	public Sensor proximitySensor, lightSensor, accelSensor, linearAccelSensor, magneticSensor, rotationSensor
			, gravitySensor, gyroSensor;

	/**
	 * recording gates the history appends in the light, rotation, gyro, linear and gravity
	 * handlers. sensorFailed with errorReported false makes recordAccel send "Accelerometer not
	 * working". Because init failures set errorReported too, that message is suppressed after an
	 * init error.
	 */
	public boolean recording = true, sensorFailed = false;
	public boolean errorReported = false;
	/**
	 * Both arrays hold only the most recent accepted sample, overwritten in place by the linear
	 * and gyro handlers.
	 */
	public double[] linearValues = new double[3];
	public double gyroValues[] = new double[3];
	/**
	 * A negative value means no accelerometer sample has been seen yet. AccelReading uses this to
	 * accept the first sample without a gap check.
	 */
	public double lastAccelTime = -1;
	public ArrayList<AccelReading> accelHistory;
	public ArrayList<LinearReading> linearHistory;
	public ArrayList<LightReading> lightHistory;
	public ArrayList<GyroReading> gyroHistory;
	public ArrayList<RotationReading> rotationHistory;
	public ArrayList<RotationReading> rotationQueue;
	public ArrayList<MagneticReading> magneticHistory;
	public ArrayList<GravityReading> gravityHistory;
	public Handler callbackHandler = null;

	/**
	 * Running total of distinct light values. With lightCount it gives the mean, e.g. readings 10
	 * and 20 give sum 30 and count 2. initSensors resets both whenever the accelerometer, gravity,
	 * linear or light sensor is found.
	 */
	public double lightSum = 0.0;

	/**
	 * Wall-clock millisecond time of the first accelerometer history entry. recordAccel measures
	 * the two-minute window from it.
	 */
	public double historyStart = 0.0;
	public int lightCount = 0;

	// 2分钟历史
	public boolean historyFull = false;
	public double historyTimestamp = -1;

	//callback相关	
	public SensorCallback callback;

	public HandlerThread workerThread;
	public Handler workerHandler;

	/**
	 * Declares no methods. Every use casts callback to CapturePresenter, so any object assigned to
	 * callback must be one, or each report throws ClassCastException.
	 */
	public interface SensorCallback
	{
	}

	/**
	 * Stores the activity only. Sensors and history lists are created later by initSensors.
	 */
	public SensorMonitor(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Allocates readings and history lists, fetches the SensorManager, and probes each sensor in
	 * its own try block so one failure does not stop the rest. Error codes are 4001 and 4002 for
	 * allocation, 10 for a missing manager or accelerometer, and 4004 for gravity or linear lookup
	 * exceptions.
	 */
	public void initSensors()
	{
		try
		{
			// Allocated in its own try so that an accelerometer failure reports 4001 apart from
			// the other readings' 4002.
			accelReading = new AccelReading(0.0, 0.0, 0.0);
		}
		catch (Exception err)
		{
			if (callback != null)
				((CapturePresenter) callback).handleError(4001, "Could not allocate accelerometer data");

		}

		try
		{
			linearReading = new LinearReading(0.0, 0.0, 0.0);
			gravityReading = new GravityReading(0.0, 0.0, 0.0);
			lightReading = new LightReading();
			proximityReading = new ProximityReading();
			rotationReading = new RotationReading();
			magneticReading = new MagneticReading(0.0, 0.0, 0.0);
			gyroReading = new GyroReading(0.0, 0.0, 0.0);

			accelHistory = new ArrayList<>(1);
			linearHistory = new ArrayList<>(1);
			rotationHistory = new ArrayList<>(1);
			rotationQueue = new ArrayList<>(1);
			magneticHistory = new ArrayList<>(1);
			gyroHistory = new ArrayList<>(1);
			lightHistory = new ArrayList<>(1);

			gravityHistory = new ArrayList<>(1);

		}
		catch (Exception err)
		{
			if (callback != null)
				((CapturePresenter) callback).handleError(4002, "Could not allocate device sensor data");
		}

		// Re-enables history recording on every call.
		recording = true;
		sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		// Without a manager no sensor is probed and no reading gets an owner. Both flags are set
		// so recordAccel will not report the accelerometer again.
		if (sensorManager == null)
		{
			sensorFailed = true;
			errorReported = true;
			if (callback != null)
				((CapturePresenter) callback).handleError(10, "Init sensor device Could not get SensorManager");
		}
		else
		{
			sensorManager.getSensorList(Sensor.TYPE_ALL);

			try
			{
				accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				if (accelSensor != null)
				{
					// Links the reading to this monitor so its handler can call recordAccel and
					// update lastAccelTime.
					accelReading.owner = this;

					accelInfo = new SensorInfo();
					accelInfo.name = accelSensor.getName();
					accelInfo.vendor = String.valueOf(accelSensor.getVendor());
					accelInfo.version = String.valueOf(accelSensor.getVersion());
					accelInfo.maxRange = String.valueOf(accelSensor.getMaximumRange());
					accelInfo.minRange = String.valueOf(accelSensor.getMinDelay());
					accelInfo.resolution = String.valueOf(accelSensor.getResolution());
					accelInfo.power = String.valueOf(accelSensor.getPower());

					lightSum = 0.0;
					lightCount = 0;
				}
				else
				{
					// A missing accelerometer counts as a sensor failure and reports code 10. The
					// optional sensors below only drop their reading or info.
					accelReading = null;
					sensorFailed = true;
					errorReported = true;
					if (callback != null)
						((CapturePresenter) callback).handleError(10, "Could not initialize Accelerometer");
				}
			}
			catch (Exception ex)
			{
				accelReading = null;
				sensorFailed = true;
				errorReported = true;
				if (callback != null)
					((CapturePresenter) callback).handleError(10, "Could not initialize Accelerometer");

			}

			// gravity
			try
			{
				gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

				if (gravitySensor != null)
				{
					gravityReading.owner = this;

					gravityInfo = new SensorInfo();
					gravityInfo.name = gravitySensor.getName();
					gravityInfo.vendor = String.valueOf(gravitySensor.getVendor());
					gravityInfo.version = String.valueOf(gravitySensor.getVersion());
					gravityInfo.maxRange = String.valueOf(gravitySensor.getMaximumRange());
					gravityInfo.minRange = String.valueOf(gravitySensor.getMinDelay());
					gravityInfo.resolution = String.valueOf(gravitySensor.getResolution());
					gravityInfo.power = String.valueOf(gravitySensor.getPower());

					lightSum = 0.0;
					lightCount = 0;
				}
				else
				{
					// Only gravityInfo is cleared here; gravityReading stays allocated but never
					// gets an owner, so its handler records nothing.
					gravityInfo = null;
				}
			}
			catch (Exception ex)
			{
				gravityInfo = null;
				if (callback != null)
					((CapturePresenter) callback).handleError(4004, "Could not initialize accelerometer data");

			}

			try
			{
				linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

				if (linearAccelSensor != null)
				{
					linearReading.owner = this;

					linearAccelInfo = new SensorInfo();
					linearAccelInfo.name = linearAccelSensor.getName();
					linearAccelInfo.vendor = String.valueOf(linearAccelSensor.getVendor());
					linearAccelInfo.version = String.valueOf(linearAccelSensor.getVersion());
					linearAccelInfo.maxRange = String.valueOf(linearAccelSensor.getMaximumRange());
					linearAccelInfo.minRange = String.valueOf(linearAccelSensor.getMinDelay());
					linearAccelInfo.resolution = String.valueOf(linearAccelSensor.getResolution());
					linearAccelInfo.power = String.valueOf(linearAccelSensor.getPower());

					lightSum = 0.0;
					lightCount = 0;
				}
				else
				{
					// Without linear acceleration the reading is discarded. A lookup exception
					// additionally reports 4004.
					linearReading = null;
				}
			}
			catch (Exception ex)
			{
				linearReading = null;
				if (callback != null)
					((CapturePresenter) callback).handleError(4004, "Could not initialize accelerometer data");
			}

			try
			{
				rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

				if (rotationSensor != null)
				{
					rotationInfo = new SensorInfo();
					rotationReading.owner = this;
					rotationInfo.name = rotationSensor.getName();
					rotationInfo.vendor = String.valueOf(rotationSensor.getVendor());
					rotationInfo.version = String.valueOf(rotationSensor.getVersion());
					rotationInfo.maxRange = String.valueOf(rotationSensor.getMaximumRange());
					rotationInfo.minRange = String.valueOf(rotationSensor.getMinDelay());
					rotationInfo.resolution = String.valueOf(rotationSensor.getResolution());
					rotationInfo.power = String.valueOf(rotationSensor.getPower());
				}
				else
				{
					// Rotation lookup failures are silent and only discard the reading.
					rotationReading = null;
				}
			}
			catch (Exception ex)
			{
				rotationReading = null;
			}

			try
			{
				gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

				if (gyroSensor != null)
				{
					gyroInfo = new SensorInfo();
					gyroReading.owner = this;
					gyroInfo.name = gyroSensor.getName();
					gyroInfo.vendor = String.valueOf(gyroSensor.getVendor());
					gyroInfo.version = String.valueOf(gyroSensor.getVersion());
					gyroInfo.maxRange = String.valueOf(gyroSensor.getMaximumRange());
					gyroInfo.minRange = String.valueOf(gyroSensor.getMinDelay());
					gyroInfo.resolution = String.valueOf(gyroSensor.getResolution());
					gyroInfo.power = String.valueOf(gyroSensor.getPower());
				}
				else
				{
					gyroReading = null;
				}
			}
			catch (Exception ex)
			{
				gyroReading = null;
			}

			try
			{
				magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

				if (magneticSensor != null)
				{
					magneticInfo = new SensorInfo();
					magneticReading.owner = this;
					magneticInfo.name = magneticSensor.getName();
					magneticInfo.vendor = String.valueOf(magneticSensor.getVendor());
					magneticInfo.version = String.valueOf(magneticSensor.getVersion());
					magneticInfo.maxRange = String.valueOf(magneticSensor.getMaximumRange());
					magneticInfo.minRange = String.valueOf(magneticSensor.getMinDelay());
					magneticInfo.resolution = String.valueOf(magneticSensor.getResolution());
					magneticInfo.power = String.valueOf(magneticSensor.getPower());
				}
				else
				{
					// The history list is dropped along with the reading, and shutdown then skips
					// unregistering it because magneticReading is null.
					magneticReading = null;
					magneticHistory = null;
				}
			}
			catch (Exception ex)
			{
				magneticReading = null;
			}

			try
			{
				lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

				if (lightSensor != null)
				{
					lightInfo = new SensorInfo();
					lightInfo.name = lightSensor.getName();
					lightInfo.vendor = String.valueOf(lightSensor.getVendor());
					lightInfo.version = String.valueOf(lightSensor.getVersion());
					lightInfo.maxRange = String.valueOf(lightSensor.getMaximumRange());
					lightInfo.minRange = String.valueOf(lightSensor.getMinDelay());
					lightInfo.resolution = String.valueOf(lightSensor.getResolution());
					lightInfo.power = String.valueOf(lightSensor.getPower());

					lightSum = 0.0;
					lightCount = 0;
				}
				else
				{
					// A lookup exception for light or proximity is swallowed and leaves that
					// reading allocated.
					lightReading = null;
				}
			}
			catch (Exception ex)
			{
			}

			try
			{
				proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

				if (proximitySensor != null)
				{
					proximityInfo = new SensorInfo();
					proximityInfo.name = proximitySensor.getName();
					proximityInfo.vendor = String.valueOf(proximitySensor.getVendor());
					proximityInfo.version = String.valueOf(proximitySensor.getVersion());
					proximityInfo.maxRange = String.valueOf(proximitySensor.getMaximumRange());
					proximityInfo.minRange = String.valueOf(proximitySensor.getMinDelay());
					proximityInfo.resolution = String.valueOf(proximitySensor.getResolution());
					proximityInfo.power = String.valueOf(proximitySensor.getPower());
				}
				else
				{
					proximityReading = null;
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Returns early when initSensors never obtained a manager. Queued callbacks are removed first,
	 * then this monitor and the accelerometer and magnetic readings are unregistered, and their
	 * owner links are cleared.
	 */
	public void shutdown()
	{
		if (sensorManager == null)
			return;

		// clear queued up callbacks
		if (callbackHandler != null)
			callbackHandler.removeCallbacksAndMessages(null);
		callbackHandler = null;

		// unregister
		sensorManager.unregisterListener(this);
		if (accelReading != null)
		{
			sensorManager.unregisterListener(accelReading);
			accelReading.owner = null;
		}
		if (magneticReading != null)
		{
			sensorManager.unregisterListener(magneticReading);
			magneticReading.owner = null;
		}
	}

	/**
	 * Appends a copy of the reading, retrying up to three times with a 10 ms pause on exception.
	 * The first entry starts the window; later entries are added while under 120,000 ms from it.
	 * For example, with a start of 0, a sample at 119,999 ms is stored, and one at 120,000 ms sets
	 * historyFull and is dropped.
	 */
	public void recordAccel(AccelReading reading)
	{
		// add new reading to the history
		int tries = 0;
		boolean success = false;
		while (!success && tries < 3)
		{
			try
			{
				// The list is never cleared in this class, so the window starts only once per
				// initSensors call.
				if (accelHistory.size() == 0)
				{
					// first record so set the start time
					historyStart = System.currentTimeMillis();
					historyFull = false;
					accelHistory.add(new AccelReading(reading.timestamp, reading.x, reading.y, reading.z));
				}
				else if ((System.currentTimeMillis() - historyStart) < 120 * 1000)
					accelHistory.add(new AccelReading(reading.timestamp, reading.x, reading.y, reading.z));
				else
					historyFull = true;
				success = true;
			}
			catch (Exception ex)
			{
				// After three failed attempts the loop gives up, but the position report below
				// still runs.
				tries++;
				ex.getMessage();
				ex.printStackTrace();
				try
				{
					Thread.sleep(10);
				}
				catch (Exception exp)
				{
					exp.printStackTrace();
				}
			}
		}

		// report the new position
		if (callback != null)
		{
			((CapturePresenter) callback).updatePosition((float) reading.x, (float) reading.z);

			// check if the accel stopped
			if (sensorFailed && !errorReported)
			{
				// Set before reporting so the error goes out at most once. errorReported is never
				// cleared in this class.
				errorReported = true;
				((CapturePresenter) callback).handleError(10, "Accelerometer not working");
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Light events repeating the last stored value are ignored. For example, 50, 50, 60 gives
		// count 2 and sum 110. Count and sum update even when recording is off; only the history
		// append is gated.
		if (Sensor.TYPE_LIGHT == event.sensor.getType())
		{
			float lightValue = event.values[0];
			if (lightReading.lightValue == event.values[0])
				return;
			lightReading.timestamp = System.currentTimeMillis();
			lightReading.lightValue = event.values[0];
			if (recording) lightHistory.add(new LightReading(lightReading.lightValue));
			lightCount++;
			lightSum += lightReading.lightValue;
		}
		else if (Sensor.TYPE_PROXIMITY == event.sensor.getType())
		{
			// Proximity events only refresh the reading's timestamp; the value itself is not
			// stored.
			float proxValue = event.values[0];
			proximityReading.timestamp = System.currentTimeMillis();
		}
		else
		{
			// Other sensor types reaching this listener are ignored; they have their own reading
			// listeners.
			int type = event.sensor.getType();
		}
	}


	/**
	 * Base holder for a millisecond timestamp, three axes, and lastUpdate, which the rotation,
	 * gyro, linear and gravity handlers use to skip events arriving in the same millisecond.
	 */
	public static class SensorReading
	{
		public double timestamp;

		public SensorReading()
		{
			x = 0.0;
			y = 0.0;
			z = 0.0;
			timestamp = 0.0;
		}

		/**
		 * Sets only the timestamp; x, y and z keep their default of 0.0.
		 */
		public SensorReading(double ts)
		{
			timestamp = ts;
		}

		public double x;
		public double y;
		public double z;
		public double lastUpdate;
	}


	/**
	 * Unlike the other readings this class is non-static, so it must be created through a monitor
	 * instance, as initSensors does.
	 */
	public class AccelReading extends SensorReading implements SensorEventListener
	{
		public SensorMonitor owner;

		public AccelReading(double ts, double x, double y, double z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			timestamp = ts;
			lastUpdate = 0.0;
		}

		public AccelReading(double x, double y, double z)
		{
			timestamp = System.currentTimeMillis();
			this.x = x;
			this.y = y;
			this.z = z;
			lastUpdate = 0.0;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		/**
		 * Stamps each event with wall-clock time and compares it with owner.lastAccelTime. Events
		 * in the same millisecond are dropped. A gap above 3000 ms marks the sensor failed before
		 * recording; for example, a previous time of 1000 and a current time of 4500 gives 3500,
		 * so failed. A gap of exactly 3000 counts as normal.
		 */
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			timestamp = System.currentTimeMillis();
			String.format("%.0f ", Double.valueOf(timestamp));
			double diff = 0.0;
			diff = timestamp - owner.lastAccelTime;

			if (diff == 0)
				return;

			if (owner.lastAccelTime < 0 || !(diff > 3000))
			{
				owner.lastAccelTime = timestamp;
				owner.recordAccel(this);
			}
			else
			{
				// time has elapsed longer than 3 seconds
				owner.lastAccelTime = timestamp;
				// The sample is still recorded. recordAccel then sends "Accelerometer not working"
				// if no error was reported before.
				SensorMonitor.setSensorFailed(owner, true);
				owner.recordAccel(this);
			}
		}
	}

	/**
	 * Static setter that returns the value it stored.
	 */
	public static boolean setSensorFailed(SensorMonitor outer, boolean newVal)
	{
		outer.sensorFailed = newVal;
		return newVal;
	}

	/**
	 * Its handler stores samples only while the accelerometer history is not full, so both
	 * histories stop together.
	 */
	public static class MagneticReading extends SensorReading implements SensorEventListener
	{
		public SensorMonitor owner;

		public double lastTimestamp = 0.0;

		public MagneticReading(double x, double y, double z)
		{
			timestamp = System.currentTimeMillis();
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			timestamp = System.currentTimeMillis();
			// On the first event lastTimestamp is 0.0, so ticks equals the current time and the
			// sample is kept.
			double ticks = timestamp - lastTimestamp;
			lastTimestamp = timestamp;

			if (ticks == 0)
				return;

			if (owner != null)
			{
				// save the data to an array list
				int tries = 0;
				boolean success = false;
				while (!success && tries < 3)
				{
					try
					{
						if (!owner.historyFull)
							owner.magneticHistory.add(new MagneticReading((float) x, (float) y, (float) z));
						success = true;
					}
					catch (Exception ex)
					{
						tries++;
						ex.getMessage();
						ex.printStackTrace();
						try
						{
							Thread.sleep(10);
						}
						catch (Exception exp)
						{
							exp.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * The no-argument form leaves the timestamp at 0.0; the value form stamps the current time.
	 */
	public static class LightReading extends SensorReading
	{
		public double lightValue;

		public LightReading()
		{
			lightValue = 0;
		}

		public LightReading(double val)
		{
			super(System.currentTimeMillis());
			lightValue = val;
		}
	}

	public static class ProximityReading extends SensorReading
	{
	}

	/**
	 * Its handler stores each accepted event as a new RotationReading in rotationHistory while
	 * recording.
	 */
	public static class RotationReading extends SensorReading implements SensorEventListener
	{
		public double scalar;
		public SensorMonitor owner;

		public RotationReading()
		{
			scalar = 0.0;
		}

		public RotationReading(double x, double y, double z, double scalar)
		{
			timestamp = System.currentTimeMillis();
			this.x = x;
			this.y = y;
			this.z = z;
			this.scalar = scalar;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];
			// Reads a fourth component, so the event array must hold at least four values.
			scalar = event.values[3];

			timestamp = System.currentTimeMillis();
			// True for the first event (lastUpdate 0.0) or any later millisecond. With lastUpdate
			// 1000 and timestamp 1000, the event updates x/y/z but is not recorded.
			boolean recordableTS = (lastUpdate == 0.0 || (timestamp - lastUpdate > 0));

			if (recordableTS)
				lastUpdate = timestamp;

			// copy the values to another arraylist for averaging
			if (owner != null && recordableTS)
			{
				if (owner.recording) owner.rotationHistory.add(new RotationReading(x, y, z, scalar));
			}
		}
	}

	public static class GyroReading extends SensorReading implements SensorEventListener
	{
		public SensorMonitor owner;

		public GyroReading(double x, double y, double z)
		{
			timestamp = System.currentTimeMillis();
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			timestamp = System.currentTimeMillis();
			boolean recordableTS = (lastUpdate == 0.0 || (timestamp - lastUpdate > 0));

			if (recordableTS)
				lastUpdate = timestamp;

			// copy the values to another arraylist for averaging
			if (owner != null && recordableTS)
			{
				owner.gyroValues[0] = x;
				owner.gyroValues[1] = y;
				owner.gyroValues[2] = z;

				// Gyro history entries take their creation time from their constructor rather than
				// the event time computed above.
				if (owner.recording) owner.gyroHistory.add(new GyroReading(x, y, z));
			}
		}
	}

	public static class LinearReading extends SensorReading implements SensorEventListener
	{
		public SensorMonitor owner;

		public LinearReading(double x, double y, double z)
		{
			timestamp = System.currentTimeMillis();
			this.x = x;
			this.y = y;
			this.z = z;
			lastUpdate = 0.0;
		}

		public LinearReading(double ts, double x, double y, double z)
		{
			timestamp = ts;
			this.x = x;
			this.y = y;
			this.z = z;
			lastUpdate = 0.0;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			timestamp = System.currentTimeMillis();
			boolean recordableTS = (lastUpdate == 0.0 || (timestamp - lastUpdate > 0));

			if (recordableTS)
				lastUpdate = timestamp;

			// copy the values to another arraylist for averaging
			if (owner != null && recordableTS)
			{
				owner.linearValues[0] = x;
				owner.linearValues[1] = y;
				owner.linearValues[2] = z;

				// Unlike gyro entries, linear history entries keep the handler's timestamp through
				// the four-argument constructor.
				if (owner.recording) owner.linearHistory.add(new LinearReading(timestamp, x, y, z));
			}
		}
	}

	public static class GravityReading extends SensorReading implements SensorEventListener
	{
		public SensorMonitor owner;

		public GravityReading(double x, double y, double z)
		{
			timestamp = System.currentTimeMillis();
			this.x = x;
			this.y = y;
			this.z = z;
			lastUpdate = 0.0;
		}

		public GravityReading(double ts, double x, double y, double z)
		{
			timestamp = ts;
			this.x = x;
			this.y = y;
			this.z = z;
			lastUpdate = 0.0;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			timestamp = System.currentTimeMillis();
			boolean recordableTS = (lastUpdate == 0.0 || (timestamp - lastUpdate > 0));

			if (recordableTS)
				lastUpdate = timestamp;

			// copy the values to another arraylist for averaging
			if (owner != null && recordableTS)
			{
				if (owner.recording)
				{
					// Like linear entries, gravity entries keep the handler's timestamp.
					GravityReading newReading = new GravityReading(timestamp, x, y, z);
					owner.gravityHistory.add(newReading);
				}
			}
		}
	}

	/**
	 * Returns the describe() text of the matching SensorInfo, or null when that sensor was not
	 * found.
	 */
	public String getSensorInfo(SensorType st)
	{
		SensorInfo currInfo = null;

		switch (st)
		{
			case ACCELERAMETER:
				currInfo = accelInfo;
				break;
			case GYROSCOPE:
				// GYROSCOPE returns magneticInfo, which initSensors filled from the TYPE_GYROSCOPE
				// lookup.
				currInfo = magneticInfo;
				break;
			case LIGHT_METER:
				currInfo = lightInfo;
				break;
			case PROXIMITY:
				currInfo = proximityInfo;
				break;
			case ROTATION_VECTOR:
				currInfo = rotationInfo;
				break;
			case LINEAR_ACCELERATER:
				currInfo = linearAccelInfo;
				break;
			case GRAVITY:
				currInfo = gravityInfo;
				break;
			case MAGNETIC_FIELD:
				// MAGNETIC_FIELD returns gyroInfo, which initSensors filled from the
				// TYPE_MAGNETIC_FIELD lookup.
				currInfo = gyroInfo;
				break;
		}

		return currInfo != null ? currInfo.describe() : null;
	}
}
