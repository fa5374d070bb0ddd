/*
 * Uploads the current log file and its backup as two multipart requests and reports one success
 * flag to a listener. doInBackground takes the listener as its first parameter and builds both
 * destination names with prepareFileFormat. It then calls initRequest for each file in turn, and
 * onPostExecute passes the result back on the main thread. success and failed are shared by both
 * requests and readLogFile, so a failure in one step changes what later steps report.
 */
package com.zenvovo.imprivataid.asynctasks;

import com.zenvovo.imprivataid.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.ApiResponse;
import unnamed.AppLog;
import unnamed.DeviceInfoProvider;
import unnamed.HttpApi;
import unnamed.LogCategory;
import unnamed.ResponseStatus;

/**
 * Uploads the app's log files so they can be used for troubleshooting
 */

public class LogAsyncTask extends BaseAsyncTask {
    private OnLogSendListener mListener;

    private String token;
    private String sourceLogPath;
    private String destFilename;
    private String backupSourceLogPath;
    private String backupDestFilename;

    private boolean success;
    private boolean failed;

    /**
     * @param token unique token used to identify the logs
     */
    public LogAsyncTask(String token) {
        this.token = token;
    }

    private String buildDestinationFilename(String prefix, String token, String os, String device, String date) {
        // Joins the five parts with hyphens, then turns spaces into underscores and drops colons.
        // Example: "P", "t1", "M 1", "X", "D" give "P-t1-M_1-X-D".
        return String.format("%s-%s-%s-%s-%s", prefix, token, os, device, date).replace(' ', '_').replace(":", "");
    }

    private void initRequest(String filename, String logPath) {
        // Paths are relative to the app's private files directory; a missing file is only logged
        // and leaves success and failed unchanged.
        File logFile = new File(MyApplication.getInstance().getApplicationContext().getFilesDir(), logPath);

        if (logFile.exists()) {
            // The body is built by hand as one multipart part: opening boundary, disposition with
            // the destination name plus .gpg, octet-stream content type, the file text, then the
            // closing boundary with its trailing --.
            String formData1 = "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + filename + ".gpg\"\r\n";
            String formData2 = formData1 + "Content-Type: application/octet-stream\r\n\r\n";
            String boundry = "\r\n" + "------WebKitFormBoundary1vYTBokSexGPnnpk" + "\r\n";
            String head = boundry + formData2;
            String contents = readLogFile(logFile);
            String tracker = "\r\n" + "------WebKitFormBoundary1vYTBokSexGPnnpk--" + "\r\n";
            String body = head + contents + tracker;

            ApiResponse response;
            try {
                response = HttpApi.uploadLog(body);
            } catch (IOException e) {
                AppLog.error(LogCategory.app, "Log upload request failed", e);
                failed = true;
                return;
            }
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // success becomes true only if nothing failed before. After a failed first
                // request, a 200 for the backup still reports false.
                success = !failed;
            } else {
                success = false;
                failed = true;
                AppLog.error(LogCategory.app, "Log upload failed. " + ResponseStatus.fromCode(response.getStatusCode()).toString() + ", message: " + response.getBody());
            }

        } else {
            AppLog.warn(LogCategory.app, "LogFile: " + logFile.getPath() + " does not exist.");
        }
    }

    private void prepareFileFormat() {
        // Makes the device name fit a file name: "(" becomes "_", then colons, whitespace and ")"
        // are removed, so "Phone 5 (abc)" becomes "Phone5_abc".
        String deviceModel = DeviceInfoProvider.getDeviceInfo().getDeviceName().getValue().replaceAll("\\(", "_");
        deviceModel = deviceModel.replaceAll("\\:|\\s|\\)", "");

        String closestLocale = DeviceInfoProvider.getDeviceInfo().getDeviceModel().getValue();
        // The US locale keeps the digits ASCII; the pattern puts a literal T between date and time
        // and hyphens between hour, minute and second, so the stamp has no colons.
        String currentTime = new SimpleDateFormat("yyyyMMdd'T'HH'-'mm'-'ss", Locale.US).format(new Date());

        sourceLogPath = "ZenvovoID.log";
        // Both destination names share the token, device fields and timestamp and differ only in
        // prefix.
        destFilename = buildDestinationFilename("ExampleIDLog", token, closestLocale, deviceModel, currentTime);

        backupSourceLogPath = "ZenvovoID-backup.log";
        backupDestFilename = buildDestinationFilename("ExampleIDLog-rollover", token, closestLocale, deviceModel, currentTime);
    }

    /**
     * reads app's log file from storage and prepares its contents to be sent with the request
     *
     * @param logFile App log file
     * @return log file contents
     */
    private String readLogFile(File logFile) {
        StringBuilder text = new StringBuilder();

        // Lines are rejoined with '\n', so every line, the last included, ends in a newline
        // whatever line endings the file had.
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {

            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }

            AppLog.debug(LogCategory.app, "Log file successfully read");

        } catch (IOException e) {
            // On a read error the placeholder text is still returned and uploaded, but failed is
            // set, so a later 200 still reports false.
            success = false;
            failed = true;
            text.append("Log file could not be retrieved");
            AppLog.error(LogCategory.app, "Error reading log file", e);
        }

        return text.toString();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params[0] must be an OnLogSendListener; it is kept for onPostExecute.
        mListener = (OnLogSendListener) params[0];

        prepareFileFormat();

        // Current log Request
        initRequest(destFilename, sourceLogPath);

        // Backup Log Request
        initRequest(backupDestFilename, backupSourceLogPath);

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Called after both requests. success is still false if neither log file existed.
        mListener.onLogSend(success);
    }

    public interface OnLogSendListener {
        void onLogSend(boolean logSend);
    }
}
