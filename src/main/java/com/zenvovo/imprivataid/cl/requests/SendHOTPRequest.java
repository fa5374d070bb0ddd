/*
 * Sends POST to tokens/<tokenId>/hotp; getRetries gives DEFAULT_RETRIES, which is 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class SendHOTPRequest extends Request {

    public SendHOTPRequest(String tokenId) {
        super("POST", "tokens/" + tokenId + "/hotp");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
