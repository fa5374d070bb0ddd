/*
 * Drives the logger from start to finish on a Robolectric application context. The first entry
 * lands after a "Device: " header line in a set format. Writes past the size limit move the file
 * to the rollover backup, and a fresh file starts with its own header. cleanupLogFiles then
 * removes both files.
 */
package com.zenvovo.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogFileManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logLinesAreWrittenAfterTheDeviceHeaderAndRolledOverPastTheLimit() throws Exception {
        Log.setupWithAppContext(context);
        Log.i(Workflow.provision, "token provisioned");

        File log = new File(LogFileManager.getLogFileFullName(context));
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("Device: "));
        // Expected: the level letter, a millisecond timestamp, a number and a colon-joined tag in
        // brackets, then the workflow name padded with spaces before the message.
        assertTrue(lines.get(1).matches("\\[I \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} +\\d+:[^\\]]+\\] "
                + "Provision +token provisioned"));

        char[] block = new char[64 * 1024];
        Arrays.fill(block, 'x');
        // 46 blocks of 65,536 characters are 3,014,656 bytes plus line prefixes, under the
        // 3,072,000 the message names; the 47th brings it to about 3,080,192.
        for (int i = 0; i < 46; i++) {
            Log.w(Workflow.general, new String(block));
        }
        File backup = new File(LogFileManager.getRolloverLogFileFullName(context));
        assertFalse("not rolled over under 3,072,000 bytes", backup.exists());
        Log.w(Workflow.general, new String(block));
        assertTrue(backup.exists());
        assertTrue(backup.length() >= Constants.LOG_FILE_WORKFLOW_ROLLOVER_MAX_SIZE);

        Log.e(Workflow.error, "after rollover");
        List<String> fresh = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        // Only the new header and the error line remain, since the 47th block left with the
        // rolled-over file.
        assertEquals(2, fresh.size());
        assertTrue(fresh.get(0).startsWith("Device: "));

        Log.getFileManager().cleanupLogFiles();
        assertFalse(log.exists() || backup.exists());
    }
}
