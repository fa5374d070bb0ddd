/*
 * Estimates a step count from recorded sensor histories by taking the largest of four counts, each
 * derived from one list in the supplied ActivityDataHistories.
 */
package com.raizlabs.jonathan_cole.imprivatatestbed.utility

import com.google.android.gms.location.DetectedActivity
import com.raizlabs.jonathan_cole.imprivatatestbed.detection.ActivityDataHistories

class DetectedStepsHistoryAdapter(
        private val data: ActivityDataHistories
) {

    val stepsCount: Int
        get() {
            // The sources are compared, not summed: with step counter 5, detector 3, recognition 0
            // and motion 1, the result is 5.
            return Math.max(getConfirmFromActivityRecognition(),
                    Math.max(getConfirmFromStepCounter(),
                             Math.max(getConfirmFromStepDetector(),
                                      getConfirmFromSignificantMotion()
                             )
                    )
            )
        }

    private fun getConfirmFromStepCounter(): Int {
        // A single step-counter entry yields 0, so the first reading alone never counts as a step.
        return if (data.stepCounter.size < 2) {
            0
        } else {
            data.stepCounter.size
        }
    }

    private fun getConfirmFromStepDetector(): Int {
        return data.stepDetector.size
    }

    private fun getConfirmFromActivityRecognition(): Int {
        // Only events whose on-foot confidence is above 50 count, so exactly 50 is excluded.
        return data.activityRecognition
                .filter { it.event.getActivityConfidence(DetectedActivity.ON_FOOT) > 50 }
                .size
    }

    private fun getConfirmFromSignificantMotion(): Int {
        return data.significantMotion.size
    }

}
