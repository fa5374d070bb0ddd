/*
 * Static logging facade in which each level method writes to Android logcat, using the workflow's
 * name as the tag, and then builds a line for the log file. logToFile adds the level, a timestamp,
 * the thread and the padded workflow name, then hands the line to the shared LogFileManager. Until
 * setupWithAppContext has created that manager, messages reach logcat only.
 */
package com.zenvovo.logger;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

public class Log {
    /**
     * Read once from the build config. With it false, d and dx return without logging anywhere.
     */
    private static final boolean IS_DEBUG_LOG_ALLOWED = BuildConfig.LOG_DEBUG;

    private Log() {
        // intentionally empty
    }

    private static boolean sIsVerboseMode;

    /**
     * Null until setupWithAppContext runs, and logToFile checks it on every call.
     */
    private static LogFileManager mFileManager;

    public static void e(Workflow workflow, String message) {
        android.util.Log.e(workflow.toString(), message);
        logToFile("E", workflow, message);
    }

    public static void d(String message) {
        d(Workflow.general, message);
    }

    public static void d(Workflow workflow, String message) {
        if (IS_DEBUG_LOG_ALLOWED) {
            android.util.Log.d(workflow.toString(), message);
            logToFile("D", workflow, message);
        }
    }

    public static void i(Workflow workflow, String message) {
        android.util.Log.i(workflow.toString(), message);
        logToFile("I", workflow, message);
    }

    public static void w(Workflow workflow, String message) {
        android.util.Log.w(workflow.toString(), message);
        logToFile("W", workflow, message);
    }

    public static void x(Workflow workflow, Throwable t) {
        StringWriter stringWriter = new StringWriter();
        // The full stack trace, causes included, is rendered to text so it can be logged as one
        // message.
        t.printStackTrace(new PrintWriter(stringWriter));
        String message = stringWriter.toString();

        android.util.Log.e(workflow.toString(), message);
        logToFile("X", workflow, message);
    }

    public static void dx(Workflow workflow, String message, Throwable t) {
        if (IS_DEBUG_LOG_ALLOWED) {
            StringWriter stringWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stringWriter));
            message += "\n" + stringWriter.toString();
            android.util.Log.d(workflow.toString(), message);
            logToFile("DX", workflow, message);
        }
    }

    /**
     * Logs only while verbose mode is on, as set by setVerbose.
     */
    private static void v(Workflow workflow, String message) {
        if (!isVerboseEnabled()) {
            return;
        }

        android.util.Log.v(workflow.toString(), message);
        logToFile("V", workflow, message);
    }

    public static void x(Workflow workflow, String message, Throwable t) {
        StringWriter stringWriter = new StringWriter();
        t.printStackTrace(new PrintWriter(stringWriter));
        message += "\n" + stringWriter.toString();

        android.util.Log.e(workflow.toString(), message);
        logToFile("X", workflow, message);
    }

    public static void wtf(String message) {
        android.util.Log.wtf("WTF", message);
        logToFile("WTF", Workflow.app, message);
    }

    private static void logToFile(String level, Workflow workflow, String message) {
        // Determine the current thread.  Shorten the displayed AsyncTask thread names.
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName();
        if (threadName == null || threadName.isEmpty()) {
            threadName = "----";
        } else {
            // Names such as "AsyncTask #3" become "Task#3" so they fit the 8-character column.
            threadName = threadName.replace("AsyncTask #", "Task#");
        }

        long threadId = currentThread.getId();
        String date = DateFormatter.getInstance().getDateFormat().format(new Date());

        message = String.format(Locale.US, "[%s %s %4d:%-8s] %s %s",
                level, date, threadId, threadName,
                workflow.toAlignedString(), message);

        // Copied to a local so the null check and the call use the same reference even if
        // setupWithAppContext runs in between.
        LogFileManager fileManager = mFileManager;
        if (fileManager != null) {
            fileManager.logToFile(message);
        }
    }

    public static void setupWithAppContext(Context context) {
        mFileManager = new LogFileManager(context);
    }

    public static LogFileManager getFileManager() {
        return mFileManager;
    }

    public static void setVerbose(boolean isVerboseMode) {
        // The change is logged at info level, so it appears even when verbose mode has just been
        // turned off.
        sIsVerboseMode = isVerboseMode;
        i(Workflow.log, "Set verbose mode: " + isVerboseMode);
    }

    public static Boolean isVerboseEnabled() {
        return sIsVerboseMode;
    }
}
