package com.raizlabs.jonathan_cole.imprivatatestbed.detection

import com.google.android.gms.location.ActivityRecognitionResult

/**
 * What each source reported over one detection interval, oldest first. Sensor readings hold a copy
 * of the event's values, since the system reuses its SensorEvent and TriggerEvent objects.
 */
class ActivityDataHistories(
        val stepCounter: List<ActivityReading<FloatArray>>,
        val stepDetector: List<ActivityReading<FloatArray>>,
        val activityRecognition: List<ActivityReading<ActivityRecognitionResult>>,
        val significantMotion: List<ActivityReading<FloatArray>>
)

class ActivityReading<out T>(val event: T)
