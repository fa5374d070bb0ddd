/*
 * Shared base for getOTP requests: holds the token version, which selects the request layout, and
 * the attributes string each subclass constructor sets.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.requests;

public abstract class BaseGetOTPCommandRequest extends BaseCommandRequest {

    // OTP version
    public static final int SYMANTEC_TOKEN = 1;
    public static final int ZENVOVO_TOKEN = 2;

    protected int version;
    protected String attributes;

    public int getVersion() {
        return version;
    }
}
