package com.zenvovo.imprivataid.cl.responses;

import java.util.List;
import java.util.Map;

/**
 * The CTS's answer to a request: its status code, its body (also for error codes) and its
 * headers.
 */
public class Response {

    private final int mCode;
    private final String mBody;
    private final Map<String, List<String>> mHeaders;

    public Response(int code, String body, Map<String, List<String>> headers) {
        mCode = code;
        mBody = body;
        mHeaders = headers;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * True for the 2xx codes.
     */
    public boolean isSuccess() {
        return mCode >= 200 && mCode < 300;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * The first value of the header, found whatever its case; null when absent.
     */
    public String getHeaderField(String name) {
        for (Map.Entry<String, List<String>> header : mHeaders.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }
}
