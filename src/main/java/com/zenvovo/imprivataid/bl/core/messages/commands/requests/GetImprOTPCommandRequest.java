/*
 * getOTP request for the version-2 token layout: keeps the parsed challenge and attributes and
 * fixes version to ZENVOVO_TOKEN. The challenge array is stored and returned as given, not copied.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.requests;

public class GetImprOTPCommandRequest extends BaseGetOTPCommandRequest {

    private byte[] challenge;

    public GetImprOTPCommandRequest(byte[] aChallenge, String aAttributes) {
        super();
        this.challenge = aChallenge;
        this.attributes = aAttributes;
        this.version = ZENVOVO_TOKEN;
    }

    public byte[] getChallenge() {
        return challenge;
    }
}
