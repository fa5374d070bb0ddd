/*
 * getOTP response for the version-1 token. On success the body is the OTP blob's bytes plus a
 * trailing zero byte. On any error the body is empty, and only the error code and correlation ID
 * are sent.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.responses;

import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.Blob;
import com.zenvovo.imprivataid.bl.core.messages.Error;
import com.zenvovo.imprivataid.bl.core.messages.commands.requests.BaseGetOTPCommandRequest;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public class GetImsyOTPCommandResponse extends BaseGetOTPCommandResponse {

    public GetImsyOTPCommandResponse(UInt32 aCorrelationID, Error aError, Blob aOTP) {
        super(aCorrelationID, aError, aOTP);
        version = BaseGetOTPCommandRequest.SYMANTEC_TOKEN;
    }

    @Override
    public List<UInt8> toBytes() {
        ArrayList<UInt8> rawBytes = new ArrayList<>();

        // Insert OTP only if no error occurred
        if (getError() == Error.NONE) {
            rawBytes.addAll(BinaryUtils.boxingByte(otp.toBytes()));

            // Add empty fConfigData
            rawBytes.add(new UInt8(0));
        }

        // When getError() is not NONE, otp is never read, so an error response can be built with a
        // null OTP.
        return super.toBytes(rawBytes);
    }
}
