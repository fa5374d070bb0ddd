/*
 * File names and byte limits for the log file and for the single backup copy it is renamed to when
 * it rolls over.
 */
package com.zenvovo.logger;

public final class Constants {
    public static final String LOG_FILENAME = "ZenvovoID.log";
    public static final String LOG_BACKUP_FILENAME = "ZenvovoID-backup.log";

    public static final int FILE_ROLLOVER_SIZE = 100 * 1024;
    public static final int FILE_ROLLOVER_SIZE_DEBUG = 1000 * 1024;
    public static final int LOG_FILE_ROLLOVER_MAX_SIZE = 1000 * 1024;
    /**
     * 3 × 1,024,000 = 3,072,000 bytes.
     */
    public static final int LOG_FILE_WORKFLOW_ROLLOVER_MAX_SIZE = LOG_FILE_ROLLOVER_MAX_SIZE * 3;
}
