/*
 * Collects readings from the step counter, step detector and significant-motion sensors into four
 * lists, and from Play services activity recognition when permitted. registerWithDispatch
 * registers every source and schedules a runnable on the main-thread handler. Each run of that
 * runnable hands the current lists to the listener, swaps in empty ones and reschedules itself one
 * interval later. unregisterListeners undoes each registration, stops the loop and discards
 * readings not yet dispatched. The lists are plain ArrayLists shared between the callbacks and the
 * runnable.
 */
package com.raizlabs.jonathan_cole.imprivatatestbed.manager

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.raizlabs.jonathan_cole.imprivatatestbed.detection.ActivityDataHistories
import com.raizlabs.jonathan_cole.imprivatatestbed.detection.ActivityReading
import com.raizlabs.jonathan_cole.imprivatatestbed.utility.Constants

/**
 * Listens to the step counter, step detector and significant-motion sensors and, while the
 * permission allows it, to Play services' activity recognition. Every detection interval it hands
 * what each source reported during that interval to the registered listener and starts afresh.
 */
class ActivityDetectorManager(context: Context) {

    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface DispatchListener {
        fun onDispatch(histories: ActivityDataHistories)
    }

    /**
     * The same application context registers and unregisters the receiver, as unregisterReceiver
     * requires, and also builds the PendingIntent.
     */
    private val context = context.applicationContext
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Replaced rather than cleared at each dispatch, so a list already handed to the listener is
     * no longer written to.
     */
    private var stepCounter = ArrayList<ActivityReading<FloatArray>>()
    private var stepDetector = ArrayList<ActivityReading<FloatArray>>()
    private var activityRecognition = ArrayList<ActivityReading<ActivityRecognitionResult>>()
    private var significantMotion = ArrayList<ActivityReading<FloatArray>>()

    private var dispatchListener: DispatchListener? = null
    /**
     * Non-null only between requestActivityUpdates and unregisterListeners, so it also marks that
     * the receiver is registered.
     */
    private var activityUpdatesIntent: PendingIntent? = null

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                // A step-counter reading carries a running total, while each step-detector event
                // stands for one step.
                Sensor.TYPE_STEP_COUNTER -> stepCounter.add(ActivityReading(event.values.clone()))
                Sensor.TYPE_STEP_DETECTOR -> stepDetector.add(ActivityReading(event.values.clone()))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private val significantMotionListener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent) {
            significantMotion.add(ActivityReading(event.values.clone()))
            // A trigger sensor disables itself once it fires.
            sensorManager.requestTriggerSensor(this, event.sensor)
        }
    }

    private val activityRecognitionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ActivityRecognitionResult.hasResult(intent)) {
                // The !! relies on hasResult having just confirmed that the intent carries a
                // result.
                activityRecognition.add(ActivityReading(ActivityRecognitionResult.extractResult(intent)!!))
            }
        }
    }

    private val dispatch = object : Runnable {
        override fun run() {
            // The listener gets the lists as they are; assigning new ones right after means later
            // callbacks fill the next interval's lists.
            val histories = ActivityDataHistories(stepCounter, stepDetector, activityRecognition, significantMotion)
            stepCounter = ArrayList()
            stepDetector = ArrayList()
            activityRecognition = ArrayList()
            significantMotion = ArrayList()
            dispatchListener?.onDispatch(histories)
            // Reposting itself is what makes the loop; removeCallbacks in unregisterListeners is
            // what stops it.
            handler.postDelayed(this, Constants.DETECTION_INTERVAL_IN_MILLISECONDS)
        }
    }

    fun registerWithDispatch(listener: DispatchListener) {
        dispatchListener = listener
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL)
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_NORMAL)
        // On a device without this sensor getDefaultSensor returns null, and no significant-motion
        // readings are collected.
        sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let {
            sensorManager.requestTriggerSensor(significantMotionListener, it)
        }
        if (isActivityRecognitionAllowed()) {
            requestActivityUpdates()
        }
        // The first dispatch comes one full interval after registration, not at once.
        handler.postDelayed(dispatch, Constants.DETECTION_INTERVAL_IN_MILLISECONDS)
    }

    fun unregisterListeners() {
        handler.removeCallbacks(dispatch)
        sensorManager.unregisterListener(sensorListener)
        sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let {
            sensorManager.cancelTriggerSensor(significantMotionListener, it)
        }
        // Guarded by the intent, since unregisterReceiver throws for a receiver that was never
        // registered, as happens when permission was refused.
        activityUpdatesIntent?.let {
            ActivityRecognition.getClient(context).removeActivityUpdates(it)
            context.unregisterReceiver(activityRecognitionReceiver)
            activityUpdatesIntent = null
        }
        // Readings gathered since the last dispatch are dropped, not delivered.
        dispatchListener = null
        stepCounter = ArrayList()
        stepDetector = ArrayList()
        activityRecognition = ArrayList()
        significantMotion = ArrayList()
    }

    fun isActivityRecognitionAllowed(): Boolean {
        // Below Android 10 no runtime check is made and the method returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Play services sends each result to the PendingIntent, which it fills in: it must be mutable.
     */
    private fun requestActivityUpdates() {
        val filter = IntentFilter(ACTION_ACTIVITY_RECOGNITION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists from API 33; it keeps the receiver closed to broadcasts
            // from other apps.
            context.registerReceiver(activityRecognitionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(activityRecognitionReceiver, filter)
        }
        // FLAG_MUTABLE exists from Android 12, where each PendingIntent must declare whether it is
        // mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val intent = PendingIntent.getBroadcast(context, 0,
                Intent(ACTION_ACTIVITY_RECOGNITION).setPackage(context.packageName), flags)
        ActivityRecognition.getClient(context)
                .requestActivityUpdates(Constants.DETECTION_INTERVAL_IN_MILLISECONDS, intent)
        activityUpdatesIntent = intent
    }

    private companion object {
        const val ACTION_ACTIVITY_RECOGNITION =
                "com.raizlabs.jonathan_cole.imprivatatestbed.ACTION_ACTIVITY_RECOGNITION"
    }
}
