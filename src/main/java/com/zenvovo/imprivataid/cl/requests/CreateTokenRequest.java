/*
 * Sends POST to tokens, with no token id in the path; getRetries gives DEFAULT_RETRIES, which is
 * 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class CreateTokenRequest extends Request {

    public CreateTokenRequest() {
        super("POST", "tokens");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
