package app.face.workflow;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Worker thread class
 * 
 */
public class WorkerThread extends HandlerThread
{
	/**
	 * Owner sensor monitor
	 */
	public final SensorMonitor owner;
	
	/**
	 * Constructor
	 * 
	 * @param owner Owner sensor monitor
	 * @param name Thread name
	 * @param priority Thread priority
	 */
	public WorkerThread(SensorMonitor owner, String name, int priority)
	{
		// Construct base
		super(name, priority);
		
		// Assign owner
		this.owner = owner;
	}
	
	/**
	 * Override to handle looper preparation
	 */
	@Override
	public void onLooperPrepared()
	{
		// Call base
		super.onLooperPrepared();
		
		// Allocate worker handler
		try
		{
			// Create on worker thread
			owner.workerHandler = new Handler(owner.workerThread.getLooper());
		}
		catch (Exception ignore) {}
	}
}
