/*
 * Callback that reports a log upload's success flag together with a message.
 */
package com.zenvovo.imprivataid.common;

public interface IUploadingLogCallback {

    void logUploadResult(boolean isSuccess, String message);

}
