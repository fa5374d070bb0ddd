package com.zenvovo.imprivataid.utils.log;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Manages logging to the log file.
 */
public final class LogFileManager {
    /**
     * Logcat tag for the logger's own failures. Those failures cannot go to the file itself.
     */
    private static final String TAG = "ZenvovoID/Logger";

    /**
     * Enumeration that describes all possible log file names
     */
    public enum LogFileName {
        crash( "CRASH_LOGS_ZenvovoIID_%s" ),
        ordinary( "ZenvovoIDLog_%s_LOGS" );

        private String mName;

        LogFileName( String value ) {
            mName = value;
        }

        /**
         * Returns formatted file name.
         *
         * @return The log file name
         */
        public String getFileName() {
            // %s is filled with a file-name-safe form of the build string.
            return String.format( mName, Utils.toFileNamingSafeString( "2023.1.0.128" ) );
        }
    }

    /**
     * The holder class delays creating the instance until the first getInstance() call. Class
     * initialization makes that creation happen once. It needs the TheApp instance to exist at
     * that point.
     */
    private static class Singleton {
        private static final LogFileManager sInstance = new LogFileManager();
    }

    private BufferedWriter mBufferedLogWriter = null;
    private File mLogFile = null;

    /**
     * generates an exception to signal that logging to the file has failed
     */
    private static class LoggingFailedException extends Exception {
    }

    /**
     * @return singleton instance
     */
    public static LogFileManager getInstance() {
        return Singleton.sInstance;
    }

    private LogFileManager() {
        setupLogFile();
    }

    /**
     * Initializes the log file location
     */
    private void setupLogFile() {
        // The old writer is closed, pushing its pending buffered text to disk, before it is replaced.
        if ( mBufferedLogWriter != null ) {
            try {
                mBufferedLogWriter.close();
            } catch ( IOException e ) {
                android.util.Log.e( TAG, e.getMessage(), e );
            }
        }

        File logDir = TheApp.getInstance().getApplicationContext().getFilesDir();

        if ( !logDir.exists() && !logDir.mkdirs() ) {
            android.util.Log.e( TAG, "Application directory was not created, failed to setup logs" );
            mBufferedLogWriter = null;
            mLogFile = null;
            return;
        }
        mLogFile = new File( getLogFileFullName() );

        //create file, if not exists
        try {
            if ( !mLogFile.exists() && !mLogFile.createNewFile() ) {
                android.util.Log.e( TAG, "Logs file has not been created." );
                mBufferedLogWriter = null;
                return;
            }
            //true means 'append'
            mBufferedLogWriter = new BufferedWriter( new FileWriter( mLogFile, true ) );
        } catch ( IOException e ) {
            mBufferedLogWriter = null;
            android.util.Log.e( TAG, e.getMessage(), e );
            return;
        }

        // Runs each time the file is (re)opened, so every fresh file or reconnect starts with
        // device info. The writer and file are already assigned here, so ensureLogFileReady sees
        // them ready and does not re-enter setup.
        logToFile( Utils.getDeviceInfo() );
    }

    /**
     * Closes the file and drops the writer
     */
    private void closeLogFile() {
        // If close throws, the fields keep their values and the writer is still treated as open.
        if ( mBufferedLogWriter != null ) {
            synchronized ( this ) {
                //this is double-check, that's correct so
                //noinspection ConstantConditions
                if ( mBufferedLogWriter != null ) {
                    try {
                        mBufferedLogWriter.close();
                        mBufferedLogWriter = null;
                        mLogFile = null;
                    } catch ( IOException e ) {
                        android.util.Log.e( TAG, e.getMessage(), e );
                    }
                }
            }
        }
    }

    /**
     * Ensures the log file and buffered-writer exist and are ready. Will attempt to re-create the
     * file and writer if any part of it does not exist or if it is deemed null.
     */
    private void ensureLogFileReady() {
        // closeLogFile may be called from a different thread, so the log file is captured in a local
        //   variable before checking whether it is ready.
        File savedLogFile = mLogFile;

        // The exists() check makes the file be re-created after it is deleted or renamed away by a
        // rollover or cleanup.
        final boolean READY = savedLogFile != null && mBufferedLogWriter != null && savedLogFile.exists();

        if ( !READY ) {
            synchronized ( this ) {
                //this is double-check, that's correct so
                //noinspection ConstantConditions
                if ( mLogFile == null || mBufferedLogWriter == null || !mLogFile.exists() ) {
                    setupLogFile();
                }
            }
        }
    }

    /**
     * Writes the passed string to the log file
     *
     * @param logLine The string to write
     */
    public void logToFile( String logLine ) {
        ensureLogFileReady();
        // Setup can fail and leave the writer null. The message is then dropped and nothing is
        // reported beyond logcat.
        if ( mBufferedLogWriter == null ) {
            return;
        }
        try {
            writeToFile( logLine );
        } catch ( LoggingFailedException e ) {
            // Writing to the log file failed. Reopen the log file and retry the write once.
            android.util.Log.e( TAG, "Error writing log message to file - reconnecting to file.", e );
            closeLogFile();

            ensureLogFileReady();
            try {
                writeToFile( logLine );
            } catch ( LoggingFailedException e2 ) {
                // The retry failed as well; drop the message and close the file.
                android.util.Log.e( TAG, "fatal error writing log message to file - skipping log message.", e2 );
                closeLogFile();
            }
        }
    }

    /**
     * Writes to log file - and catches exceptions.
     *
     * @param logLine The string to write
     * @throws LoggingFailedException thrown when error writing into a log file
     */
    private synchronized void writeToFile( final String logLine ) throws LoggingFailedException {
        if ( mBufferedLogWriter == null ) {
            throw new LoggingFailedException();
        }
        try {
            // Each line is flushed at once so it reaches disk and the size check below sees its
            // bytes.
            mBufferedLogWriter.append( logLine );
            mBufferedLogWriter.newLine();
            mBufferedLogWriter.flush();

            //check to see if log-file needs rolled over
            rolloverIfLogTooBig();
        } catch ( IOException e ) {
            android.util.Log.e( TAG, e.getMessage(), e );
            throw new LoggingFailedException();
        }
    }

    /**
     * Dumps the logs from the log cat into log file
     */
    public void dumpLogs() {
        ensureLogFileReady();
        try {
            // Logcat's buffer is cleared first, so only entries from now on are dumped.
            Runtime.getRuntime().exec( "logcat -c" );
            // The spawned logcat process is not waited on and keeps appending to the current log
            // file. The filter passes the ZenvovoID tag at every level and silences all other
            // tags.
            Runtime.getRuntime().exec( new String[]{ "logcat", "-f", mLogFile.getPath(), "ZenvovoID:V", "*:S" } );
        } catch ( IOException e ) {
            android.util.Log.e( TAG, e.getMessage(), e );
        }
    }

    /**
     * Full path to log file
     *
     * @return String with the full path to the log file
     */
    public static String getLogFileFullName() {
        return TheApp.getInstance().getApplicationContext().getFilesDir() + "/ZenvovoID.log";
    }

    /**
     * Returns the rollover log file path
     * full path to rollover log file
     *
     * @return String with the full path to the rollover log file
     */
    public static String getRolloverLogFileFullName() {
        return TheApp.getInstance().getApplicationContext().getFilesDir() + "/ZenvovoID-backup.log";
    }

    /**
     * Cleans up all logging files
     */
    public synchronized void cleanupLogFiles() {
        //close and null out mBufferedLogWriter so it does not try to write to a log file that may no
        //longer exist.  It will get re-initialized on the next log entry.
        closeLogFile();

        File f = new File( getLogFileFullName() );

        if ( f.exists() ) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }

        File f2 = new File( getRolloverLogFileFullName() );
        if ( f2.exists() ) {
            //noinspection ResultOfMethodCallIgnored
            f2.delete();
        }
    }

    /**
     * Rolls the log file over if it exceeds the maximum size. When rollover occurs, the log file is
     * closed and moved to the rollover log file; a new log file is created on the next log entry.
     * <p/>
     * The move is synchronized to prevent multiple rollovers occurring at the same time.
     */
    private void rolloverIfLogTooBig() {
        // 1000 * 1024 = 1,024,000 bytes. The rollover threshold below is 3,072,000 bytes.
        final int MAX_FILE_SIZE_IN_BYTES = 1000 * 1024;

        final File file = new File( getLogFileFullName() );
        // File.length() is 0 for a missing file, so a missing file returns early.
        final long sizeBytes = file.length();

        if ( sizeBytes < MAX_FILE_SIZE_IN_BYTES ) {
            return;
        }

        // the log file is only rolled over once it reaches three times the base size
        final int MAX_FILE_SIZE_ON_DEVICE_IN_BYTES = 3 * MAX_FILE_SIZE_IN_BYTES;
        if ( sizeBytes < MAX_FILE_SIZE_ON_DEVICE_IN_BYTES ) {
            return;
        }

        synchronized ( this ) {
            // Close the log file so that it updates its file size
            closeLogFile();
            boolean successfullyRollover = file.renameTo( new File( LogFileManager.getRolloverLogFileFullName() ) );
            if ( successfullyRollover ) {
                // Integer division: 3,100,000 bytes is reported as 3027kB.
                android.util.Log.d( TAG, "Rolled over log file. Its size: " + sizeBytes / 1024 + "kB" );
            } else {
                android.util.Log.e( TAG, "Error moving logFile to rollover" );
            }
        }
    }
}
