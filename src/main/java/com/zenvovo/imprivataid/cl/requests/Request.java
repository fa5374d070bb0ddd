/*
 * A subclass fixes the method and path in its constructor, and setBody stores an optional body.
 * execute joins the path onto the current CTS host and opens an HttpURLConnection with 30-second
 * connect and read timeouts. It writes the body if there is one, then wraps the status code, body
 * text and header fields in a Response. Each execute opens a fresh connection and disconnects it.
 */
package com.zenvovo.imprivataid.cl.requests;

import com.zenvovo.imprivataid.TheApp;
import com.zenvovo.imprivataid.cl.responses.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One CTS call: its method, its path under the CTS host (TheApp.getCtsHost()) and its body, which
 * is a JWT unless a subclass says otherwise. A timeout surfaces as SocketTimeoutException.
 */
public abstract class Request {

    /**
     * This is package-private so that the subclasses' getRetries can return it.
     */
    static final int DEFAULT_RETRIES = 2;
    private static final int TIMEOUT_MILLIS = 30000;

    private final String mMethod;
    private final String mPath;
    private String mBody;

    protected Request(String method, String path) {
        mMethod = method;
        mPath = path;
    }

    /**
     * @param body the body to send; null sends none
     */
    public void setBody(String body) {
        mBody = body;
    }

    public String getDescription() {
        return mMethod + " " + mPath;
    }

    protected String getContentType() {
        return "application/jwt";
    }

    public Response execute() throws IOException {
        String host = TheApp.getInstance().getCtsHost();
        // One slash separates host and path whether or not the host ends with one, so host "h" or
        // "h/" with path "health" both give "h/health".
        URL url = new URL(host.endsWith("/") ? host + mPath : host + "/" + mPath);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod(mMethod);
            // With no body, no output stream is opened and no Content-Type is set; otherwise the
            // body goes as UTF-8 bytes.
            if (mBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", getContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(mBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above carry their body in the error stream; getErrorStream can
            // return null, and that yields an empty body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(code, in == null ? "" : read(in), connection.getHeaderFields());
        } finally {
            // The connection is disconnected even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
