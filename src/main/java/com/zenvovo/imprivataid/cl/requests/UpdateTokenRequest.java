/*
 * Sends PUT to tokens/<tokenId> itself; getRetries gives DEFAULT_RETRIES, which is 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class UpdateTokenRequest extends Request {

    public UpdateTokenRequest(String tokenId) {
        super("PUT", "tokens/" + tokenId);
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
