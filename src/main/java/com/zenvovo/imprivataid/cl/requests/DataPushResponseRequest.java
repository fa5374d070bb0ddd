/*
 * Sends POST to tokens/<tokenId>/data-push-response; getRetries gives DEFAULT_RETRIES, which is 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class DataPushResponseRequest extends Request {

    public DataPushResponseRequest(String tokenId) {
        super("POST", "tokens/" + tokenId + "/data-push-response");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
