package com.raizlabs.jonathan_cole.imprivatatestbed.utility;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.DetectedActivity;
import com.raizlabs.jonathan_cole.imprivatatestbed.R;

import java.util.List;

public class UtilsRecognition {

    private UtilsRecognition(){

    }

    /**
     * Converts a list of DetectedActivity objects into a string to be displayed in a TextView.
     * @param context activity that called this. For getString calls
     * @param format A string containing a single %s and a single %d, corresponding to the activity name and confidence
     * @param detectedActivities list of detected activities
     * @return string containing all activities and confidence's
     */
    public static String mapRawActivityToString(Context context,
                                                 String format,
                                                 List<DetectedActivity> detectedActivities){
        StringBuilder status_string = new StringBuilder();

        /* Iterate through the list of detected activities and append them to a string */
        for (DetectedActivity activity : detectedActivities) {
            status_string.append(
                    String.format(
                            format,
                            getActivityString(
                                    context,
                                    activity.getType()
                            ),
                            activity.getConfidence()
                    )
            );
        }

        /* remove the last new line for readability */
        if (status_string.length() > 0) {
            status_string.deleteCharAt(status_string.length() - 1);
        }

        if(status_string.toString().isEmpty())
            return "No results";
        else
            return status_string.toString();
    }

    /**
     * Returns a human readable String corresponding to a detected activity type.
     */
    public static String getActivityString(Context context, int detectedActivityType) {
        Resources r = context.getResources();
        switch(detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return r.getString(R.string.on_bicycle);
            case DetectedActivity.ON_FOOT:
                return r.getString(R.string.on_foot);
            case DetectedActivity.RUNNING:
                return r.getString(R.string.running);
            case DetectedActivity.IN_VEHICLE:
                return r.getString(R.string.in_vehicle);
            case DetectedActivity.STILL:
                return r.getString(R.string.still);
            case DetectedActivity.TILTING:
                return r.getString(R.string.tilting);
            case DetectedActivity.WALKING:
                return r.getString(R.string.walking);
            case DetectedActivity.UNKNOWN:
                return r.getString(R.string.unknown);
            default:
                return r.getString(R.string.unidentifiable_activity, detectedActivityType);
        }
    }
}
