/*
 * Sends POST to tokens/<tokenId>/public-key; getRetries gives DEFAULT_RETRIES, which is 2.
 */
package com.zenvovo.imprivataid.cl.requests;

public class RotatePublicKeyRequest extends Request {

    public RotatePublicKeyRequest(String tokenId) {
        super("POST", "tokens/" + tokenId + "/public-key");
    }

    public static int getRetries() {
        return DEFAULT_RETRIES;
    }
}
