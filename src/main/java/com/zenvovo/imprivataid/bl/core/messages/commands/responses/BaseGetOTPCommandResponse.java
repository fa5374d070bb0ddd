/*
 * Shared state for getOTP responses: the OTP blob that subclasses serialize and a token version
 * that each subclass constructor sets. Error and correlation ID come from BaseCommandResponse.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.responses;

import com.zenvovo.imprivataid.bl.core.messages.Blob;
import com.zenvovo.imprivataid.bl.core.messages.Error;
import com.zenvovo.imprivataid.bl.core.messages.IMessageResponse;

import net.sourceforge.juint.UInt32;

public abstract class BaseGetOTPCommandResponse extends BaseCommandResponse implements IMessageResponse {

    protected int version;

    protected Blob otp;

    public BaseGetOTPCommandResponse(UInt32 aCorrelationID, Error aError, Blob aOTP) {
        super(aCorrelationID, aError);
        this.otp = aOTP;
    }
}
