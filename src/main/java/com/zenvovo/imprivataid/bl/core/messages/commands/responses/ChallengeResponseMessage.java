/*
 * Wraps raw challenge-response bytes as a response with no correlation ID or error framing.
 * toBytes returns the stored list itself, so changes a caller makes show in later calls.
 */
package com.zenvovo.imprivataid.bl.core.messages.commands.responses;

import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.IMessageResponse;

import java.util.List;

import net.sourceforge.juint.UInt8;

public class ChallengeResponseMessage implements IMessageResponse {

    private final List<UInt8> data;

    public ChallengeResponseMessage(byte[] aResponse) {

        data = BinaryUtils.boxingByte(aResponse);
    }

    @Override
    public List<UInt8> toBytes() {
        return data;
    }
}
