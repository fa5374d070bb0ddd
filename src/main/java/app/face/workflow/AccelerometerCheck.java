package app.face.workflow;

import app.face.metadata.CapturePresenter;

/**
 * Class that checks if accelerometer is working
 * 
 */
public class AccelerometerCheck implements Runnable
{
	/**
	 * Owner
	 */
	public final SensorMonitor owner;
	
	/**
	 * Constructor
	 * 
	 * @param owner
	 */
	public AccelerometerCheck(SensorMonitor owner)
	{
		// Assign owner
		this.owner = owner;
	}
	
	/**
	 * Run method
	 */
	@Override
	public void run()
	{
		// Check if not working
		if (owner.accelHistory.size() < 2)
		{
			// Accelerometer not working
			owner.sensorFailed = true;
			// Fewer than two samples counts as failure, including exactly one. The cast throws
			// ClassCastException unless callback is a CapturePresenter.
			owner.errorReported = true;
			
			// Notify the presenter
			((CapturePresenter) owner.callback).handleError(10, "Accelerometer not working");
		}
	}
}
