/*
 * getOTP response for the version-2 token: the body is the OTP blob's bytes, and
 * BaseCommandResponse then puts the error code and correlation ID in front.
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

public class GetImprOTPCommandResponse extends BaseGetOTPCommandResponse {

    public GetImprOTPCommandResponse(UInt32 aCorrelationID, Error aError, Blob aOTP) {
        super(aCorrelationID, aError, aOTP);
        version = BaseGetOTPCommandRequest.ZENVOVO_TOKEN;
    }

    @Override
    public List<UInt8> toBytes() {
        ArrayList<UInt8> rawBytes = new ArrayList<>();

        // Unlike the version-1 response, this writes the OTP whatever the error value, so otp is
        // dereferenced even for error responses, and a null otp fails here.
        rawBytes.addAll(BinaryUtils.boxingByte(otp.toBytes()));

        return super.toBytes(rawBytes);
    }
}
