/*
 * getOTP request for the version-1 token layout: keeps only the parsed timestamp and attributes,
 * with version fixed to SYMANTEC_TOKEN.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.requests;

public class GetImsyOTPCommandRequest extends BaseGetOTPCommandRequest {

    // ASCII timestamp of the request
    private String timestamp;

    public GetImsyOTPCommandRequest(String aTimestamp, String aAttributes) {
        super();
        this.timestamp = aTimestamp;
        this.attributes = aAttributes;
        this.version = SYMANTEC_TOKEN;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
