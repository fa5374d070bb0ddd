/*
 * Sends POST to tokens/<tokenId>/pending-push, the path CancelPushRequest deletes; getRetries
 * gives 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class PendingPushRequest extends Request {

    public PendingPushRequest(String tokenId) {
        super("POST", "tokens/" + tokenId + "/pending-push");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
