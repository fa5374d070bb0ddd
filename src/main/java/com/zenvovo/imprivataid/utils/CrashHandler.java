package com.zenvovo.imprivataid.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.common.Constants;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.Workflow;

/**
 * Writes an uncaught exception to the app's log file (the crash log that Settings' send logs
 * uploads) and has the app started again shortly after, unless it has already crashed
 * MAX_APP_RESTARTS_AFTER_CRASHES times within RECURRENT_CRASHES_COUNTING_PERIOD. The previous
 * handler then ends the process as usual.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_COUNT = "crash_count";
    private static final String FIRST_CRASH_TIME = "first_crash_time";

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    private CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    public static void initCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.x(Workflow.error, "Uncaught exception in thread " + thread.getName(), throwable);
        if (countCrash() <= Constants.MAX_APP_RESTARTS_AFTER_CRASHES) {
            scheduleRestart();
        } else {
            Log.e(Workflow.error, "The app crashed too often to be restarted");
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Counts this crash among those of the current counting period, which starts again when the
     * period has passed. Written at once: the process is about to end.
     */
    private static int countCrash() {
        SharedPreferences preferences = TheApp.getAppPreferences();
        long now = System.currentTimeMillis();
        int count = preferences.getInt(CRASH_COUNT, 0) + 1;
        long firstCrash = preferences.getLong(FIRST_CRASH_TIME, 0);
        if (now - firstCrash > Constants.RECURRENT_CRASHES_COUNTING_PERIOD) {
            count = 1;
            firstCrash = now;
        }
        preferences.edit().putInt(CRASH_COUNT, count).putLong(FIRST_CRASH_TIME, firstCrash).commit();
        return count;
    }

    private static void scheduleRestart() {
        Context context = TheApp.getAppContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return;
        }
        PendingIntent restart = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + Constants.RESTART_APP_DELAY_MS, restart);
    }
}
