/*
 * Sends DELETE to tokens/<tokenId>/pending-push; getRetries gives DEFAULT_RETRIES, which is 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class CancelPushRequest extends Request {

    public CancelPushRequest(String tokenId) {
        super("DELETE", "tokens/" + tokenId + "/pending-push");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
