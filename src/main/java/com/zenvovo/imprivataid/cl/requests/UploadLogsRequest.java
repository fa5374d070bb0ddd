package com.zenvovo.imprivataid.cl.requests;

import com.zenvovo.imprivataid.common.Constants;

public class UploadLogsRequest extends Request {

    public UploadLogsRequest() {
        super("POST", "logs");
    }

    public static int getRetries() {
        return 1;
    }

    /**
     * The logs go as one multipart/form-data part, not as a JWT.
     */
    @Override
    protected String getContentType() {
        return "multipart/form-data; boundary=" + Constants.BOUNDARY_FOR_UPLOADING_LOGS;
    }
}
