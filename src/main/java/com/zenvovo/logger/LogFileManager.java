/*
 * Keeps one append-mode writer on the app's log file in its files directory and writes each
 * message as a flushed line. Before each write, the file and writer are checked and reopened if
 * missing, and every reopen starts with a device-info line. After each write the file size is
 * checked, and once the file is large enough the writer is closed and the file renamed to the
 * backup name, so the next write opens a fresh file. A failed write closes, reopens and retries
 * once, then drops the line.
 */
package com.zenvovo.logger;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class LogFileManager {

    private static final String TAG = "ZenvovoID/Logger";

    private Context mContext;

    /**
     * Both are null after a failed setup or a close, and ensureLogFileReady treats either being
     * null as a reason to reopen.
     */
    private BufferedWriter mBufferedLogWriter = null;
    private File mLogFile = null;

    // Created by Log.setupWithAppContext.
    LogFileManager(Context context) {
        mContext = context;
        setupLogFile();
    }

    /*
     * Configure the application log file handler.  Ensures that the log
     * directory and file exist and opens the file for appending.
     */
    private void setupLogFile() {
        // Any earlier writer is flushed and closed before the field is overwritten.
        if (mBufferedLogWriter != null) {
            try {
                mBufferedLogWriter.close();
            } catch (IOException ex) {
                android.util.Log.e(TAG, ex.getMessage(), ex);
            }
        }
        File directory = mContext.getApplicationContext().getFilesDir();
        // Make sure the application files directory exists
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            if (!created) {
                android.util.Log.e(TAG, "Application directory was not created, failed to setup logs");
                mBufferedLogWriter = null;
                mLogFile = null;
                return;
            }
        }

        // If the file cannot be created below, mLogFile stays set while the writer is null, so the
        // next ready check runs setup again.
        mLogFile = new File(getLogFileFullName(mContext));

        try {
            if (!mLogFile.exists()) {
                boolean created = mLogFile.createNewFile();
                if (!created) {
                    android.util.Log.e(TAG, "Logs file has not been created.");
                    mBufferedLogWriter = null;
                    return;
                }
            }

            mBufferedLogWriter = new BufferedWriter(new FileWriter(mLogFile, true /* append */));
        } catch (IOException e) {
            mBufferedLogWriter = null;
            android.util.Log.e(TAG, e.getMessage(), e);
            return;
        }

        // Write the device info at the beginning of each (re)opened log.
        logToFile(Utils.getDeviceInfo(mContext));
    }

    private void closeLogFile() {
        if (mBufferedLogWriter != null) {
            synchronized (this) {
                if (null != mBufferedLogWriter) {
                    try {
                        mBufferedLogWriter.close();
                        mBufferedLogWriter = null;
                        mLogFile = null;
                    } catch (IOException ioe) {
                        android.util.Log.e(TAG, ioe.getMessage(), ioe);
                    }
                }
            }
        }
    }

    private void ensureLogFileReady() {
        // The unlocked test avoids taking the lock in the common case, and the repeat inside the
        // lock avoids a second setup when another thread has just reopened the file. A log file
        // removed from disk also counts as not ready.
        if (mLogFile == null || mBufferedLogWriter == null || !mLogFile.exists()) {
            synchronized (this) {
                // recheck now that we've got a lock
                if (mLogFile == null || mBufferedLogWriter == null || !mLogFile.exists()) {
                    setupLogFile();
                }
            }
        }
    }

    /*
     * Write a line of text to the log file.  On a write failure the file is
     * reopened and the write is retried once.
     */
    public synchronized void logToFile(String message) {
        // The lock is already held here, so the nested synchronized block in ensureLogFileReady
        // just re-enters it.
        ensureLogFileReady();

        // If something weird has happened let's bail
        if (mBufferedLogWriter == null) {
            return;
        }

        try {
            writeToFile(message);
        } catch (LoggingFailedException e) {
            android.util.Log.e(TAG, "Error writing log message to file - reconnecting to file.", e);
            // Closing nulls both fields, which makes the next ready check run a full setup,
            // including the device-info line.
            closeLogFile();
            // Re-open the log file
            ensureLogFileReady();
            // Retry
            try {
                writeToFile(message);
            } catch (LoggingFailedException ee) {
                android.util.Log.e(TAG, "fatal error writing log message to file - skipping log message.", ee);
                closeLogFile();
                // eat exception and skip the logline, not much we can do here
            }
        }
    }

    private void writeToFile(String message) throws LoggingFailedException {
        // Only reached on the retry path, when the reopen failed; the throw sends control to the
        // final skip branch.
        if (mBufferedLogWriter == null) {
            throw new LoggingFailedException();
        }
        try {
            // Flush after every message.
            mBufferedLogWriter.append(message);
            mBufferedLogWriter.newLine();
            mBufferedLogWriter.flush();
            // Checked after each flushed line, so the file can pass the limit by at most one
            // message before it rolls over.
            rolloverIfLogTooBig();
        } catch (IOException e) {
            android.util.Log.e(TAG, e.getMessage(), e);
            throw new LoggingFailedException();
        }
    }

    public void dumpLogs() {
        ensureLogFileReady();

        // Clears the logcat buffer, then starts logcat writing to the current log file only
        // entries tagged ZenvovoID, at every level, with all other tags silenced.
        try {
            // Clear the existing logcat buffer
            Runtime.getRuntime().exec("logcat -c");
            // Write logcat output into the log file
            Runtime.getRuntime().exec(new String[]{"logcat", "-f", mLogFile.getPath(), "ZenvovoID:V", "*:S"});
        } catch (IOException iox) {
            android.util.Log.e(TAG, iox.getMessage(), iox);
        }
    }

    public static String getLogFileFullName(Context context) {
        return context.getApplicationContext().getFilesDir() + "/" + Constants.LOG_FILENAME;
    }

    public static String getRolloverLogFileFullName(Context context) {
        return context.getApplicationContext().getFilesDir() + "/" + Constants.LOG_BACKUP_FILENAME;
    }

    public synchronized void cleanupLogFiles() {
        // The writer is closed before the files are deleted, and the next logToFile call recreates
        // the main file.
        closeLogFile();
        File logFile = new File(getLogFileFullName(mContext));
        if (logFile.exists()) {
            logFile.delete();
        }
        File rolloverFile = new File(getRolloverLogFileFullName(mContext));
        if (rolloverFile.exists()) {
            rolloverFile.delete();
        }
    }

    private void rolloverIfLogTooBig() {
        File logFile = new File(getLogFileFullName(mContext));

        long logSize = logFile.length();
        // With the limits in Constants, a 2,000,000-byte file passes this test but returns at the
        // next one; a file is renamed only from 3,072,000 bytes.
        if (logSize < Constants.LOG_FILE_ROLLOVER_MAX_SIZE) {
            return;
        }

        if (logSize < Constants.LOG_FILE_WORKFLOW_ROLLOVER_MAX_SIZE) {
            return;
        }

        synchronized (this) {
            closeLogFile();
            // Once closeLogFile has nulled the fields, the next message reopens a new file under
            // the main name, starting with device info.
            if (logFile.renameTo(new File(getRolloverLogFileFullName(mContext)))) {
                android.util.Log.d(TAG, "Rolled over log file. Its size: " + logSize / 1024 + "kB");
            } else {
                android.util.Log.e(TAG, "Error moving logFile to rollover");
            }
        }
    }

    /* Private class to tag exceptions during logging */
    private static class LoggingFailedException extends Exception {

    }

    /**
     * Patterns for exported log file names, filled in with the app's version name. If the package
     * lookup fails, LOCAL_BUILD is used instead, and either value goes through
     * Utils.toFileNamingSafeString.
     */
    public enum LogFileName{
        crash("CRASH_LOGS_ZenvovoIID_%s"),
        ordinary("ZenvovoIDLog_%s_LOGS");

        private String mName;

        LogFileName(String name){
            mName = name;
        }

        public String getFileName(Context context){
            try {
                String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
                return String.format(mName, Utils.toFileNamingSafeString(versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return  String.format(mName, (Utils.toFileNamingSafeString("LOCAL_BUILD")));
            }
        }
    }
}
