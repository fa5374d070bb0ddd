/*
 * Builds a POST request to tokens/<tokenId>/imsy-validation, which uses the inherited default
 * retry count.
 */
package com.zenvovo.imprivataid.cl.requests;

public class ValidateIMSYTokenRequest extends Request {

    public ValidateIMSYTokenRequest(String tokenId) {
        super("POST", "tokens/" + tokenId + "/imsy-validation");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
