/*
 * Event for the wait-for-OTP state, carrying a 32-bit value supplied by the caller.
 */
package com.zenvovo.imprivataid.bl.core.messages.events;

import com.zenvovo.imprivataid.bl.core.messages.BinaryUtils;
import com.zenvovo.imprivataid.bl.core.messages.EventID;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.juint.UInt32;
import net.sourceforge.juint.UInt8;

public class WaitForOTPEvent extends BaseEvent {

    public WaitForOTPEvent(long data) {
        super(new UInt32(EventID.getIDOfEvent(EventID.WAIT_FOR_OTP).intValue()),
                new UInt32(data));
    }

    @Override
    public List<UInt8> toBytes(){
        List<UInt8> payload=new ArrayList<>();
        // Only the data goes in here; BaseEvent.toBytes then prepends the event ID, so the bytes
        // read ID first, then data.
        payload.addAll(BinaryUtils.uint32toListUInt8(eventData));
        return super.toBytes(payload);
    }

}
