/*
 * Uploads the app's log, plus any rollover backup, to the log server as a multipart form body and
 * reports the result to an optional callback. uploadLogs reads the files, builds the body and file
 * name, sends an UPLOAD_LOGS request and records the outcome in mSuccess. onPostExecute then reads
 * mSuccess and posts the callback to the main thread.
 */
package com.zenvovo.imprivataid.cl.asynctasks;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.bl.core.messages.DeviceDataManager;
import com.zenvovo.imprivataid.cl.requests.UploadLogsRequest;
import com.zenvovo.imprivataid.cl.responses.HttpResponseCode;
import com.zenvovo.imprivataid.cl.responses.Response;
import com.zenvovo.imprivataid.common.IUploadingLogCallback;
import com.zenvovo.logger.Log;
import com.zenvovo.logger.LogFileManager;
import com.zenvovo.logger.Utils;
import com.zenvovo.logger.Workflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogAsyncTask extends BaseAsyncTask<Void, Void, Object> {

    private String mToken;
    private IUploadingLogCallback mCallback;
    /**
     * Written during the background work and read in onPostExecute. It ends true only when the
     * last step reached was a 200 response.
     */
    private boolean mSuccess;
    /**
     * Gives the first part of the uploaded file name and decides whether a successful upload
     * deletes the log files.
     */
    private LogFileManager.LogFileName mLogFileName;

    public LogAsyncTask (String token, LogFileManager.LogFileName logFileName,
                         IUploadingLogCallback callback) {
        super();
        this.mToken = token;
        this.mCallback = callback;
        mLogFileName = logFileName;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        uploadLogs();
        return null;
    }

    private void uploadLogs() {
        File log =  new File(LogFileManager.getLogFileFullName(TheApp.getAppContext()));
        // Without the current log nothing is uploaded, even when a rollover file exists.
        if (!log.exists()) {
            Log.e(Workflow.log, "LogFile: "+ log.getPath()+" does not exist.");
            mSuccess = false;
            return;
        }

        String accumulatedLogFileContent;

        accumulatedLogFileContent = readLogFile(log);

        File rolloverLog =  new File(LogFileManager.getRolloverLogFileFullName (TheApp.getAppContext()));
        if (rolloverLog.exists()) {
            Log.i(Workflow.log, "Collecting Log from IMDA log backup file");
            String oldLogContent = readLogFile(rolloverLog) +
                    "\n----------------------- backed up log complete -----------------------\n";
            // The backup content comes first, then a separator line, then the current log, all in
            // one text.
            accumulatedLogFileContent = oldLogContent + accumulatedLogFileContent;
        }

        String requestBody = formBodyForUploading (accumulatedLogFileContent, mLogFileName);

        if (requestBody.isEmpty()) {
            mSuccess = false;
            Log.e(Workflow.log,"RequestBody is null");
            return;
        }

        try {
            Response response = tryRequest("UPLOAD_LOGS", null, requestBody,
                                        UploadLogsRequest.getRetries());

            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // reported as failure.
            if (response.getCode() == 200) {
                // crash logs are deleted only after a successful upload
                if (mLogFileName == LogFileManager.LogFileName.crash) {
                    Log.getFileManager().cleanupLogFiles();
                    Log.i(Workflow.log, "Crash logs files were deleted after successful upload to Log Server.");
                }
                Log.d(Workflow.log, "Successful response");

                mSuccess = true;
                return;
            } else {
                String responseAsText = HttpResponseCode.fromInt(response.getCode()).toString();
                String failedResult = "Log upload failed. " + responseAsText + ", message: " + response.getBody();
                Log.e(Workflow.app, failedResult);

                mSuccess = false;
                return;
            }
        } catch (IOException e) {
            Log.x(Workflow.app, "Log upload request failed", e);
            mSuccess = false;
        }
    }

    /**
     * Joins the parts with hyphens, then turns spaces into underscores and drops colons. "log",
     * "T1", "Model 7", "Android13" and a stamp give "log-T1-Model_7-Android13-" followed by the
     * stamp.
     */
    private static String buildDestinationFilename(String fileNamePart, String tokenId, String deviceModel,
                                                       String operatingSystemInformation, String timeStamp) {
        String fileName = String.format("%s-%s-%s-%s-%s",
                fileNamePart, tokenId, deviceModel, operatingSystemInformation, timeStamp);
        return fileName.replace(' ', '_').replace(":", "");
    }

    private String readLogFile(final File logFile) {
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader reader =
                    new BufferedReader(new FileReader(logFile))) {
            String line;
            // readLine strips line terminators, and a newline is appended after each line. CRLF
            // endings therefore become "\n", and the text always ends with a newline.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }

            Log.d(Workflow.app, "Log file successfully read");
        } catch (IOException e) {
            // A read error marks the upload as failed and adds a marker text after whatever was
            // read. A later 200 response still sets mSuccess to true.
            mSuccess = false;
            stringBuilder.append("Log file could not be retrieved");
            Log.x(Workflow.app, "Error reading log file", e);
        }

        return stringBuilder.toString();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        resultCallback(mSuccess);
    }

    private String formBodyForUploading(String logFileContent, LogFileManager.LogFileName logFileType) {
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        // Per the multipart format, this boundary must not occur in the log text, or the file part
        // would end early.
        final String boundary = "----WebKitFormBoundary1vYTBokSexGPnnpk";

        final String contentDisposition = "Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""+ combineUploadedLogFileName(logFileType)+".gpg\""+ lineEnd;

        final String partHeaders = contentDisposition + "Content-Type: application/octet-stream" + lineEnd + lineEnd;

        final String partPrefix = lineEnd + twoHyphens + boundary + lineEnd + partHeaders;

        String deviceInfo = Utils.getDeviceInfo(TheApp.getAppContext());

        // The body starts with CRLF and the delimiter, then the part headers, the log text with
        // device info appended, and finally the closing delimiter, which is the boundary with two
        // hyphens on each side.
        return partPrefix + logFileContent + deviceInfo + lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
    }

    private String combineUploadedLogFileName(LogFileManager.LogFileName logFileName) {
        String osFullName = DeviceDataManager.getDeviceData().getOsFullName().getString();
        // Opening parentheses become underscores, and colons, whitespace and closing parentheses
        // are removed, so "Android 13 (API 33)" becomes "Android13_API33".
        String operatingSystemInformation = osFullName.replaceAll("\\(","_").replaceAll(":|\\s|\\)","");
        String deviceModel = DeviceDataManager.getDeviceData().getDeviceModel().getString();

        String dateString = new SimpleDateFormat("yyyyMMdd'T'HH'-'mm'-'ss",
                Locale.US).format(new Date());

        return buildDestinationFilename(logFileName.getFileName(TheApp.getAppContext()),
                mToken, deviceModel,operatingSystemInformation , dateString);
    }

    private void resultCallback(final boolean result) {
        if (mCallback != null) {
            final String toastMessage = result ? TheApp.getRString(com.zenvovo.imprivataid.R.string.log_upload_response_successful_result) :
                    TheApp.getRString(com.zenvovo.imprivataid.R.string.log_upload_response_failure_result);
            // The message is chosen from string resources by result. Posting to the main handler
            // runs the callback after onPostExecute returns, and without a callback nothing is
            // posted.
            TheApp.getMainHandler().post(() -> mCallback.logUploadResult(result, toastMessage));
        }
    }
}
