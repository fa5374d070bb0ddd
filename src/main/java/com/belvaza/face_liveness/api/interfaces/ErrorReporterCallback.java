/*
 * Reports an error as an integer code and message, with its Context.
 */
package com.belvaza.face_liveness.api.interfaces;

import android.content.Context;

public interface ErrorReporterCallback {
    void onErrorReporter(int code, String message, Context context);
}
